/*
 * Reports whether this app's own input method is enabled and whether it is the current default,
 * both by comparing package names with the application's.
 */
package com.evrarel.fancytext.util

import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import com.evrarel.fancytext.FTApplication

object InputMethodUtils {

    fun isInputMethodEnabled(): Boolean {
        val imm = FTApplication.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val list = imm.enabledInputMethodList
        for (info in list) {
            if (FTApplication.application.packageName == info.packageName) {
                return true
            }
        }
        return false
    }

    val isDefaultInputMethod: Boolean
        get() {
            val value = Settings.Secure.getString(FTApplication.application.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            // The setting holds a component id of the form package/class, and a null setting
            // leaves packageName null, so the result is false.
            val packageName = value?.split("/")?.get(0)
            return packageName == FTApplication.application.packageName
        }
}
