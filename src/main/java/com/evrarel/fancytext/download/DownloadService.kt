/*
 * Starts downloads through an Android service: start puts name, URL and path into intent extras
 * and records the callback, and onStartCommand reads them back and passes them to DownloadManager,
 * whose pool does the work off the service thread.
 */
package com.evrarel.fancytext.download

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.evrarel.fancytext.download.callback.DownloadCallback
import com.evrarel.frame.util.Logger

class DownloadService : Service() {

    companion object {

        fun start(context: Context, name: String, url: String, path: String, callback: DownloadCallback?) {
            val intent = Intent(context, DownloadService::class.java)
            intent.putExtra("EXTRA_DOWNLOAD_NAME", name)
            intent.putExtra("EXTRA_DOWNLOAD_URL", url)
            intent.putExtra("EXTRA_DOWNLOAD_PATH", path)
            context.startService(intent)
            // The listener is stored after startService returns; onStartCommand arrives later, so
            // when start is called on the main thread the listener is in place before the task is
            // built.
            DownloadManager.setListener(url, callback)
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        Logger.debug("DownloadService onBind ===== ")
        return Binder()
    }

    override fun onCreate() {
        Logger.debug("DownloadService onCreate ===== ")
        super.onCreate()
    }

    override fun onDestroy() {
        Logger.debug("DownloadService onDestroy ===== ")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.debug("DownloadService onStartCommand==== :$intent:$startId")
        intent?.let {
            val name = it.getStringExtra("EXTRA_DOWNLOAD_NAME")
            val url = it.getStringExtra("EXTRA_DOWNLOAD_URL")
            val path = it.getStringExtra("EXTRA_DOWNLOAD_PATH")
            // All three extras must be present, or the !! throws.
            DownloadManager.enqueue(name!!, url!!, path!!)
        }

        // START_REDELIVER_INTENT's bits already include START_STICKY's, so the OR equals
        // START_REDELIVER_INTENT: a killed service is restarted with its last intent delivered
        // again.
        return START_REDELIVER_INTENT or START_STICKY
    }

}
