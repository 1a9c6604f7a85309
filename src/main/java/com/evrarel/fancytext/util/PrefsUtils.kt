/*
 * Reads and writes values in the application's default SharedPreferences. putValue picks the typed
 * setter from the value's runtime type and commits at once.
 */
package com.evrarel.fancytext.util

import android.annotation.SuppressLint
import android.preference.PreferenceManager
import com.evrarel.fancytext.FTApplication

object PrefsUtils {

    fun getString(name: String, defValue: String = ""): String {
        val pre = PreferenceManager.getDefaultSharedPreferences(FTApplication.application)
        // A stored null falls back to defValue, so the result is never null.
        return pre.getString(name, defValue) ?: defValue
    }

    /**
     * 保存或修改全局变量
     */
    @SuppressLint("CommitPrefEdits")
    fun putValue(key: String, value: Any) {
        val sp = PreferenceManager.getDefaultSharedPreferences(FTApplication.application)
        val editor = sp.edit()
        when(value) {
            is Int -> {
                editor.putInt(key, value)
            }

            is String -> {
                editor.putString(key, value)
            }

            is Boolean -> {
                editor.putBoolean(key, value)
            }

            is Long -> {
                editor.putLong(key, value)
            }

            is Float -> {
                editor.putFloat(key, value)
            }

            else -> {
                // Any other type, such as Double, throws before commit is reached, so nothing is
                // written.
                throw UnsupportedOperationException()
            }
        }

        // commit writes synchronously, so the value is stored by the time putValue returns.
        editor.commit()
    }

    /**
     * 获取全局变量
     */
    fun getBoolean(name: String, defValue: Boolean): Boolean {
        val pre = PreferenceManager.getDefaultSharedPreferences(FTApplication.application)
        return pre.getBoolean(name, defValue)
    }
}
