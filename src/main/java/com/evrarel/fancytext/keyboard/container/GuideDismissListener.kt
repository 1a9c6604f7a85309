/*
 * Shares a keyboard capture through AppUtils when a guide tip is dismissed by a touch, and does
 * nothing otherwise.
 */
package com.evrarel.fancytext.keyboard.container

import com.evrarel.fancytext.ui.view.GuideTipsView
import com.evrarel.fancytext.util.AppUtils

class GuideDismissListener : GuideTipsView.OnDismissListener {
    override fun onDismiss(touchingDismiss: Boolean) {
        if (touchingDismiss) {
            AppUtils.shareKeyboardCapture()
        }
    }
}
