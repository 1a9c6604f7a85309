/*
 * Hosts the fun-picture keyboard panel: a ViewPager of four page views built by the nested
 * adapter, a tab strip whose icons follow the selected tab, and delete, back and send buttons.
 * onFinishInflate fills the icon name lists and wires the pager and buttons. setupTabLayout must
 * come after it, to attach an outside TabLayout and give each tab a custom icon view. Tab
 * selection and refreshPage redraw the icons through updateTabIcons, while page changes only log
 * events.
 */
package com.evrarel.fancytext.keyboard.container.funpic

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.evrarel.fancytext.R
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.keyboard.skin.KeyImageHelper
import com.evrarel.fancytext.util.AppUtils

class FunPicContainer : ConstraintLayout, TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Created in every constructor, so it exists before onFinishInflate hands it to the pager.
     */
    private lateinit var pagerAdapter: FunPicPagerAdapter
    private var tabLayout: TabLayout? = null
    /**
     * Lazily created map from a view id to the view found for it; see getCachedView.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Unselected and selected icon names, indexed by pager position. Both are lateinit and filled
     * in onFinishInflate, so reading them earlier throws.
     */
    private lateinit var tabIconNames: MutableList<String>
    private lateinit var tabSelectedIconNames: MutableList<String>

    constructor(context: Context?) : super(context) {
        pagerAdapter = FunPicPagerAdapter(getContext())
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        pagerAdapter  = FunPicPagerAdapter(getContext())
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        pagerAdapter = FunPicPagerAdapter(getContext())
    }

    /**
     * Walks every adapter position and repaints that tab's icon from the selected or unselected
     * list by the same index, so both lists need at least pagerAdapter.count entries. Tabs without
     * a custom view holding iv_theme_item are skipped. tabLayout is dereferenced with !!, so
     * setupTabLayout must have set it first.
     */
    private fun updateTabIcons() {
        val count = pagerAdapter.count
        for (i in 0 until count) {
            val imageView = tabLayout!!.getTabAt(i)?.customView?.findViewById<ImageView>(R.id.iv_theme_item)?: continue
            tabLayout!!.getTabAt(i)?.also {
                val selectedData = if (it.isSelected) tabSelectedIconNames else tabIconNames
                KeyImageHelper.showImage(selectedData[i], imageView)
            }
        }
    }

    fun getCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A cached null counts as a miss, so an id that was not found is looked up again on the
        // next call. A found view is kept, and later calls skip findViewById.
        return viewCache!![resId] ?: findViewById<View>(resId).also {viewCache!![resId] = it}
    }

    /**
     * Reapplies the skinned background, jumps back to position 2 (the fun page) and repaints the
     * tab icons.
     */
    fun refreshPage() {
        background = KeyImageHelper.getDrawable("keyboard_bg")
        val viewPager = getCachedView(R.id.funpic_viewPager) as ViewPager
        viewPager.currentItem = 2
        updateTabIcons()
    }

    /**
     * Dispatches by view id. Every keyboard call goes through safe calls, so nothing happens when
     * the service instance or its container is null.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_del -> FTKeyboardService.getInstance()?.keyboardContainer?.refreshPreview()
            R.id.iv_back -> {
                FTKeyboardService.getInstance()?.keyboardContainer?.postInvalidate()
                FTKeyboardService.getInstance()?.keyboardContainer?.resetKeyboardState()
                AppUtils.logEvent("键盘_返回")
            }
            R.id.iv_send -> AppUtils.shareKeyboardCapture()
            else-> {}
        }
    }
    override fun onFinishInflate() {
        super.onFinishInflate()

        // Entries follow adapter order (recent, fav, fun, diy), matching positions 0 to 3.
        tabIconNames = mutableListOf()
        tabSelectedIconNames = mutableListOf()

        tabIconNames.add("btn_recent")
        tabIconNames.add("btn_fav")
        tabIconNames.add("btn_fun")
        tabIconNames.add("btn_diy")

        tabSelectedIconNames.add("btn_recent_select")
        tabSelectedIconNames.add("btn_fav_select")
        tabSelectedIconNames.add("btn_fun_select")
        tabSelectedIconNames.add("btn_diy_select")

        val viewPager = getCachedView(R.id.funpic_viewPager) as ViewPager
        // The pager gets its adapter before currentItem is set, since selecting an item depends on
        // the adapter's page count.
        viewPager.adapter = pagerAdapter
        // All four pages are built at once, so the recent page is subscribed before the first
        // picture is sent from the default page.
        viewPager.offscreenPageLimit = 3
        (getCachedView(R.id.funpic_viewPager) as ViewPager).currentItem = 2

        (getCachedView(R.id.funpic_viewPager) as ViewPager).addOnPageChangeListener(this)
        // Safe calls leave a button unwired if the layout lacks it.
        findViewById<ImageView>(R.id.iv_del)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_send)?.setOnClickListener(this)
        background = KeyImageHelper.getDrawable("keyboard_bg")
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Logs one analytics event per page; every position above 2 falls into the last branch.
     */
    override fun onPageSelected(position: Int) {
        when (position) {
            0 -> AppUtils.logEvent("享图_最近使用")
            1 -> AppUtils.logEvent("享图_收藏夹")
            2 -> AppUtils.logEvent("享图_趣图")
            else -> AppUtils.logEvent("享图_DIY")
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    /**
     * Repaints all tab icons, so the newly selected tab takes its selected image and the others
     * revert.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        updateTabIcons()
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    /**
     * Stores the strip, then repaints any existing custom views before setupWithViewPager builds
     * one tab per adapter page with an empty title. Each tab then gets a freshly inflated custom
     * view whose icon is chosen by its selected state. The !! on getTabAt assumes the strip holds
     * a tab for every page. Passing null only clears the stored strip.
     */
    fun setupTabLayout(tabLayout: TabLayout?) {
        this.tabLayout = tabLayout
        if (tabLayout != null) {
            tabLayout.addOnTabSelectedListener(this)
            updateTabIcons()
            tabLayout.setupWithViewPager(getCachedView(R.id.funpic_viewPager) as ViewPager)
            val count = pagerAdapter.count
            for (i in 0 until count) {
                val tabView = LayoutInflater.from(context).inflate(R.layout.item_keyboard_funpic_tab, null, false)
                val tab = tabLayout.getTabAt(i)!!
                val selectedData = if (tab.isSelected) tabSelectedIconNames else tabIconNames
                val res = selectedData[i]
                val imageView = tabView.findViewById<ImageView>(R.id.iv_theme_item)
                KeyImageHelper.showImage(res, imageView)
                tabLayout.getTabAt(i)?.customView = tabView
            }
        }
    }

    /**
     * Keeps each page view in pageViews once it is first built, so a page the pager destroys and
     * later recreates is the same view, with its state intact.
     */
    class FunPicPagerAdapter(private val mContext: Context) : PagerAdapter() {
        private val pageCount: Int = 4
        private val pageViews: MutableMap<Int, View?> = mutableMapOf()

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Identity works because instantiateItem returns the page view itself as the key.
            return view === `object`
        }

        override fun getCount(): Int {
            return pageCount
        }

        override fun getPageTitle(position: Int): CharSequence {
            return ""
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Only positions 0 to 3 map to a page class, matching a pageCount of 4.
            if (pageViews[position] == null) {
                when (position) {
                    0 -> pageViews[0] = FunRecentRecyclerContainer(mContext)
                    1 -> pageViews[1] = FunFavRecyclerContainer(mContext)
                    2 -> pageViews[2] = FunAllRecyclerContainer(mContext)
                    3 -> pageViews[3] = FunDiyRecyclerContainer(mContext)
                }
            }
            container.addView(pageViews[position])
            return pageViews[position]!!
        }

        override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
            // Removes the view from the pager but leaves it in pageViews for reuse.
            container.removeView(view as View)
        }
    }

}
