/*
 * Converts dp to pixels, reads screen size from the application's display metrics, and gives a
 * context's navigation bar height, which is looked up only after hasNavigationBar combines a
 * framework resource with a system property.
 */
package com.evrarel.fancytext.util

import android.content.Context
import android.util.Log
import com.evrarel.fancytext.FTApplication
import com.evrarel.frame.util.Logger

object DisplayUtils {
    fun dpToPx(dpValue: Int): Int {
        val scale = FTApplication.application.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (dpValue * scale + 0.5f).toInt()
    }
    // 判断手机是否有导航栏
    private fun hasNavigationBar(context: Context): Boolean {
        val res = context.resources
        val resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android")
        var hasNav = if (resourceId > 0) res.getBoolean(resourceId) else false

        try {
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val m = systemPropertiesClass.getMethod("get", String::class.java)
            // The qemu.hw.mainkeys property, read by reflection, overrides the resource value: "1"
            // clears the flag and "0" sets it, while any other value or a failed lookup keeps the
            // resource result.
            val navBarOverride = m.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String

            if ("1" == navBarOverride) {
                hasNav = false
            } else if ("0" == navBarOverride) {
                hasNav = true
            }
        } catch (e: Exception) {
            Logger.debug("dbw", e)
        }

        return hasNav
    }

    fun getScreenWidth(): Int {
        return FTApplication.application.resources.displayMetrics.widthPixels
    }

    fun getScreenHeight(): Int {
        return FTApplication.application.resources.displayMetrics.heightPixels
    }

    fun getNavigationBarHeight(context: Context): Int {
        if (hasNavigationBar(context)) {
            try {
                val res = context.resources
                val resourceId = res.getIdentifier("navigation_bar_height_landscape", "dimen", "android")
                val height = res.getDimensionPixelSize(resourceId)
                Log.v("dbw", "Navi height:$height")
                return height
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Zero comes back both when no bar is reported and when the dimension lookup throws.
        return 0
    }
}
