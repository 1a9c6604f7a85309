/*
 * A Keyboard whose reported height is a private forced value when that value is nonzero; otherwise
 * it is the height that the base class reads from XML.
 */
package com.evrarel.fancytext.keyboard.view

import android.content.Context
import android.inputmethodservice.Keyboard

/**
 * 键盘高度：forcedHeight 为 0 时使用 XML 布局中的高度
 */
class ResizableKeyboard(context: Context, xmlLayoutResId: Int) : Keyboard(context, xmlLayoutResId) {

    private var forcedHeight = 0

    override fun getHeight(): Int {
        return if (forcedHeight == 0) super.getHeight() else forcedHeight
    }

    companion object
}
