package com.evrarel.fancytext.util

import android.content.Context

object ScreenUtils {

    /**
     * The framework's status bar height; 0 when the dimension is not found.
     */
    fun getStatusBarHeight(context: Context): Int {
        val res = context.resources
        val resourceId = res.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) res.getDimensionPixelSize(resourceId) else 0
    }
}
