/*
 * Parcelable picture record whose fields are strings, except new. Its natural order sorts by
 * addFavTime, newest first.
 */
package com.evrarel.fancytext.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
@SuppressLint("ParcelCreator")
data class FunPicData(
        var uuid : String?,
        var createTime : String?,
        var themeName : String?,
        var hot : String?,
        var download : String?,
        var isFav : String?,
        var addFavTime: String?,
        var isRecommend: String?,
        var new : Boolean) : Parcelable, Comparable<FunPicData> {

    /**
     * other is compared against this, so larger times come first: 200 sorts before 100. A null or
     * non-numeric time counts as 0.
     */
    override fun compareTo(other: FunPicData): Int {
        // 从大到小
        val last = other.addFavTime?.toLongOrNull() ?: 0L
        val current = this.addFavTime?.toLongOrNull() ?: 0L
        return if (last < current) {
            -1
        } else if (last == current) {
            0
        } else {
            1
        }
    }
}
