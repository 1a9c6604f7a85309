package com.evrarel.fancytext.util

import com.evrarel.fancytext.FTApplication
import java.io.File

/**
 * The app's folders, all in its private files folder, so no storage permission is needed to
 * write them.
 */
object FileOpUtils {

    private fun folder(name: String): File = File(FTApplication.application.filesDir, name)

    /**
     * Callers write into the folder at once, so it is made here.
     */
    private fun madeFolder(name: String): String {
        val dir = folder(name)
        dir.mkdirs()
        return dir.path
    }

    /**
     * Downloaded theme zips, "<name>.zip".
     */
    fun getThemeDir(): String = madeFolder("themes")

    /**
     * The unpacked current skin. Not made here: an existing, non-empty folder means a skin is
     * installed, and the installers make it themselves.
     */
    fun getTempThemeDir(): String = folder("skin").path

    /**
     * The current skin's key images, "<key>.png", in the folder "images" of the unpacked skin.
     */
    val imageDir: String
        get() = File(folder("skin"), "images").path

    /**
     * Saved DIY pictures; shared through the FileProvider.
     */
    fun getDiyDirectory(): String = madeFolder("diy")

    /**
     * Pictures written only to be shared; shared through the FileProvider.
     */
    fun getShareTempPath(): String = madeFolder("share")

    /**
     * Deletes a file, or a folder with everything in it; a missing file is left alone.
     */
    fun deleteFile(file: File) {
        file.deleteRecursively()
    }

    /**
     * Empties the folder and keeps it.
     */
    fun clearDirectory(path: String) {
        File(path).listFiles()?.forEach { deleteFile(it) }
    }
}
