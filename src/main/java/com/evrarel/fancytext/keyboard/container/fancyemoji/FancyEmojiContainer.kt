/*
 * Builds the keyboard's sticker panel: a ViewPager with one grid page per sticker category, a
 * TabLayout of icon tabs bound to it, and send, back and delete buttons. onFinishInflate creates
 * the two categories, attaches the pager adapter and tab binding, then paints skin images. The
 * tabs must exist from setupWithViewPager before their custom views are set. Taps are forwarded to
 * the keyboard service's container, and selecting a tab repaints every tab's highlight. refresh
 * re-reads all skin drawables, including those of the child grids.
 */
package com.evrarel.fancytext.keyboard.container.fancyemoji

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.keyboard.skin.KeyImageHelper
import com.evrarel.fancytext.util.AppUtils

/**
 * 表情键盘视图
 */
@Suppress("unused", "PrivatePropertyName")
class FancyEmojiContainer : ConstraintLayout, TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * One grid view per category, in the same order as themeEmojiList and tabIconNames, so index i
     * in each list describes page i and tab i.
     */
    private lateinit var mEmojiThemeViews: MutableList<FancyEmojiRecyclerContainer>
    private lateinit var themeEmojiList: MutableList<List<String>>
    private lateinit var tabIconNames: MutableList<String>

    /**
     * Highlight drawn behind the selected tab. It is read from the current skin when the view is
     * created and again in refresh; if it is null, the selected tab simply has no background.
     */
    private var selectBackground: BitmapDrawable? = KeyImageHelper.getDrawable("btn_select_bg")

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Applies skin images to the panel background and to the send, back and delete buttons. It is
     * called from onFinishInflate and again from refresh, so a skin change repaints them.
     */
    private fun initViews() {
        this.background = KeyImageHelper.getDrawable("emoji_bg")

        setupSendButton()

        val backView = this.findViewById<ImageView>(R.id.iv_back)
        backView.let {
            val imageButtonName = "btn_back"
            KeyImageHelper.showImage(imageButtonName, it)
        }

        val deleteView = this.findViewById<ImageView>(R.id.iv_del)
        deleteView.let {
            val deleteName = "btn_del"
            KeyImageHelper.showImage(deleteName,it)
        }
    }

    /**
     * Replaces each tab's content with an inflated icon view, because getPageTitle gives empty
     * titles. It must run after setupWithViewPager: getTabAt returns null for tabs that do not
     * exist yet, and those are skipped.
     */
    private fun setupTabViews() {
        val themeCount = mEmojiThemeViews.size
        (0 until themeCount).forEach loop@{ i ->
            val tabView = LayoutInflater.from(this.context).inflate(R.layout.item_fancy_emoji_tab, null, false)
            val tabIcon = tabIconNames[i]
            val tabImageView = tabView.findViewById<ImageView>(R.id.iv_theme_item)
            KeyImageHelper.showImage(tabIcon, tabImageView)
            findViewById<TabLayout>(R.id.tl_emoji_root).getTabAt(i)?.let {
                it.customView = tabView
                it.customView?.findViewById<LinearLayout>(R.id.ll_tab_root)?.let { tabLayout ->
                    tabLayout.background = if (it.isSelected) { selectBackground } else { null }
                }
            }
        }
    }
    /**
     * Repaints every tab rather than only the newly selected one, so the tab that lost selection
     * has its highlight cleared too. Each icon is also reapplied from the skin, and tabs without a
     * custom icon view are skipped.
     */
    private fun updateTabBackgrounds() {
        val themeCount = mEmojiThemeViews.size
        (0 until themeCount).forEach loop@{ i ->
            val tabImageView = findViewById<TabLayout>(R.id.tl_emoji_root).getTabAt(i)?.customView?.findViewById<ImageView>(R.id.iv_theme_item)
            tabImageView?.let { imgView ->

                this.findViewById<TabLayout>(R.id.tl_emoji_root).getTabAt(i)?.let {
                    it.customView?.findViewById<LinearLayout>(R.id.ll_tab_root)?.let { tabLayout ->
                        tabLayout.background = if (it.isSelected) { selectBackground } else { null }
                    }
                    KeyImageHelper.showImage(tabIconNames[i], imgView)
                }
            }
        }
    }

    /**
     * Reloads skin images for this panel and, through notifyDataSetChanged in each grid, for every
     * bound sticker cell.
     */
    fun refresh() {
        this.initViews()
        mEmojiThemeViews.forEach {
            it.refresh()
        }

        // The new skin's selectBackground is loaded before the tab backgrounds are repainted.
        this.selectBackground = KeyImageHelper.getDrawable("btn_select_bg")
        this.updateTabBackgrounds()
        this.findViewById<TabLayout>(R.id.tl_emoji_root).postInvalidate()
    }

    /**
     * 设置发送按钮
     */
    fun setupSendButton() {
        val appPackageName = FTApplication.application.packageName
        val currPackageName = FTKeyboardService.getInstance()?.currentPackageName
        // When the keyboard is typing into this app itself, the button shows the save image,
        // otherwise the send image. The click action in onClick is the same either way.
        val mSendName = if (appPackageName == currPackageName) { "btn_save" } else { "btn_send" }
        val sendImage = findViewById<ImageView>(R.id.iv_send)
        KeyImageHelper.showImage(mSendName, sendImage)
    }

    // 发送键按钮点击事件
    override fun onClick(v: View?) {
        // Back asks the keyboard container to redraw and reset its state, then logs the event.
        // Delete asks it to refresh its preview. Clicks on any other view are ignored.
        when (v?.id) {
            R.id.iv_send -> AppUtils.shareKeyboardCapture()
            R.id.iv_back -> {
                FTKeyboardService.getInstance()?.keyboardContainer?.postInvalidate()
                FTKeyboardService.getInstance()?.keyboardContainer?.resetKeyboardState()
                // 埋点上报：返回键
                AppUtils.logEvent("键盘_返回")
            }
            R.id.iv_del -> {
                FTKeyboardService.getInstance()!!.keyboardContainer?.refreshPreview()
            }
            else -> {
            }
        }
    }

    // view初始化
    override fun onFinishInflate() {
        super.onFinishInflate()

        // 构建 (默认/素材)表情
        mEmojiThemeViews = ArrayList<FancyEmojiRecyclerContainer>()

        tabIconNames = ArrayList<String>()
        themeEmojiList = ArrayList<List<String>>()

        // 默认表情 & 素材表情
        val fancyEmojiResNames = listOf("sticky_emoji_01", "sticky_emoji_02", "sticky_emoji_03", "sticky_emoji_04", "sticky_emoji_05", "sticky_emoji_06", "sticky_emoji_07",
                "sticky_emoji_08", "sticky_emoji_09", "sticky_emoji_10", "sticky_emoji_11", "sticky_emoji_12", "sticky_emoji_13", "sticky_emoji_14",
                "sticky_emoji_15", "sticky_emoji_16", "sticky_emoji_17", "sticky_emoji_18")

        val decoraResNames = listOf("sticky_decora_01", "sticky_decora_02", "sticky_decora_03","sticky_decora_04", "sticky_decora_05", "sticky_decora_06",
                "sticky_decora_07", "sticky_decora_08","sticky_decora_09", "sticky_decora_10", "sticky_decora_11","sticky_decora_12")

        themeEmojiList.add(fancyEmojiResNames)
        themeEmojiList.add(decoraResNames)

        // tab 切换图
        tabIconNames.add("btn_emoji")
        tabIconNames.add("btn_decora")

        // 每个分类一个表情列表，高度取自 ViewPager
        themeEmojiList.indices.forEach {
            val emojiResNames = themeEmojiList[it]
            val recyclerHeight = this.findViewById<ViewPager>(R.id.view_pager).layoutParams.height
            val emojiRecyclerViews = FancyEmojiRecyclerContainer(this.context, emojiResNames, recyclerHeight, it == 0)
            mEmojiThemeViews.add(emojiRecyclerViews)
        }

        findViewById<ImageView>(R.id.iv_send).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_del).setOnClickListener(this)

        // The pager shows the pre-built grids. Registering this listener is what makes
        // onPageSelected log category switches.
        findViewById<ViewPager>(R.id.view_pager)?.adapter = EmojiPagerAdapter(mEmojiThemeViews)
        findViewById<ViewPager>(R.id.view_pager)?.addOnPageChangeListener(this)

        // Binding creates one tab per adapter page with blank titles. The selection listener is
        // added afterwards, and setupTabViews runs last because it needs these tabs to exist.
        findViewById<TabLayout>(R.id.tl_emoji_root).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager))
        findViewById<TabLayout>(R.id.tl_emoji_root).addOnTabSelectedListener(this)
        initViews()
        setupTabViews()
    }

    /**
     * Serves a fixed list of already-built views. No page is created anew: instantiateItem
     * attaches the stored view and destroyItem detaches it, so the same view object returns each
     * time its page comes back.
     */
    class EmojiPagerAdapter(private val fancyEmojiPagers: List<View>) : PagerAdapter() {

        // 返回ViewPager中的页面数量
        override fun getCount(): Int {
            return fancyEmojiPagers.size
        }

        // 实例化页面
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = fancyEmojiPagers[position]
            container.addView(view)
            return view
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the page view itself, so an identity comparison is enough.
            return view === obj
        }

        // 删除页面
        override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
            container.removeView(view as View)
        }

        /**
         * Empty titles leave the tab labels blank; the tabs show only the icons set in
         * setupTabViews.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return ""
        }
    }

    // 切换页面返回监听
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        // Categories are reported 1-based: swiping to the second category (position 1) logs "2".
        AppUtils.logEvent("键盘_贴纸分类", "表情分类ID", "${position + 1}")
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // Selection changes are handled by repainting all tabs, which is why the unselected and
        // reselected callbacks do nothing.
        this.updateTabBackgrounds()
    }
}
