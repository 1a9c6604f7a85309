/*
 * Downloads one URL into saveDir/fileName and reports each stage to a listener and a persistent
 * store. run fetches the response, and on a 2xx status saveResponse streams the body while calling
 * onStart, onProgress after each buffer, and onFinish; any failure goes to onError. Listener calls
 * are posted through the application's handler, while store writes run on the pool thread. Both
 * onFinish and onError delete the store row and the .temp file and call
 * DownloadManager.removeTask, so the same URL can be enqueued again.
 */
package com.evrarel.fancytext.download

import android.content.Context
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.download.callback.DownloadCallback
import com.evrarel.fancytext.download.model.DownloadData
import com.evrarel.fancytext.download.db.DownloadStore
import com.evrarel.fancytext.download.http.HttpClient
import com.evrarel.fancytext.download.util.DownloadFileUtils
import com.evrarel.fancytext.util.FileOpUtils
import com.evrarel.fancytext.util.closeQuietly
import com.evrarel.frame.util.Logger
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class DownloadTask(private val context: Context, private val downloadData: DownloadData, private val listener: DownloadCallback?) : Runnable {
    private var downloadedBytes: Long = 0
    private val progressFactor = 16
    private val url: String = downloadData.url
    private val saveDir: String = downloadData.path
    private val fileName: String = downloadData.name
    private val bufferSize = 1024 * 4
    private val threadCount = downloadData.childTaskCount
    private var progressLimit = progressFactor * threadCount
    private var cancelled = false

    /**
     * Runs on the thread that builds the task inside DownloadManager.startTask, before the task is
     * handed to the executor.
     */
    init {
        // all core threads busy: the task has to wait
        if (DownloadExecutor.executor.activeCount == 3) {
            FTApplication.application.handler.post { listener?.onWait(downloadData) }
        }
    }

    /**
     * Called after every buffer written; it posts the listener's onStart with the updated data and
     * writes that data to the store.
     */
    private fun onProgress() {
        FTApplication.application.handler.post { listener?.onStart(downloadData) }
        DownloadStore.getInstance(context).update(downloadData)
        Logger.debug(" DownloadTask =====  onDownloadProgress ${downloadData.percentage}")
    }

    /**
     * With no argument it marks and inserts this task's own downloadData; a passed object is used
     * instead.
     */
    private fun onStart(data: DownloadData? = null) {
        if (data != null) {
            data.status = "START"
            DownloadStore.getInstance(context).insert(data)
            FTApplication.application.handler.post { listener?.onStart(data) }
        } else {
            downloadData.status = "START"
            DownloadStore.getInstance(context).insert(downloadData)
            FTApplication.application.handler.post { listener?.onStart(downloadData) }
        }
    }

    /**
     * Removes both the .temp file and any final file, so a failed download leaves no file behind;
     * a null e means the server returned a non-2xx status.
     */
    private fun onError(e: Exception?) {
        downloadData.status = "ERROR"
        FTApplication.application.handler.post { listener?.onError(downloadData, e) }
        DownloadStore.getInstance(context).delete(downloadData.url)
        FileOpUtils.deleteFile(File(saveDir, fileName + ".temp"))
        FileOpUtils.deleteFile(File(saveDir, fileName))
        DownloadManager.removeTask(downloadData.url)
        Logger.debug(" DownloadTask =====  onDownloadFail $e")
    }

    private fun saveResponse(response: Response) {
        val body = response.body()
        if (body != null) {
            var input: InputStream? = null
            var output: FileOutputStream? = null
            val buffer = ByteArray(this.bufferSize)
            try {
                // contentLength is -1 when the length is unknown; the percentage then stays 0.
                val totalContentSize = body.contentLength()
                downloadData.totalSize = totalContentSize
                downloadData.lastModify = DownloadFileUtils.getLastModified(response)
                downloadData.status = "START"
                onStart()
                // An earlier file with the same name is removed, so the download always begins in
                // an empty file.
                FileOpUtils.deleteFile(File(saveDir, fileName))
                val file = DownloadFileUtils.getOrCreateFile(saveDir, fileName)
                input = body.byteStream()
                output = FileOutputStream(file)
                while (true) {
                    val readCount = input!!.read(buffer)
                    // End of stream returns -1, which skips this block and falls through to the
                    // flush and break.
                    if (readCount > 0) {
                        downloadedBytes += readCount.toLong()
                        if (!cancelled) {
                            output.write(buffer, 0, readCount)
                            downloadData.currentSize = downloadedBytes
                            // For example, 2048 of 8192 bytes gives 2048*100/8192 = 25;
                            // multiplying before dividing keeps the integer result exact.
                            downloadData.percentage = if (totalContentSize < 0) 0 else (downloadedBytes * 100 / downloadData.totalSize).toInt()
                            downloadData.status = "PROGRESS"
                            onProgress()
                            // The loop goes on after onFinish, so the next read returns -1 and
                            // ends it.
                            if (totalContentSize >= 0 && downloadedBytes >= totalContentSize) {
                                onFinish()
                            }
                            continue
                        }
                        // When cancelled, the buffer just read is not written, the listener is
                        // told, and the loop ends after the flush below.
                        FTApplication.application.handler.post { listener?.onCancel(downloadData) }
                    }
                    output.flush()
                    // Without a declared length, finish fires once the stream has ended.
                    if (readCount < 0 && totalContentSize < 0) onFinish()
                    break
                }
            } catch (e: Exception) {
                // Read, write and store errors all go to onError; finally closes the streams and
                // the response in every case.
                onError(e)
            } finally {
                closeQuietly(input)
                closeQuietly(output)
                closeQuietly(response)
            }
        }

    }

    private fun onFinish() {
        downloadData.status = "FINISH"
        // The finished state is written first, then the row is deleted right after the completion
        // callback is posted.
        DownloadStore.getInstance(context).update(downloadData)
        FTApplication.application.handler.post { listener?.onComplete(downloadData) }
        DownloadStore.getInstance(context).delete(downloadData.url)
        DownloadManager.removeTask(downloadData.url)
        FileOpUtils.deleteFile(File(saveDir, fileName + ".temp"))
        Logger.debug(" DownloadTask =====  onDownloadSuccess")
    }

    override fun run() {
        try {
            // The response comes back on this pool thread, so the request and the whole body read
            // run here.
            val response = HttpClient.getInstance().execute(url)
            if (response.isSuccessful) {
                saveResponse(response)
            } else {
                closeQuietly(response)
                onError(null)
            }
        } catch (e: Exception) {
            onError(e)
        }

    }

}
