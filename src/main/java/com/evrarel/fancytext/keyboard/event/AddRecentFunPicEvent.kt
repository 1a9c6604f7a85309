package com.evrarel.fancytext.keyboard.event

/**
 * 添加最近使用的分享图片跟素材图
 * */

data class AddRecentFunPicEvent(var funPicImagePathOrUrl: String, var isImageFile: Boolean = false)
