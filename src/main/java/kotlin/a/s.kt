package kotlin.a

/**
 * A list iterator over no elements.
 */
internal object s : ListIterator<Nothing> {
    /** Always returns `false`. */
    override fun hasNext(): Boolean = false

    /** Always returns `false`. */
    override fun hasPrevious(): Boolean = false

    /** Always returns `0`. */
    override fun nextIndex(): Int = 0

    /** Always returns `-1`. */
    override fun previousIndex(): Int = -1

    /** Throws an [NoSuchElementException] exception. */
    override fun next(): Nothing = throw NoSuchElementException()

    /** Throws an [NoSuchElementException] exception. */
    override fun previous(): Nothing = throw NoSuchElementException()
}
