package com.evrarel.fancytext.ui.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.evrarel.fancytext.R
import com.evrarel.fancytext.util.UiUtils

/**
 * Titles assume pages in the order theme, fun, diy.
 */
class MainPagerAdapter(fm: FragmentManager?, private val fragments : List<Fragment>) : FragmentPagerAdapter(fm) {

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Every position from 2 upward gets the diy title, so a fourth fragment would repeat it.
        val title: CharSequence? = when(position) {
            0 -> UiUtils.getString2(R.string.theme)
            1 -> UiUtils.getString2(R.string.`fun`)
            else -> UiUtils.getString2(R.string.diy)
        }

        return title
    }

}
