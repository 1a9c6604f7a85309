/*
 * Acts as the root layout of the keyboard window: it holds the key view, the text preview and the
 * toolbar, and switches among the fancy emoji, fun picture and text emoji panels, each inflated
 * from a ViewStub the first time it is needed. The private fullScreen flag is the shared state:
 * applyFullScreen, toggleFullScreen and setFullScreen write it, and updateKeyboardLayout reads it
 * to decide whether the dismiss background and the edit row are shown. onFinishInflate must run
 * first, because it fills the view fields that updateKeyboardLayout and the panel methods use.
 * Toasts are shown on the application handler and hidden by a ToastClearer posted 1200 ms later.
 */
package com.evrarel.fancytext.keyboard.container

import android.animation.AnimatorInflater
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.keyboard.container.fancyemoji.FancyEmojiContainer
import com.evrarel.fancytext.keyboard.container.funpic.FunPicContainer
import com.evrarel.fancytext.keyboard.container.textemoji.TextEmojiContainer
import com.evrarel.fancytext.keyboard.helper.KeyboardHelper
import com.evrarel.fancytext.keyboard.skin.KeyImageHelper
import com.evrarel.fancytext.keyboard.view.FTKeyboadView
import com.evrarel.fancytext.keyboard.view.FTTextPreview
import com.evrarel.fancytext.ui.view.GuideTipsView
import com.evrarel.fancytext.util.DisplayUtils
import com.evrarel.fancytext.util.ScreenUtils
import com.evrarel.fancytext.util.getString2

class IMEContainer : ConstraintLayout, View.OnClickListener {
    /**
     * Set by showFancyEmoji and cleared by resetKeyboardState.
     */
    var inEmojiPage: Boolean = false
    var deleteLongPressed: Boolean = false
    var mEmojiContainer: FancyEmojiContainer? = null
    var toolbarController: ToolbarContainer? = null
    var mClickDismissBg: View? = null
    var rlKeyboardContainer: View? = null
    var mPreView: FTTextPreview? = null
    var funPicContainer: FunPicContainer? = null
    var textEmojiContainer: TextEmojiContainer? = null
    var mRlEdit: RelativeLayout? = null
    var mKeyboardEdit: EditText? = null
    private var clearIcon: ImageView? = null
    /**
     * One instance is reused so that showToast can remove the pending hide before it posts a new
     * one.
     */
    private val toastClearer = ToastClearer(this)
    /**
     * Starts as true. setFullScreen only stores the value, while applyFullScreen and
     * toggleFullScreen also pass it to the key view.
     */
    private var fullScreen: Boolean = true
    /**
     * Created on the first findCachedView call.
     */
    private var viewCache: HashMap<Int, View?>? = null

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun showToast(toastMsg: String) {
        // Drops the previous hide timer so an earlier toast cannot cut this one short. For
        // example, a second toast at 1000 ms stays visible until 2200 ms, not 1200 ms.
        FTApplication.application.handler.removeCallbacks(toastClearer)
        val keyboardToast = findViewById<TextView>(R.id.tv_toast)

        // If the layout has no tv_toast, nothing is shown and no clearer is posted.
        keyboardToast?.let {
            keyboardToast.visibility = View.VISIBLE
            keyboardToast.alpha = 0f
            keyboardToast.translationY = 0f
            // Cancels any running fade so the reset to alpha 0 and translation 0 is not
            // overwritten by an old animation.
            keyboardToast.animate().cancel()
            // Fades in over 150 ms while moving up 20 dp, since a negative translationY moves the
            // view up.
            keyboardToast.animate().alpha(1f).setDuration(150).translationY(DisplayUtils.dpToPx(-20).toFloat()).start()
            keyboardToast.text = toastMsg
            FTApplication.application.handler.postDelayed(toastClearer, 1200)
        }
    }

