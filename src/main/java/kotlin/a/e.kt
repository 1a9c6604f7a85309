@file:JvmName("e")

package kotlin.a

/**
 * Returns this array as a list.
 */
fun <T> Array<T>.a(): List<T> {
    // The list comes entirely from g.a applied to this array.
    return  g.a(this)
}
