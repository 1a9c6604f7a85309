/*
 * Carries a non-null theme name, unlike the nullable name in ThemeChangeSuccessEvent.
 */
package com.evrarel.fancytext.event

data class ThemeChangeEvent(val themeName: String)