    fun updateKeyboardLayout(controllerVisiable: Boolean = false) {
        // Returns to the key view with the panels hidden before reapplying the skin. Because of
        // this, a refresh always leaves the user on the letter keyboard.
        resetKeyboardState()

        (findViewById<View>(R.id.rl_keyboard_container) as? RelativeLayout)?.let { it ->
            val drawable = KeyImageHelper.getDrawable("keyboard_bg")
            it.background = drawable
        }

        findViewById<FTTextPreview>(R.id.ftTextPreview)?.reloadDrawables(controllerVisiable)

        (findViewById<View>(R.id.ft_keyboard) as? FTKeyboadView)?.resetShiftKeyboard()
        mEmojiContainer?.refresh()
        mEmojiContainer?.apply {setupSendButton()}
        toolbarController?.refreshIcons()

        mRlEdit?.let {
            // The edit row is only shown inside this app's own editor when not in full screen
            var toShow = (FTKeyboardService.getInstance()?.currentPackageName == FTApplication.application.packageName) && !fullScreen
            it.visibility = if (toShow) View.VISIBLE else View.GONE
        }

        funPicContainer?.refreshPage()
        textEmojiContainer?.refresh()
        // The dismiss background shows only in full screen, so it is never visible together with
        // the edit row.
        mClickDismissBg?.let {
            it.visibility = if (fullScreen) View.VISIBLE else View.GONE
        }
    }

    fun isFullScreen(): Boolean {
        return fullScreen
    }

    /**
     * Fancy emoji is made INVISIBLE, so it keeps its layout space, while text emoji is made GONE.
     * The fun picture panel is left unchanged.
     */
    fun resetKeyboardState() {
        inEmojiPage = false
        findViewById<FTTextPreview>(R.id.ftTextPreview)?.stopStickerMode()
        (findViewById<View>(R.id.ft_keyboard) as? FTKeyboadView)?.refreshTextPreview()
        (findViewById<View>(R.id.ft_keyboard) as? FTKeyboadView)?.apply { visibility = View.VISIBLE }
        mEmojiContainer?.apply { visibility = View.INVISIBLE }
        textEmojiContainer?.apply { visibility = View.GONE }
    }

    /**
     * postInvalidate queues a redraw after the text changes, so the new text appears on the next
     * frame.
     */
    fun showPreviewText(inputMeg:String) {
        findViewById<FTTextPreview>(R.id.ftTextPreview).showText(inputMeg)
        findViewById<FTTextPreview>(R.id.ftTextPreview).postInvalidate()
    }

    var openTextInput: Boolean = true



    /**
     * Unlike setFullScreen, this also updates the key view. The edit row and the dismiss
     * background change only when updateKeyboardLayout next runs.
     */
    fun applyFullScreen(fullScreen: Boolean) {
        this.fullScreen = fullScreen
        (findViewById<View>(R.id.ft_keyboard) as? FTKeyboadView)?.apply { setFullScreenFlag(fullScreen) }

    }

    fun resetKeyboard() {
        findViewById<FTKeyboadView>(R.id.ft_keyboard).showShiftKeyboardLocked()
    }

    fun setPreviewDrawable(drawable: String) {
        findViewById<FTTextPreview>(R.id.ftTextPreview).addSticker(drawable)
    }

    /**
     * The text emoji panel is hidden first so the two panels never show at once.
     */
    fun showFunPic(show: Boolean) {
        textEmojiContainer?.apply { visibility = View.GONE }

        // A ViewStub can be inflated only once and removes itself from the layout, so the inflated
        // panel is kept in the field. This happens even when show is false.
        funPicContainer ?: run {
            funPicContainer = (findViewById<ViewStub>(R.id.stub_keyboard_funPic)).inflate() as FunPicContainer
        }

        funPicContainer?.apply {
            visibility = if (show) View.VISIBLE else View.GONE
            if (show) {
                // The toolbar's tab layout is bound every time the panel is shown.
                setupTabLayout(toolbarController!!.mFunTabLayout)
            }
        }
    }
    fun clearPreview() {
        findViewById<FTTextPreview>(R.id.ftTextPreview).stopStickerMode()
    }

    /**
     * Works like showFunPic with the panels swapped, but no tab layout is bound.
     */
    fun showTextEmoji(show: Boolean) {
        funPicContainer?.apply { visibility = View.GONE }

        textEmojiContainer ?: run {
            textEmojiContainer = (findViewById<ViewStub>(R.id.stub_text_emoji)).inflate() as TextEmojiContainer
        }
        textEmojiContainer?.apply {
            visibility = if (show) View.VISIBLE else View.GONE
        }

    }

    fun hidePreview() {
        findViewById<FTTextPreview>(R.id.ftTextPreview).clearAll()
    }

