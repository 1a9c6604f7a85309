package com.evrarel.fancytext.ui.view.dialog

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.LinearLayout

/**
 * LinearLayout that reports the back key, for views added straight to the WindowManager, which
 * have no activity to receive it.
 */
class BackPressLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface KeyBackPressListener {
        fun onKeyBackPressed()
    }

    private var keyBackPressListener: KeyBackPressListener? = null

    fun setKeyBackPressListener(listener: KeyBackPressListener) {
        keyBackPressListener = listener
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && keyBackPressListener != null) {
            // Reported once, on release; the press is consumed too.
            if (event.action == KeyEvent.ACTION_UP) {
                keyBackPressListener?.onKeyBackPressed()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
