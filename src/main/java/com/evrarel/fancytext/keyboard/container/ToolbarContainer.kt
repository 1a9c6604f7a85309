/*
 * A keyboard toolbar view that switches between a normal row and a fun-picture row, skins its
 * icons through KeyImageHelper, and forwards button taps to the running FTKeyboardService and its
 * keyboard container. onFinishInflate connects every button to the single onClick handler, which
 * routes each tap by view id. The picMode flag is shared by refreshIcons, onClick and the
 * DelayedIconUpdate runnable, and it mirrors the container's full-screen state after a refresh or
 * a toggle. Switching keyboard mode hides the window first; then a delayed runnable toggles full
 * screen, updates the icons and shows the window again.
 */
package com.evrarel.fancytext.keyboard.container

import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.design.widget.TabLayout
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout

import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.event.ThemeClickEvent
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.keyboard.skin.KeyImageHelper
import com.evrarel.fancytext.ui.activity.HomeActivity
import com.evrarel.fancytext.util.AppUtils

import org.greenrobot.eventbus.EventBus

class ToolbarContainer : LinearLayout, View.OnClickListener {

    var mFunTabLayout: TabLayout? = null

    /**
     * Starts as true, so the emoji button stays hidden until refreshIcons or a mode toggle runs.
     */
    private var picMode = true
    /**
     * Assigned in onFinishInflate; reading it before inflation finishes throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ivFun: View

    constructor(context: Context?): super(context)
    constructor(context: Context?, attrs: AttributeSet?)
            : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)


    /**
     * Uses !!, so it throws NullPointerException if the service instance or its keyboardContainer
     * is absent; callers need a live keyboard.
     */
    private fun setFunMode(enable: Boolean) {
        FTKeyboardService.getInstance()!!.keyboardContainer!!.showFunPic(enable)
    }

    private fun setEmojiMode(enable: Boolean) {
        FTKeyboardService.getInstance()!!.keyboardContainer!!.showTextEmoji(enable)
    }

