/*
 * Gathers app-wide helpers for toasts, analytics, time parsing and sharing a picture of the
 * keyboard. shareKeyboardCapture takes the keyboard container's capture, adds a watermark, clears
 * the share temp directory and hands the PNG write to a background task via saveBitmap. saveBitmap
 * then posts back to the application handler: it shares the file through shareFile, or, when the
 * app being typed into is this app, it announces a saved DIY image. A single toast field is shared
 * so that each new toast replaces the last. One yyyyMMddHHmm formatter backs both parseTimeMillis
 * and isWithinDays.
 */
package com.evrarel.fancytext.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.Toast
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.util2.AdLoader
import com.evrarel.fancytext.event.RefreshDiyListEvent
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.share.InputContentSharer
import com.evrarel.fancytext.task.TaskExecutor
import com.evrarel.frame.util.Logger
import com.google.firebase.analytics.FirebaseAnalytics
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppUtils {

    /**
     * Holds the last shown toast so the next call can cancel it first.
     */
    private var toast: Toast? = null
    /**
     * Parses creation times written as twelve digits with no separators, in US locale.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMddHHmm", Locale.US)

    fun showToast(
        msgStr: String,
        context: Context = FTApplication.application ,
        isLong: Boolean = false
    ) {
        // Cancelling the previous toast makes rapid calls show only the newest message instead of
        // queueing them.
        toast?.cancel()
        toast = Toast.makeText(
            context,
            msgStr,
            if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        )
        toast?.duration = if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        toast?.show()
    }

    /**
     * Writes the bitmap as a PNG named after the current second plus the sharer's suffix inside
     * path. On the main handler it then either shares the file or schedules the DIY toast and
     * refresh event. In every case the stream is closed, the bitmap recycled and the preview cache
     * destroyed.
     */
    private fun saveBitmap(path: String, bitmap: Bitmap, isDiy: Boolean) {
        val fileTime =
            SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(Date(System.currentTimeMillis())) + InputContentSharer.fileSuffix
        val file = File(path, fileTime)
        var fileOut: FileOutputStream? = null
        try {
            fileOut = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOut)
            fileOut.flush()
            FTApplication.application.handler.post {
                if (!isDiy) {
                    shareFile(file)
                } else {
                    // The saved toast and RefreshDiyListEvent fire 500 ms after the file is written.
                    FTApplication.application.handler.postDelayed({
                        showToast(R.string.toast_saved_in_diy)
                        EventBus.getDefault().post(RefreshDiyListEvent())
                    }, 500)

                }
                FTKeyboardService.getInstance()!!.keyboardContainer?.hidePreview()
            }

        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            fileOut?.close()

            // The bitmap is recycled even when the write fails, so callers must not use it after
            // this call.
            bitmap.recycle()

            // Posted after the success task on the same handler, so destroyPreviewCache runs after
            // hidePreview.
            FTApplication.application.handler.post { FTKeyboardService.getInstance()!!.keyboardContainer?.destroyPreviewCache() }
        }

    }

    /**
     * Returns 0 when s is null or does not match the format, so callers get the epoch instead of
     * an exception.
     */
    fun parseTimeMillis(s: String?): Long {
        var date: Date? = null

        try {
            date = dateFormat.parse(s)
        } catch (e: Exception) {
            Logger.debug(e)
        }

        return date?.time ?: 0
    }

    fun shareKeyboardCapture() {
        val container =  FTKeyboardService.getInstance()!!.keyboardContainer!!
        // No capture means nothing is shared; a missing watermark drawable or a null watermark
        // result also ends the call below.
        val bitmap = container.getCaptureImage() ?: return

        FTKeyboardService.getInstance()?.keyboardContainer?.hidePreview()
        val drawable = ContextCompat.getDrawable(FTApplication.application, R.drawable.icon_watermark)
        var newBitmap: Bitmap? = null
        if (drawable != null) {
            val watermarkBmp = (drawable as BitmapDrawable).bitmap
            newBitmap = ImageUtils.addWatermark(bitmap, watermarkBmp)
        }
        if (newBitmap == null) {
            return
        }
        // True when the app being typed into is this app itself; then the capture is saved to the
        // DIY directory instead of being shared.
        val isSelf = FTKeyboardService.getInstance()?.currentPackageName == FTApplication.application.packageName
        var path = FileOpUtils.getShareTempPath()
        // Clear leftovers of earlier shares from the temporary directory
        val fancyDir = File(path)
        if (fancyDir.exists() and fancyDir.isDirectory) {
            if (fancyDir.listFiles().isNotEmpty()) {
                for (f: File in fancyDir.listFiles())
                    FileOpUtils.deleteFile(f)
            }
        }

        if (isSelf) {
            path = FileOpUtils.getDiyDirectory()
            logEvent("虚拟键盘_保存")
            // The save happens only when the storage permission gate reports true.
            AdLoader.getInstance().checkStoragePermission(FTApplication.application, object : AdLoader.AdCallback {
                override fun onResult(granted: Boolean) {
                    if (granted) {
                        // newBitmap is known non-null from the check above; the write runs off the
                        // main thread.
                        TaskExecutor.runInBackground { saveBitmap(path, newBitmap!!, true) }
                    }
                }
            })
        } else {
            logEvent("键盘_发送")
            TaskExecutor.runInBackground { saveBitmap(path, newBitmap!!, false) }
        }
    }

    fun clearBackgrounds(vg: ViewGroup) {
        vg.setBackgroundColor(Color.TRANSPARENT)
        // keyboard_root gets a transparent background, but its children are left unchanged, so the
        // recursion stops there.
        if (vg.id == R.id.keyboard_root) return
        val count = vg.childCount
        for (i in 0..count - 1) {
            val childAt = vg.getChildAt(i)
            if (childAt is ViewGroup) {
                clearBackgrounds(childAt)
            }
        }
    }

    fun shareFile(file: File) {
        val service = FTKeyboardService.getInstance() ?: return
        // With the keyboard enabled, the file is committed as content into the current input;
        // otherwise it goes through the sharer's shareFile. Either way, the keyboard window is
        // hidden afterwards.
        if (FTKeyboardService.getInstance()?.keyboardEnabled == true) {
            InputContentSharer.commitContent(
                service,
                InputContentSharer.mimeType,
                file
            )
        } else {
            InputContentSharer.shareFile(
                service,
                InputContentSharer.mimeType,
                file
            )
        }
        service.hideWindow()
    }

    fun logEvent(
        eventId: String,
        paramName: String = "",
        paramValue: String = ""
    ) {
        val analytics = FirebaseAnalytics.getInstance(FTApplication.application)
        val bundle = Bundle()
        // The parameter is added only when both name and value are non-empty; otherwise the event
        // is logged with an empty bundle.
        if (!TextUtils.isEmpty(paramName) && !TextUtils.isEmpty(paramValue)) {
            bundle.putString(paramName, paramValue)
        }
        analytics.logEvent(eventId, bundle)
    }

    fun isWithinDays(createTime: String, days: Int = 7): Boolean {
        val createMillis = parseTimeMillis(createTime)
        // Example: days = 7 adds 7 × 86,400,000 = 604,800,000 ms, and the result is true only
        // while now is strictly before creation plus that span. An unparsable createTime gives 0,
        // so the check is then false.
        val expiredMillis = createMillis + days.toLong() * 24 * 60 * 60 * 1000
        return System.currentTimeMillis() - expiredMillis < 0
    }

    fun isChineseLocale(): Boolean {
        val locale = Locale.getDefault()
        // Compares the default locale's country code ignoring case, so both CN and cn match.
        return "cn".equals(locale.country, true)
    }

    fun isPackageInstalled(packageName: String): Boolean {
        // Linear scan over every installed package, comparing names exactly.
        val pis = FTApplication.application.packageManager.getInstalledPackages(0) ?: return false
        for (i in 0 until pis.size) {
            val pi = pis[i]
            if (pi.packageName == packageName) {
                return true
            }
        }
        return false
    }

}
