/*
 * Top-level helpers for toasts, hiding the soft keyboard, closing streams and reading resources
 * through the application context. Toasts from a string resource go through showKeyboardToast,
 * which chooses on the main handler between a system toast and the keyboard's own toast.
 */
package com.evrarel.fancytext.util

import android.app.Activity
import android.support.annotation.ColorRes
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.frame.util.Logger
import java.io.Closeable

fun showToast(@StringRes resId: Int) {
    showKeyboardToast(getString2(resId))
}

fun Activity.hideKeyboard() {
    try {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(window.decorView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    } catch (ignore: Exception) { }
}

fun Fragment.hideKeyboard() {
    try {
        // A fragment not attached to an activity does nothing; any exception while hiding is
        // swallowed.
        val host = activity ?: return
        host.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        val imm = host.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(host.window.decorView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    } catch (ignore: Exception) { }
}

fun closeQuietly(closeable: Closeable?) {
    // Null is a no-op and close failures are only logged, so this never throws.
    if (closeable == null) return
    try {
        closeable.close()
    } catch (e: Exception) {
        Logger.debug(e)
    }
}

fun showKeyboardToast(toastMsg: String) {
    FTApplication.application.handler.post {
        // A missing service instance or a hidden window (windowHidden not false) falls back to the
        // system toast via AppUtils; only a visible keyboard shows the message inside its
        // container.
        if (FTKeyboardService.getInstance()?.windowHidden != false) {
            AppUtils.showToast(toastMsg)
        } else {
            FTKeyboardService.getInstance()?.keyboardContainer?.showToast(toastMsg)
        }
    }
}

fun getColor(@ColorRes resId: Int): Int = ContextCompat.getColor(FTApplication.application, resId)
fun getString2(@StringRes resId: Int): String = FTApplication.application.getString(resId)
