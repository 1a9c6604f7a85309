/*
 * Shows a full-screen panel over the activity that counts down from three seconds and then opens
 * the system input method picker. show() posts the first countdown message, dims the activity
 * window and adds the inflated layout through the WindowManager. Each handler message updates the
 * label and reschedules itself until the count runs out. A tap on the panel opens the picker
 * early, and back press, a tap or the end of the countdown all end in hide(), which cancels
 * pending ticks, restores window alpha and detaches the view.
 */
package com.evrarel.fancytext.ui.view.dialog

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Message
import android.support.v4.widget.TextViewCompat
import android.support.v7.widget.AppCompatTextView
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R

class InputMethodDialog(private val mActivity: Activity) : View.OnClickListener, BackPressLinearLayout.KeyBackPressListener {
    private var animator: ValueAnimator? = null
    private var rootLayout: BackPressLinearLayout? = null
    lateinit var tvCountDown: TextView
    private var windowManager: WindowManager? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    /**
     * Never reset, so it counts down once per instance: ticks show "3S", "2S", "1S" a second
     * apart, the fourth opens the picker, and the value ends at -1.
     */
    private var countDown: Int = 3

    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == countDownMessageId) {
                if (countDown > 0) {
                    tvCountDown.text = "${countDown}S"
                    scheduleNextTick()
                } else {
                    val manager = FTApplication.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    manager.showInputMethodPicker()
                    hide()
                }
                // Runs after either branch, so the value drops below zero on the final tick.
                countDown --
            }
        }
    }

    /**
     * Declared after handler but only read when a message arrives, after construction has
     * finished.
     */
    private val countDownMessageId = 101

    init {
        initLayoutParams()
        initView()
    }

    /**
     * Cancelling first stops a running fade from overwriting the alpha that hide restores; showing
     * fades the activity window from 1 to 0.5 over 300 ms after a 300 ms delay.
     */
    private fun animateWindowAlpha(show: Boolean) {
        animator?.cancel()
        mActivity.apply {
            val params = window.attributes
            if (show) {
                animator = ValueAnimator.ofFloat(1f, 0.5f)
                animator?.addUpdateListener { animation ->
                    params.alpha = animation.animatedValue as Float
                    window.attributes = params
                }
                animator?.duration = 300
                animator?.startDelay = 300
                animator?.start()
            } else {
                params.alpha = 1f
                window.attributes = params
            }
        }
    }

    private fun initLayoutParams() {
        windowManager = mActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        layoutParams = WindowManager.LayoutParams().apply {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
            format = PixelFormat.RGBA_8888
            flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL

            // Overrides the RGBA_8888 format set above; the later assignment wins.
            format = PixelFormat.TRANSLUCENT
            height = WindowManager.LayoutParams.MATCH_PARENT
            width = WindowManager.LayoutParams.MATCH_PARENT
            gravity = Gravity.CENTER

            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN

            windowAnimations = R.style.DialogAnim
        }
    }

    private fun initView() {
        val inflater = LayoutInflater.from(mActivity)
        rootLayout = inflater.inflate(R.layout.dialog_switch_keyboard, null) as BackPressLinearLayout
        // Routes the back key to onKeyBackPressed so it stops the countdown and closes the panel.
        rootLayout!!.setKeyBackPressListener(this)
        rootLayout?.setOnClickListener(this)

        // Must be set here before show(), since the handler writes to it on every tick.
        tvCountDown = rootLayout?.findViewById<TextView>(R.id.tv_count_down)!!

        rootLayout?.findViewById<AppCompatTextView>(R.id.atv_switch)?.apply {
            val sizes = FTApplication.application.resources.getIntArray(R.array.keyboard_auto_size_range_16_9)
            TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(this, sizes, TypedValue.COMPLEX_UNIT_SP)
        }

        rootLayout?.findViewById<AppCompatTextView>(R.id.atv_tip)?.apply {
            val sizes = FTApplication.application.resources.getIntArray(R.array.keyboard_auto_size_range_16_9)
            TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(this, sizes, TypedValue.COMPLEX_UNIT_SP)
        }

    }

    override fun onKeyBackPressed() {
        handler.removeMessages(countDownMessageId)
        hide()
    }

    fun scheduleNextTick() {
        handler.sendEmptyMessageDelayed(countDownMessageId, 1_000L)
    }

    @Synchronized
    fun show() {
        // Posted without delay so "3S" appears at once; later ticks come from scheduleNextTick.
        handler.sendEmptyMessage(countDownMessageId)
        animateWindowAlpha(true)
        try {
            // A failed addView is only logged, and the countdown keeps running and still opens the
            // picker.
            windowManager!!.addView(rootLayout, layoutParams)
        } catch(e: Exception) {
            e.printStackTrace()
        }
    }

    fun hide() {
        handler.removeMessages(countDownMessageId)
        animateWindowAlpha(false)
        try {
            rootLayout?.parent?.apply {
                // Removes only an attached view, so a second hide() after the countdown has
                // already closed the panel does nothing.
                if (rootLayout?.isAttachedToWindow == true) {
                    windowManager!!.removeView(rootLayout)
                }
            }
        } catch(e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any tap on the root layout opens the picker at once and drops the remaining ticks.
     */
    override fun onClick(v: View) {
        handler.removeMessages(countDownMessageId)
        val manager = FTApplication.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showInputMethodPicker()
        hide()
    }

}
