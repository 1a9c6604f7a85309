/*
 * Tracks downloads per URL and starts each URL's task at most once on the shared pool; a URL can
 * be queued again only after removeTask clears it, which the task does itself on finish or error.
 */
package com.evrarel.fancytext.download

import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.download.callback.DownloadCallback
import com.evrarel.fancytext.download.model.DownloadData
import com.evrarel.frame.util.Logger

object DownloadManager {

    init {
        Logger.debug("DownloadManager  ==== init")
    }

    private val dataByUrl = mutableMapOf<String, DownloadData>()
    private val taskByUrl = mutableMapOf<String, DownloadTask>()
    private val listenerByUrl = mutableMapOf<String, DownloadCallback?>()

    @Synchronized
    private fun startTask(data: DownloadData) {
        // A URL that already has a task is ignored, so a duplicate enqueue starts nothing.
        if (taskByUrl[data.url] != null) return

        // The listener is read once here, so a listener set after this point does not reach this
        // task.
        val task = DownloadTask(FTApplication.application, data, listenerByUrl[data.url])
        DownloadExecutor.executor.execute(task)

        taskByUrl[data.url] = task
        dataByUrl[data.url] = data
    }

    fun removeTask(url: String) {
        if (dataByUrl.containsKey(url)) dataByUrl.remove(url)
        if (taskByUrl.containsKey(url)) taskByUrl.remove(url)
        if (listenerByUrl.containsKey(url)) listenerByUrl.remove(url)
    }

    fun setListener(url: String, listener: DownloadCallback?) {
        // A null listener is dropped and any earlier one stays; only removeTask clears it.
        listener ?: return
        this.listenerByUrl[url] = listener
    }

    fun enqueue(name: String, url: String, path: String) {
        startTask(DownloadData(name, url, path))
    }
}
