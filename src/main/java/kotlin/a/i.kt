@file:JvmName("i")

package kotlin.a

/**
 * Returns an immutable list containing only [element].
 */
public fun <T> a(element: T): List<T> = java.util.Collections.singletonList(element)

/**
 * Returns this array typed as `Array<Any?>`: the array itself when [isVarargs] is set and it already is an
 * `Object[]`, otherwise a copy.
 */
internal fun <T> Array<out T>.a(isVarargs: Boolean): Array<out Any?> {
    // Only an exact Object[] is reused. A subtype array such as String[] is copied, so storing
    // other types into the result cannot throw ArrayStoreException.
    return if (isVarargs && this.javaClass == Array<Any?>::class.java)
        this
    else
        java.util.Arrays.copyOf(this, size, Array<Any?>::class.java)
}
