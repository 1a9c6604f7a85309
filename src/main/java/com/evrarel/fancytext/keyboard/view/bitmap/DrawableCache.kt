/*
 * Routes get, put and clear for string-keyed bitmap drawables to one of two backing caches, chosen
 * once from the device's Android API level.
 */
package com.evrarel.fancytext.keyboard.view.bitmap

import android.graphics.drawable.BitmapDrawable
import android.os.Build

object DrawableCache {
    /**
     * API 26 and later use the unbounded hash map; older devices use the LRU cache with a byte
     * budget.
     */
    private val useHashMap: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    fun get(k: String): BitmapDrawable? {
        if (useHashMap)
            return HashDrawableCache.get(k)
        return LruDrawableCache.get(k)
    }

    fun clear() {
        if (useHashMap)
            HashDrawableCache.clear()
        else
            LruDrawableCache.clear()
    }

    fun put(k: String, v: BitmapDrawable) {
        if (useHashMap)
            HashDrawableCache.put(k, v)
        else
            LruDrawableCache.put(k, v)
    }
}
