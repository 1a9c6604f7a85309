/*
 * Answers questions about the keyboard's current state by reading the running FTKeyboardService
 * instance and its keyboard container, returning a fixed default whenever either is absent. It
 * also installs the bundled classic theme on a background task: the asset zip is unpacked into the
 * temp theme directory only when that directory is missing or empty, then "Classic" is selected
 * and the HomeActivity may be notified. isThemeInstalled applies the same directory test. The
 * installing flag is only set and read through its two accessors; the installer never changes it.
 */
package com.evrarel.fancytext.keyboard.helper

import android.view.View
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.keyboard.skin.ThemeSettings
import com.evrarel.fancytext.keyboard.view.FTKeyboadView
import com.evrarel.fancytext.task.TaskExecutor
import com.evrarel.fancytext.ui.activity.HomeActivity
import com.evrarel.fancytext.util.FileOpUtils
import com.evrarel.fancytext.util.ZipUtils
import com.evrarel.frame.util.Logger
import java.io.File

object KeyboardHelper {
    /**
     * Nullable, and null is read as not installing.
     */
    private var themeInstalling: Boolean? = false

    fun setThemeInstalling(themeInstalling: Boolean?) {
        KeyboardHelper.themeInstalling = themeInstalling
    }

    fun isThemeInstalling(): Boolean {
        // Comparing against true maps both null and false to false.
        return true == themeInstalling
    }

    fun installDefaultTheme(refresh: Boolean, activity: HomeActivity?) {
        TaskExecutor.runInBackground(DefaultThemeInstaller(refresh, activity))
    }

    /**
     * Handed to TaskExecutor.runInBackground; refresh and activity are used only after the unzip
     * finishes.
     */
    private class DefaultThemeInstaller(private val refresh: Boolean, private val activity: HomeActivity?) : Runnable {
        override fun run() {
            val root = FileOpUtils.getTempThemeDir()
            val rootFile = File(root)
            val exist = rootFile.exists() && rootFile.isDirectory
            // Themes are already unpacked; nothing to do
            if (exist && rootFile.listFiles().isNotEmpty()) return
            // ThemeSettings.isLocked stays true for the whole unzip and is cleared before the
            // theme is selected.
            ThemeSettings.isLocked = true
            rootFile.mkdirs()
            val isUnzipSuccess = ZipUtils.unzip(FTApplication.application.assets.open("theme/classic.zip"), root)
            Logger.info("unZipDefaultTheme  ====  $isUnzipSuccess")
            ThemeSettings.isLocked = false
            // Selected even when the unzip reports failure.
            ThemeSettings.setCurrentTheme("Classic")
            // The activity callback needs all three: refresh requested, an activity passed, and a
            // successful unzip.
            if (refresh && activity != null && isUnzipSuccess) {
                activity.onThemeInstalled()
            }
        }
    }

    /**
     * With no service or no container this reports hidden (true).
     */
    fun isKeyboardHidden(): Boolean {
        val service = FTKeyboardService.getInstance()
        if (service != null) {
            val keyboardContainer = service.keyboardContainer
            if (keyboardContainer != null) {
                return !keyboardContainer.isFullScreen()
            }
        }

        return true
    }

    fun getKeyboardMode(): FTKeyboadView.KeyboardMode {
        val service = FTKeyboardService.getInstance()
        if (service != null) {
            val keyboardContainer = service.keyboardContainer
            if (keyboardContainer != null) {
                val mode = keyboardContainer.getKeyboardMode()
                if (mode != null) {
                    return mode
                }
            }
        }

        return FTKeyboadView.KeyboardMode.QWERTY
    }

    fun isImeOwnedByApp(): Boolean {
        // With no service the safe call yields null, which never equals the package name, so this
        // returns false.
        return FTKeyboardService.getInstance()?.currentPackageName == FTApplication.application.packageName
    }

    fun isFunPicVisible(): Boolean {
        val service = FTKeyboardService.getInstance()
        if (service != null) {
            val keyboardContainer = service.keyboardContainer
            if (keyboardContainer != null) {
                val fpContainer = keyboardContainer.funPicContainer
                return fpContainer != null && fpContainer.visibility == View.VISIBLE
            }
        }

        return false
    }


    fun isThemeInstalled(): Boolean {
        val root = FileOpUtils.getTempThemeDir()
        val rootFile = File(root)
        return rootFile.exists() && rootFile.isDirectory && rootFile.listFiles().isNotEmpty()
    }

    fun isServiceReady(): Boolean {
        // No service gives null, and null == false is false, so it reports not ready.
        return FTKeyboardService.getInstance()?.windowHidden == false
    }

    fun isPreviewVisible(): Boolean {
        val service = FTKeyboardService.getInstance()
        if (service != null) {
            val keyboardContainer = service.keyboardContainer
            if (keyboardContainer != null) {
                val preview = keyboardContainer.mPreView
                if (preview != null && preview.hasContent()) {
                    return true
                }
            }
        }
        return false
    }
}