    fun refreshPreview() {
        findViewById<FTTextPreview>(R.id.ftTextPreview).deleteChar()
        findViewById<FTTextPreview>(R.id.ftTextPreview).postInvalidate()
    }

    fun destroyPreviewCache() {
        findViewById<FTTextPreview>(R.id.ftTextPreview).destroyDrawingCache()
    }

    /**
     * Returns whatever the preview captures, or null when it has nothing.
     */
    fun getCaptureImage(): Bitmap? {
        findViewById<FTTextPreview>(R.id.ftTextPreview).getCaptureImage()?.let {
            return it
        }
        return null
    }

    /**
     * Same cache as FunPicContainer.getCachedView: a null result is looked up again on the next call.
     */
    fun findCachedView(resId: Int): View? {
        // Found views are kept for the life of the container. For example, the first call for an
        // id stores the view and the second call returns it without a lookup.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        return viewCache!![resId] ?: findViewById<View>(resId).also { viewCache!![resId] = it }
    }

    fun getKeyboardMode() : FTKeyboadView.KeyboardMode{
        return findViewById<FTKeyboadView>(R.id.ft_keyboard).mKeyboardMode
    }

    /**
     * Flips the flag and passes it to the key view. Views that depend on it wait for
     * updateKeyboardLayout.
     */
    fun toggleFullScreen() {
        fullScreen = !fullScreen
        (findViewById<View>(R.id.ft_keyboard) as? FTKeyboadView)?.apply { setFullScreenFlag(fullScreen) }
    }

    /**
     * Puts the preview into sticker mode and hides the key view with INVISIBLE. The emoji panel is
     * inflated on first use and the fun picture panel is hidden, but the text emoji panel is left
     * unchanged.
     */
    fun showFancyEmoji() {
        inEmojiPage = true
        findViewById<FTTextPreview>(R.id.ftTextPreview)?.startStickerMode()
        (findViewById<View>(R.id.ft_keyboard) as? FTKeyboadView)?.apply { visibility = View.INVISIBLE }
        mEmojiContainer ?: run {
            mEmojiContainer = (findViewById<ViewStub>(R.id.stub_fancy_emoji)).inflate() as FancyEmojiContainer
        }
        mEmojiContainer?.apply { visibility = View.VISIBLE }
        funPicContainer?.apply { visibility = View.GONE }
    }

    fun showShareFunGuide() {
        // This returns early when the toolbar or its fun icon is missing.
        if (toolbarController == null)  return
        val ivFun = toolbarController!!.ivFun ?:run { return }
        val isServiceReady = KeyboardHelper.isServiceReady()
        val isPreviewVisible = KeyboardHelper.isPreviewVisible()
        val isFunPicNotVisible =  !KeyboardHelper.isFunPicVisible()
        val isKeyboardNotHidden = !KeyboardHelper.isKeyboardHidden()

        // The guide shows only if GuideTipsView.shouldShow allows this icon's id and the keyboard
        // state checks below all pass.
        val shouldDisplay = GuideTipsView.shouldShow(ivFun.id)
        if (shouldDisplay && isServiceReady && !isPreviewVisible && isFunPicNotVisible && isKeyboardNotHidden) {
            // The keyboard is reset and the service container's preview is cleared before the tip
            // is attached.
            resetKeyboardState()
            FTKeyboardService.getInstance()?.keyboardContainer?.mPreView?.clearAll()
            val window = FTKeyboardService.getInstance()?.window
            // The tip is hosted in the input window's decor view rather than in this container.
            val decorView = window?.window?.decorView as ViewGroup
            val guideTipsView = GuideTipsView(context, ivFun,
                    R.drawable.icon_click, DisplayUtils.dpToPx(18), DisplayUtils.dpToPx(40), decorView, false)
            guideTipsView.setTipText(getString2(R.string.guide_share_fun),
                    -DisplayUtils.dpToPx(140), DisplayUtils.dpToPx(90))
            guideTipsView.setAnimator(AnimatorInflater.loadAnimator(FTApplication.application,
                    R.animator.guide_up_down))
            guideTipsView.start()
        }

    }

