/*
 * Carries one nullable theme name, compared by value as a data class.
 */
package com.evrarel.fancytext.event

data class ThemeChangeSuccessEvent(
        val themeName: String?
)
