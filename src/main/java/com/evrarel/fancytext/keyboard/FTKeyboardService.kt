/*
 * Runs the app's input method. It inflates the keyboard container and lets that container decide
 * fullscreen mode. It keeps a cover button hidden in portrait and shown otherwise. A companion
 * reference exposes the live service from onCreate to onDestroy. Each window show refreshes the
 * cover, clears decor backgrounds, posts a show event, logs a page view, hides the preview if the
 * target app changed and updates the layout.
 */
package com.evrarel.fancytext.keyboard

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.os.IBinder
import android.support.v7.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import com.evrarel.fancytext.R
import com.evrarel.fancytext.event.KeyboardHideOrShowEvent
import com.evrarel.fancytext.keyboard.container.IMEContainer
import com.evrarel.fancytext.keyboard.helper.KeyboardHelper
import com.evrarel.fancytext.share.InputContentSharer
import com.evrarel.fancytext.util.AppUtils
import com.evrarel.fancytext.util.PrefsUtils
import com.evrarel.frame.util.Logger
import org.greenrobot.eventbus.EventBus

@Suppress("EXPERIMENTAL_FEATURE_WARNING")
class FTKeyboardService: InputMethodService() {


    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so getInstance returns null outside the
         * service's lifetime.
         */
        private var instance: FTKeyboardService? = null
        private var TAG = "FTKeyboardService"
        fun getInstance(): FTKeyboardService? = instance
    }

    var keyboardContainer: IMEContainer? = null

    /**
     * True only when the current editor supports InputContentSharer.mimeType; it is recomputed on
     * every onStartInputView.
     */
    var keyboardEnabled = false
    var inputMethodManager: InputMethodManager? = null
    /**
     * Starts as this app's own package name; onWindowShown compares it with the target editor's
     * package.
     */
    var currentPackageName: String = ""
    var windowHidden = true
    var windowVisible = true
    /**
     * Filled by reflection on each window show and stays null if that lookup throws.
     */
    var windowToken: IBinder? = null


    fun updateCoverForOrientation(newConfig: Configuration?) {
        // A null configuration counts as not portrait, so the cover is shown: portrait gives GONE,
        // landscape or null gives VISIBLE.
        var isOrientationPortrait = newConfig != null && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
        var cover = keyboardContainer?.findViewById<Button?>(R.id.ftKeyboardCover)
        cover?.let {
            it.visibility = if (isOrientationPortrait) View.GONE else View.VISIBLE
        }
    }

    override fun onComputeInsets(outInsets: Insets) {
        super.onComputeInsets(outInsets)
        if (!isFullscreenMode) {
            // Outside fullscreen, matching the content inset to the visible inset makes the target
            // app's content area end where the visible keyboard begins.
            outInsets.contentTopInsets = outInsets.visibleTopInsets
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Logger.info(TAG, "  override fun =============  onConfigurationChanged() ")
        super.onConfigurationChanged(newConfig)
        updateCoverForOrientation(newConfig)
    }

    override fun onCreate() {
        super.onCreate()
        Logger.info(TAG, "  override fun =============  onCreate() ")
        instance = this

        currentPackageName = packageName
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    override fun onCreateExtractTextView(): View {
        val extractView = super.onCreateExtractTextView()
        extractView.visibility = View.INVISIBLE

        return extractView
    }


    override fun onCreateInputView(): View {
        // Uses the companion instance as the theme's base context, which relies on onCreate having
        // run first.
        val ctw = ContextThemeWrapper(instance, R.style.TabAppTheme)
        val inflater = layoutInflater.cloneInContext(ctw)
        keyboardContainer = inflater.inflate(R.layout.ft_keyboard, null) as IMEContainer
        Logger.info(TAG, "  override fun =============  onCreateInputView() ")
        return keyboardContainer!!
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
        Logger.info(TAG, "  override fun =============  onDestroy() ")
    }

    override fun onEvaluateFullscreenMode(): Boolean {
        // Before the input view is inflated there is no container, so fullscreen mode is assumed.
        val fullScreen = keyboardContainer?.isFullScreen() ?: true
        Logger.info(TAG, "  override fun =============  onEvaluateFullscreenMode()  isFullScreen=== $fullScreen ")
        return fullScreen
    }


    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        this.keyboardEnabled = InputContentSharer.supportsMimeType(this, info, InputContentSharer.mimeType)
    }


    override fun onWindowHidden() {
        Logger.info(TAG, "  override fun =============  onWindowHidden() ")
        super.onWindowHidden()
        windowHidden = true
        EventBus.getDefault().post(KeyboardHideOrShowEvent(false))
        windowVisible = false
    }

    override fun onWindowShown() {
        Logger.info(TAG, "  override fun =============  onWindowShown() ")
        windowVisible = true
        KeyboardHelper.setThemeInstalling(false)
        super.onWindowShown()
        windowHidden = false

        updateCoverForOrientation(resources.configuration)

        val dialog = this.window as Dialog
        val decorView = (dialog.window!!.decorView as ViewGroup)
        AppUtils.clearBackgrounds(decorView)
        EventBus.getDefault().post(KeyboardHideOrShowEvent(true))

        if (isFullscreenMode) {
            AppUtils.logEvent("键盘_PV")
        } else {
            AppUtils.logEvent("文键盘_PV")
        }


        val info = currentInputEditorInfo
        if (info != null) {
            // Only a change of target package hides the preview; showing the keyboard again in the
            // same app keeps it.
            if (currentPackageName != info.packageName)  {
                keyboardContainer?.hidePreview()
            }

            currentPackageName = info.packageName
        }



        keyboardContainer?.updateKeyboardLayout()

        // The preference defaults to true, so "Fancy!" appears on the first show only, after which
        // the flag is stored as false.
        if (PrefsUtils.getBoolean("KEY_FIRST_LAUNCH", true)) {
            keyboardContainer?.showPreviewText("Fancy!")
            PrefsUtils.putValue("KEY_FIRST_LAUNCH", false)
        }

        try {
            // Reads InputMethodService's private mToken field by reflection; any exception is
            // logged and windowToken keeps its previous value.
            val serviceClass = Class.forName("android.inputmethodservice.InputMethodService")
            var field = serviceClass.getDeclaredField("mToken")
            field.isAccessible = true
            windowToken = field.get(instance) as IBinder
        } catch (e: Exception) {
            Logger.info(e)
        }


    }

}
