package com.evrarel.fancytext.util

import android.os.Build
import android.view.View

object ViewUtils {

    /**
     * Gives a clickable view the theme's touch feedback, drawn over its own background so that
     * background stays.
     */
    fun applyStyle(view: View) {
        // Views draw a foreground only from API 23 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val attrs = view.context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
        view.foreground = attrs.getDrawable(0)
        attrs.recycle()
    }
}
