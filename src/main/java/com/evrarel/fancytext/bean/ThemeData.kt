/*
 * Holds one theme's listing fields as nullable strings plus two flags, with needReDownload
 * defaulting to true, and orders themes so that sorting puts the Classic theme first and the rest
 * by parsed createTime, newest first.
 */
package com.evrarel.fancytext.bean

import com.evrarel.fancytext.util.AppUtils

data class ThemeData(
                     var name: String?,
                     var pic: String?,
                     var download: String?,
                     var size: String?,
                     var version: String?,
                     var min_version: String?,
                     var createTime: String?,
                     var hot: String?,
                     var new: Boolean,
                     var needReDownload: Boolean=true): Comparable<ThemeData> {
    // The "Classic" theme sorts first, then later creation times before earlier ones.
    override fun compareTo(other: ThemeData): Int {
        // This name check runs before any time parsing, so Classic sorts first whatever its
        // createTime is.
        return if(name == "Classic")
            -1
        else if(other.name == "Classic")
            1
        else {
            // Example: if this createTime parses to 2000 and the other's parses to 1000, the
            // result is -1, so this theme sorts ahead.
            val otherTime = AppUtils.parseTimeMillis(other.createTime)
            val time = AppUtils.parseTimeMillis(this.createTime)
            if (otherTime < time) {
                -1
            } else if (otherTime == time) {
                0
            } else {
                1
            }
        }
    }
}
