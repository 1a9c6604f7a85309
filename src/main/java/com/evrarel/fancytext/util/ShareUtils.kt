/*
 * Writes a bitmap to a temporary PNG and shares it through an ACTION_SEND intent. saveTempBitmap
 * empties the share temp directory and writes a timestamp-named file. Only when the compress
 * succeeded does it hand the file to shareFile, which wraps it in a FileProvider URI and starts
 * the target app.
 */
package com.evrarel.fancytext.util

import android.content.Intent
import android.graphics.Bitmap
import android.support.v4.content.FileProvider
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.share.InputContentSharer
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ShareUtils {
    fun saveTempBitmap(pkgName: String?, bitmap: Bitmap?) {
        if (bitmap == null) return

        val tempPath = FileOpUtils.getShareTempPath()
        val tempDir = File(tempPath)
        if (tempDir.exists() && tempDir.isDirectory) {
            // Every existing entry is passed to FileOpUtils.deleteFile before the new file is
            // written.
            if ((tempDir.listFiles() ?: arrayOf<File>()).isNotEmpty()) {
                tempDir.listFiles()?.forEach { it ->
                    FileOpUtils.deleteFile(it)
                }
            }
        }

        // The name is the current time to the second plus InputContentSharer.fileSuffix.
        val prefTime = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(Date(System.currentTimeMillis())) + InputContentSharer.fileSuffix
        val file = File(tempPath, prefTime)
        var fos: FileOutputStream? = null
        var saved = false
        try {
            fos = FileOutputStream(file)
            val compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            saved = compressed
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            fos?.close()
            // Sharing runs from finally, and only for a file that was written whole.
            if (saved) shareFile(pkgName, file)
        }
    }

    fun shareFile(pkgName: String?, file: File) {
        // A null pkgName skips the install check and leaves the intent without a target package,
        // so any app that handles it may receive it.
        if (pkgName != null && !AppUtils.isPackageInstalled(pkgName)) {
            showToast(R.string.tip_app_not_installed)
            return
        }

        try {
            val uri = FileProvider.getUriForFile(FTApplication.application, InputContentSharer.authority, file)
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.`package` = pkgName
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            shareIntent.type = "image/png"
            FTApplication.application.startActivity(shareIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
