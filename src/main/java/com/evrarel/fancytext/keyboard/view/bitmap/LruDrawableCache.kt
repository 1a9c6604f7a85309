/*
 * String-keyed cache of bitmap drawables that is capped by total bitmap bytes and evicts the least
 * recently used entries once the cap is passed.
 */
package com.evrarel.fancytext.keyboard.view.bitmap

import android.graphics.drawable.BitmapDrawable
import android.support.v4.util.LruCache
import com.evrarel.frame.util.Logger

object LruDrawableCache {
    /**
     * A quarter of the JVM's maximum heap in bytes, e.g. a 256 MB heap gives a 64 MB budget.
     */
    private val maxSize = Runtime.getRuntime().maxMemory() / 4
    private val cache: LruCache<String, BitmapDrawable> = BitmapLruCache(maxSize.toInt())
    private class BitmapLruCache(maxSize: Int) : LruCache<String, BitmapDrawable>(maxSize) {
        // Measures each entry in bitmap bytes to match the byte budget; a drawable with no bitmap
        // counts as 0 and never forces an eviction.
        override fun sizeOf(key: String, value: BitmapDrawable): Int {
            return value?.bitmap?.byteCount ?: 0
        }
    }

    fun get(k: String): BitmapDrawable? {
        return cache[k]
    }

    fun clear() {
        Logger.info("FancyBitmapDrawableLruCache ==== clear")
        cache.evictAll()
    }

    fun put(k: String, v: BitmapDrawable) {
        Logger.info("FancyBitmapDrawableLruCache ==== put $k")
        cache.put(k, v)
    }
}
