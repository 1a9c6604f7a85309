/*
 * Holds one download's identity, target location, progress and status; size, percentage, status
 * and lastModify stay mutable for updates.
 */
package com.evrarel.fancytext.download.model

data class DownloadData(
    val name: String,
    val url: String,
    val path: String,
    var lastModify: String = "",
    var currentSize: Long = 0,
    var totalSize: Long = 0,
    val childTaskCount: Int = 1,
    val date: Long = 0L,
    var status: String = "NONE",
    var percentage: Int = 0
) {
    /**
     * Fills name, url and path with empty strings and keeps every other default.
     */
    constructor() : this("", "", "")
}
