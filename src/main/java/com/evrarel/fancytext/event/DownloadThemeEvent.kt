/*
 * Carries one nullable theme name, and two instances with equal names are equal.
 */
package com.evrarel.fancytext.event

data class DownloadThemeEvent(
        val themeName: String?
)
