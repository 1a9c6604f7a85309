/*
 * Declares the listener a download reports to; each callback receives the task's DownloadData, and
 * onError may receive a null exception.
 */
package com.evrarel.fancytext.download.callback

import com.evrarel.fancytext.download.model.DownloadData

interface DownloadCallback {

    fun onStart(data: DownloadData)
    fun onComplete(data: DownloadData)
    fun onError(data: DownloadData, e: Exception?)
    fun onPause(data: DownloadData)
    fun onCancel(data: DownloadData)
    fun onWait(data: DownloadData)

}
