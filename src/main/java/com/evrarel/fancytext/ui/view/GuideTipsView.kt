package com.evrarel.fancytext.ui.view

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.support.annotation.DrawableRes
import android.support.v4.view.ViewCompat
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evrarel.fancytext.util.DisplayUtils
import com.evrarel.fancytext.util.PrefsUtils

/**
 * One-time guide laid over [container]: an icon and a tip text placed at offsets from [anchor]. Any
 * touch dismisses it; the listener learns whether the touch was on the anchor.
 */
@SuppressLint("ViewConstructor")
class GuideTipsView(
        context: Context,
        private val anchor: View,
        @DrawableRes iconRes: Int,
        private val iconOffsetX: Int,
        private val iconOffsetY: Int,
        private val container: ViewGroup,
        dimBackground: Boolean = true
) : FrameLayout(context) {

    interface OnDismissListener {
        fun onDismiss(touchingDismiss: Boolean)
    }

    private val iconView = ImageView(context)
    private val tipView = TextView(context)
    private var tipOffsetX = 0
    private var tipOffsetY = 0
    private var animator: Animator? = null
    private var dismissListener: OnDismissListener? = null
    private val anchorRect = Rect()

    init {
        if (dimBackground) {
            setBackgroundColor(0x99000000.toInt())
        }
        iconView.setImageResource(iconRes)
        addView(iconView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        tipView.setTextColor(Color.WHITE)
        val padding = DisplayUtils.dpToPx(8)
        tipView.setPadding(padding, padding, padding, padding)
        tipView.visibility = View.GONE
        addView(tipView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * The tip text goes at (x, y) from the anchor's top left corner.
     */
    fun setTipText(text: String, x: Int, y: Int) {
        tipView.text = text
        tipView.visibility = View.VISIBLE
        tipOffsetX = x
        tipOffsetY = y
    }

    /**
     * Runs on the icon while the guide shows.
     */
    fun setAnimator(animator: Animator) {
        this.animator = animator
    }

    fun setOnDismissListener(listener: OnDismissListener) {
        dismissListener = listener
    }

    /**
     * Shows the guide and marks it shown, so shouldShow answers false for this anchor from now on.
     */
    fun start() {
        container.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // An anchor added just now has no place or size until it has been laid out
        if (ViewCompat.isLaidOut(anchor)) placeAtAnchor() else anchor.addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
                anchor.removeOnLayoutChangeListener(this)
                post { placeAtAnchor() }
            }
        })
        animator?.setTarget(iconView)
        animator?.start()
        PrefsUtils.putValue(prefKey(anchor.id), false)
    }

    private fun placeAtAnchor() {
        // The anchor's place inside the parent, from both window positions
        val anchorLocation = IntArray(2)
        val parentLocation = IntArray(2)
        anchor.getLocationInWindow(anchorLocation)
        container.getLocationInWindow(parentLocation)
        val left = anchorLocation[0] - parentLocation[0]
        val top = anchorLocation[1] - parentLocation[1]
        anchorRect.set(left, top, left + anchor.width, top + anchor.height)

        place(iconView, left + iconOffsetX, top + iconOffsetY)
        place(tipView, left + tipOffsetX, top + tipOffsetY)
    }

    private fun place(view: View, x: Int, y: Int) {
        val lp = view.layoutParams as LayoutParams
        lp.leftMargin = x
        lp.topMargin = y
        view.layoutParams = lp
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            animator?.cancel()
            container.removeView(this)
            dismissListener?.onDismiss(anchorRect.contains(event.x.toInt(), event.y.toInt()))
        }
        // Every touch stays with the guide while it shows.
        return true
    }

    companion object {
        private fun prefKey(id: Int) = "KEY_GUIDE_TIPS_$id"

        /**
         * True until the guide for this view id has been shown once.
         */
        fun shouldShow(id: Int): Boolean = PrefsUtils.getBoolean(prefKey(id), true)
    }
}