    /**
     * Shows the normal row again and turns fun-picture mode off in the container, which undoes the
     * iv_fun branch of onClick.
     */
    fun showNormalToolbar() {
        findViewById<LinearLayout>(R.id.ll_toolbar_normal).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_toolbar_fun).visibility = View.GONE
        setFunMode(false)
    }

    fun refreshIcons() {

        val container = FTKeyboardService.getInstance()?.keyboardContainer
        // This is true when the container reports full screen, and also when there is no service
        // or container, because null != false. For example, with no container picMode becomes
        // true, the switch icon is btn_switch_pic and the emoji button is hidden.
        picMode = container?.isFullScreen() != false

        background = KeyImageHelper.getDrawable("toolbar_bg")

        KeyImageHelper.showImage("icon_fancy", findViewById(R.id.iv_logo))
        KeyImageHelper.showImage("btn_theme", findViewById(R.id.iv_theme))
        KeyImageHelper.showImage("btn_packup", findViewById(R.id.iv_hide))
        KeyImageHelper.showImage("btn_packup", findViewById(R.id.iv_hide_02))
        KeyImageHelper.showImage("btn_funpic", findViewById(R.id.iv_fun))
        KeyImageHelper.showImage("btn_switch_pic", findViewById(R.id.iv_switch))
        KeyImageHelper.showImage("btn_toolbar_emoji", findViewById(R.id.iv_emoji))

        // This later call overwrites the fixed btn_switch_pic set above, so the final switch icon
        // follows picMode.
        val switchImageName = if (picMode) "btn_switch_pic" else "btn_switch_text"
        KeyImageHelper.showImage(switchImageName, findViewById(R.id.iv_switch))
        KeyImageHelper.showImage("btn_funpic", findViewById(R.id.iv_fun))
        KeyImageHelper.showImage("btn_back_keyboard", findViewById(R.id.btn_back_keyboard))
        findViewById<ImageView>(R.id.iv_emoji)?.visibility =
            if (picMode) View.GONE else View.VISIBLE

    }

    override fun onClick(v: View?) {

        when (v?.id) {

            R.id.iv_hide, R.id.iv_hide_02 -> { // 键盘收起

                FTKeyboardService.getInstance()?.hideWindow()

            }

            R.id.iv_theme -> { // 换肤

                val instance = FTKeyboardService.getInstance()
                // When the keyboard is typing into another app, the home screen is opened first;
                // in both branches a ThemeClickEvent is posted.
                if (instance?.currentPackageName != FTApplication.application.packageName) {
                    // 如果不在 fancytext 应用内, 则启动首页
                    val intent = Intent(FTApplication.application, HomeActivity::class.java)
                    // The activity is started from the application context rather than from an
                    // activity, so Android requires FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    FTApplication.application.startActivity(intent)

                    AppUtils.logEvent("首页_PV", "首页来源", "3")
                    AppUtils.logEvent("键盘_点皮肤")
                    EventBus.getDefault().post(ThemeClickEvent())
                } else {
                    EventBus.getDefault().post(ThemeClickEvent())
                }
            }

            R.id.iv_switch -> { // 切换键盘模式

                val instance = FTKeyboardService.getInstance()
                //1. put window in dismiss state
                val container = instance?.keyboardContainer
                // With no container nothing happens: the window stays shown and no runnable is
                // posted.
                if (container != null) {
                    FTKeyboardService.getInstance()?.hideWindow()
                    FTKeyboardService.getInstance()?.hideWindow()
                    // refresh icon with a delay
                    val delay: Long = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        100
                    } else {
                        300
                    }
                    FTApplication.application.handler.postDelayed(DelayedIconUpdate(container, this), delay)
                }
            }

            R.id.iv_fun -> { // 切换到 fun 工具栏
                if (picMode) {
                    AppUtils.logEvent("键盘_享图")
                } else {
                    AppUtils.logEvent("文键盘_享图")
                }

                findViewById<LinearLayout>(R.id.ll_toolbar_normal).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_toolbar_fun).visibility = View.VISIBLE
                setFunMode(true)
            }

            R.id.iv_emoji -> { // 显示文字表情
                AppUtils.logEvent("文键盘_表情键")
                setEmojiMode(true)
            }

            R.id.btn_back_keyboard -> { // 返回普通工具栏
                showNormalToolbar()
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Each button here sends its taps to onClick; the ?. skips any id that is missing from the
        // inflated layout.
        findViewById<ImageView>(R.id.iv_hide)?.setOnClickListener(this)

        findViewById<ImageView>(R.id.iv_theme)?.setOnClickListener(this)

        findViewById<ImageView>(R.id.iv_switch)?.setOnClickListener(this)

        findViewById<ImageView>(R.id.iv_fun)?.setOnClickListener(this)

        findViewById<ImageView>(R.id.iv_emoji)?.setOnClickListener(this)

        findViewById<ImageView>(R.id.btn_back_keyboard)?.setOnClickListener(this)

        findViewById<ImageView>(R.id.iv_hide_02)?.setOnClickListener(this)

        mFunTabLayout = findViewById(R.id.tl_keyboard_funPic)

        findViewById<ImageView>(R.id.iv_emoji)?.visibility =
                if (picMode) View.GONE else View.VISIBLE

        ivFun = findViewById<ImageView>(R.id.iv_fun)
    }

    /**
     * Holds the container and this toolbar until the handler runs it; because it is a nested
     * class, it can write the toolbar's private picMode.
     */
    private class DelayedIconUpdate(private val container: IMEContainer, private val toolbar: ToolbarContainer): Runnable {
        override fun run() {
            // Toggles first and then reads isFullScreen back, so picMode takes the container's
            // actual new state rather than an assumed inverse.
            container.toggleFullScreen()
            toolbar.picMode = container.isFullScreen()
            val switchImageName = if (toolbar.picMode) "btn_switch_pic" else "btn_switch_text"
            KeyImageHelper.showImage(switchImageName, toolbar.findViewById(R.id.iv_switch))
            val dismissView = container.mClickDismissBg
            if (dismissView != null) {
                val visibility: Int
                // Pic mode shows the container's mClickDismissBg and text mode hides it; if that
                // view is null, only the icon changes and no events are logged.
                if (toolbar.picMode) {
                    AppUtils.logEvent("文键盘_切换")
                    visibility = View.VISIBLE
                } else {
                    AppUtils.logEvent("文键盘_PV")
                    AppUtils.logEvent("键盘_切换")
                    visibility = View.GONE
                }
                dismissView.visibility = visibility
            }

            // Below API 26 the window is shown again through InputMethodManager with the service's
            // window token; from API 26 on, the service's showWindow(true) is called directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                val im = FTApplication.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                im.showSoftInputFromInputMethod(FTKeyboardService.getInstance()?.windowToken, 0)
            } else {
                FTKeyboardService.getInstance()?.showWindow(true)
            }
        }
    }
}
