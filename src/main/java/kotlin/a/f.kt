@file:JvmName("f")

package kotlin.a

internal fun <T> Array<out T>.a(element: T): Boolean {
    // True when b finds a match at any index of 0 or more.
    return b(element) >= 0
}

/**
 * Returns the index of the first element equal to [element], or -1 if there is none.
 */
internal fun <T> Array<out T>.b(element: T): Int {
    // Null is matched with ==, so a null element is never the receiver of equals.
    if (element == null) {
        for (index in indices)
            if (this[index] == null)
                return index
    } else {
        for (index in indices)
            if (element == this[index])
                return index
    }
    return -1
}


/**
 * Returns a new [ArrayList] containing the elements of this array.
 */
public fun <T> Array<out T>.c(): List<T> = ArrayList(h.a(this))

/**
 * Returns a [List] containing the elements of this array.
 */
public fun <T> Array<out T>.b(): List<T> =
    when(size) {
        // Empty and one-element arrays avoid allocating an ArrayList copy.
        0 -> h.a()
        1 -> h.a(this[0])
        else -> c()
    }
