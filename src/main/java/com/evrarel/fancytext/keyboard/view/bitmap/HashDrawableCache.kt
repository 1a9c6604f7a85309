/*
 * Unbounded string-keyed map of bitmap drawables that logs each put and clear. Entries stay until
 * clear runs, and putting an existing key replaces its drawable.
 */
package com.evrarel.fancytext.keyboard.view.bitmap

import android.graphics.drawable.BitmapDrawable
import com.evrarel.frame.util.Logger

object HashDrawableCache {
    private val cache = hashMapOf<String, BitmapDrawable>()

    fun get(k: String): BitmapDrawable? {
        return cache[k]
    }

    fun clear() {
        Logger.info("FancyBitmapDrawableCache ==== clear")
        cache.clear()
    }

    fun put(k: String, v: BitmapDrawable) {
        Logger.info("FancyBitmapDrawableCache ==== put $k")
        cache[k] = v
    }

}
