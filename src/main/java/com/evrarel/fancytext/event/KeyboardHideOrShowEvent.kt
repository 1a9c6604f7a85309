/*
 * Carries a single show flag, and instances with equal flags are equal.
 */
package com.evrarel.fancytext.event

data class KeyboardHideOrShowEvent(
        val show: Boolean
)