    /**
     * Tapping the background hides the input window, and tapping the clear icon empties the edit
     * field.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.fl_preview_bg ->  FTKeyboardService.getInstance()?.hideWindow()
            R.id.iv_clear -> mKeyboardEdit?.apply { setText("") }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The background and the clear icon share this container's onClick, which tells them apart
        // by view id.
        findViewById<View>(R.id.fl_preview_bg).setOnClickListener(this)
        findViewById<FTKeyboadView>(R.id.ft_keyboard).showShiftKeyboard()
        toolbarController = findViewById(R.id.include_keyboard_toolbar)
        mClickDismissBg = findViewById(R.id.fl_preview_bg)

        // The status bar and navigation bar heights are used only in the branch for versions
        // before Lollipop.
        val statusBarHeight = ScreenUtils.getStatusBarHeight(context)
        val navBarHeight = DisplayUtils.getNavigationBarHeight(context)
        // The background takes the screen height left above a 242 dp keyboard. For example, if
        // dpToPx(242) gives 726 and the screen height is 1920, the height is 1194.
        val keyboardHeight = DisplayUtils.dpToPx(242)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            findViewById<View>(R.id.fl_preview_bg).layoutParams.height = DisplayUtils.getScreenHeight() - keyboardHeight
        } else {
            // Older versions also subtract the status and navigation bars
            findViewById<View>(R.id.fl_preview_bg).layoutParams.height = DisplayUtils.getScreenHeight() -  keyboardHeight - statusBarHeight - navBarHeight
        }


        rlKeyboardContainer = findViewById(R.id.rl_keyboard_container)
        mPreView = findViewById(R.id.ftTextPreview)
        mRlEdit =  findViewById<RelativeLayout>(R.id.rl_edit)
        mKeyboardEdit = findViewById<EditText>(R.id.et_keyboard_input)
        findViewById<ImageView>(R.id.iv_clear).setOnClickListener(this@IMEContainer)
        clearIcon = findViewById(R.id.iv_clear)

        // This call must come after the field lookups above, because it reads mRlEdit,
        // mClickDismissBg and toolbarController.
        updateKeyboardLayout()

        // The save guide is set up only while its id has not yet been marked as shown.
        if (GuideTipsView.shouldShow(R.id.id_guide_save_fun_pic)) {
            // Global layout fires many times. The listener waits until saveBounds exists and the
            // keyboard is showing inside the app, then removes itself so the tip is added only
            // once.
            findViewById<FTKeyboadView>(R.id.ft_keyboard).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val saveBounds = findViewById<FTKeyboadView>(R.id.ft_keyboard).saveBounds
                if (saveBounds != null && KeyboardHelper.isImeOwnedByApp() && !KeyboardHelper.isKeyboardHidden()) {
                    // This empty ImageView is placed over saveBounds to give the tip an anchor at
                    // the save area. Its id is the same one checked by shouldShow.
                    val guideFunImgView = ImageView(context)
                    guideFunImgView.id = R.id.id_guide_save_fun_pic
                    val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    lp.leftMargin = saveBounds.left
                    lp.topMargin = saveBounds.top
                    lp.width = saveBounds.width()
                    lp.height = saveBounds.height()
                    findViewById<RelativeLayout>(R.id.rl_keyboard_container).addView(guideFunImgView, lp)

                    val guidView = GuideTipsView(context, guideFunImgView, R.drawable.icon_click_down,
                            DisplayUtils.dpToPx(-30), DisplayUtils.dpToPx(-30), findViewById<RelativeLayout>(R.id.rl_keyboard_container))

                    guidView.setTipText(getString2(R.string.guide_save_diy), DisplayUtils.dpToPx(-260), DisplayUtils.dpToPx(-90))
                    // When the user touches to dismiss the tip, a capture share starts through
                    // GuideDismissListener.
                    guidView.setOnDismissListener(GuideDismissListener())
                    guidView.start()

                    findViewById<FTKeyboadView>(R.id.ft_keyboard).viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })
        }



    }

    /**
     * Only stores the flag. The key view is not told, unlike with applyFullScreen.
     */
    fun setFullScreen(fullScreen: Boolean) {
        this.fullScreen = fullScreen
    }

    /**
     * Posted by showToast on a delay. It clears the toast text and sets the view to GONE, which
     * removes it from the layout.
     */
    private class ToastClearer constructor(private val container: IMEContainer) : Runnable {

        override fun run() {
            val keyboardToast = container.findViewById<TextView>(R.id.tv_toast)
            keyboardToast.text = ""
            keyboardToast.visibility = View.GONE
        }
    }

}
