/*
 * Feeds a fixed list of fragments to a pager in list order and names the tabs by their position.
 */
package com.evrarel.fancytext.ui.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.evrarel.fancytext.R
import com.evrarel.fancytext.util.getString2

class MainPagerAdapter(fm: FragmentManager?, private val fragments : List<Fragment>) : FragmentPagerAdapter(fm) {

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Titles depend only on position, not on the fragment: 0 is theme, 1 is fun, and 2 or any
        // higher index falls back to diy.
        return when(position) {
            0 -> getString2(R.string.theme)
            1 -> getString2(R.string.`fun`)
            else -> getString2(R.string.diy)
        }
    }

}
