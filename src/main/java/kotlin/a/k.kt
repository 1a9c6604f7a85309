@file:JvmName("k")

package kotlin.a

/**
 * Returns the size of this iterable if it is a collection, or [default] otherwise.
 */
@PublishedApi
internal fun <T> Iterable<T>.a(default: Int): Int = if (this is Collection<*>) this.size else default
