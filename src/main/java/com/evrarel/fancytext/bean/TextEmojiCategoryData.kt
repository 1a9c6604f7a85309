/*
 * Parcelable category holding a title and its list of text emoji strings.
 */
package com.evrarel.fancytext.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
@SuppressLint("ParcelCreator")
data class TextEmojiCategoryData(
        var title : String?,
        var content : ArrayList<String>?) : Parcelable
