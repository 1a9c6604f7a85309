/*
 * Keeps the theme name in memory and writes every change through to preferences. Preferences are
 * read only while the cached name is empty.
 */
package com.evrarel.fancytext.keyboard.skin

import android.text.TextUtils
import com.evrarel.fancytext.util.PrefsUtils

/**
 * Holds the current keyboard theme name, persisted in preferences.
 */
object ThemeSettings {

    private var currentTheme = ""

    var isLocked = false

    fun setCurrentTheme(themeName: String) {
        currentTheme = themeName
        PrefsUtils.putValue("KEY_CURRENT_THEME", themeName)
    }

    fun getCurrentTheme(): String {
        if (TextUtils.isEmpty(currentTheme)) {
            // Falls back to Classic when no theme has been saved.
            currentTheme = PrefsUtils.getString("KEY_CURRENT_THEME", "Classic")
        }
        return currentTheme
    }
}
