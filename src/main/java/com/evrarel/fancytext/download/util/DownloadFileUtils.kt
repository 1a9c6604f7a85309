/*
 * Helpers for downloads: preparing the target file on disk and reading the server's Last-Modified
 * header from an OkHttp response.
 */
package com.evrarel.fancytext.download.util

import android.text.TextUtils
import java.io.File
import java.io.IOException
import okhttp3.Response

object DownloadFileUtils {
    /**
     * Synchronized on the object, so concurrent callers do not race on creating the same directory
     * or file.
     */
    @Synchronized
    fun getOrCreateFile(path: String, name: String): File? {
        // An empty path or name yields null, so no file is touched.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(name)) {
            return null
        }

        val dir = File(path)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val file = File(dir, name)
        if (!file.exists()) {
            try {
                // A failed create is only printed, and the File is still returned even though it
                // may not exist.
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return file
    }

    fun getLastModified(response: Response): String {
        // A missing header becomes an empty string, the same as DownloadData's default lastModify.
        return response.headers().get("Last-Modified")?:""
    }

}
