package com.evrarel.fancytext.ui.activity

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.evrarel.fancytext.R
import com.evrarel.fancytext.base.AgentActivity
import com.evrarel.fancytext.event.ThemeChangeEvent
import com.evrarel.fancytext.event.ThemeClickEvent
import com.evrarel.fancytext.keyboard.helper.KeyboardHelper
import com.evrarel.fancytext.ui.adapter.MainPagerAdapter
import com.evrarel.fancytext.ui.fragment2.DiyListFragment
import com.evrarel.fancytext.ui.fragment2.FunFragment
import com.evrarel.fancytext.ui.fragment2.ThemeFragment
import com.evrarel.fancytext.ui.view.menu.HomeMenuPopup
import com.evrarel.fancytext.util.InputMethodUtils
import com.evrarel.widget.ViewPagerTabs
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The launcher screen: Theme, Fun and DIY tabs, the side menu, the favourites entry and a text
 * field for trying the keyboard. Also started with NEW_TASK from the keyboard.
 */
class HomeActivity : BaseActivity(), View.OnClickListener, ViewPager.OnPageChangeListener {

    private lateinit var viewPager: ViewPager
    private lateinit var editText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        viewPager = findViewById<ViewPager>(R.id.vp_home)!!
        editText = findViewById<EditText>(R.id.et_home)!!
        // Titles in MainPagerAdapter assume this order.
        val fragments: List<Fragment> = listOf(ThemeFragment(), FunFragment(), DiyListFragment())
        viewPager.adapter = MainPagerAdapter(supportFragmentManager, fragments)
        viewPager.offscreenPageLimit = fragments.size - 1
        val tabs = findViewById<ViewPagerTabs>(R.id.tabs_home)!!
        tabs.setViewPager(viewPager)
        viewPager.addOnPageChangeListener(tabs)
        viewPager.addOnPageChangeListener(this)

        findViewById<View>(R.id.iv_menu)!!.setOnClickListener(this)
        findViewById<View>(R.id.iv_favorite)!!.setOnClickListener(this)

        EventBus.getDefault().register(this)

        // Does nothing once the skin folder holds a theme, so only the first start unpacks Classic.
        KeyboardHelper.installDefaultTheme(true, this)

        // The setup screen opens over this one until this keyboard is the default.
        if (!InputMethodUtils.isDefaultInputMethod) {
            AgentActivity.launch(this, 65)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Called on a worker thread once the default theme is unpacked.
     */
    fun onThemeInstalled() {
        runOnUiThread {
            EventBus.getDefault().post(ThemeChangeEvent("Classic"))
        }
    }

    /**
     * Brings the keyboard back up on the text field, so it shows with the new skin.
     */
    fun refreshHome() {
        editText.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, 0)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyThemeClickEvent(event: ThemeClickEvent) {
        viewPager.currentItem = 0
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_menu -> HomeMenuPopup(this).showAsDropDown(v)
            R.id.iv_favorite -> AgentActivity.launch(this, 85)
        }
    }

    override fun onPageSelected(position: Int) {
        if (position == 2) {
            // Found through the fragment manager, which also holds the pages restored after a
            // recreation.
            supportFragmentManager.fragments.filterIsInstance<DiyListFragment>().forEach { it.reloadIfEmpty() }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
