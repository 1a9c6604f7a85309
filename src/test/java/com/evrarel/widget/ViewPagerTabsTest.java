/*
 * Checks that ViewPagerTabs builds one tab per page from the adapter's titles and that tapping a
 * tab selects its page. Tabs are built once by setViewPager, so a page added later gets no tab.
 * Selecting that page still clears the selection of the old tab.
 */
package com.evrarel.widget;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerTabsTest {

    @Test
    public void oneTabPerPageAndATapSelectsItsPage() {
        Application app = RuntimeEnvironment.getApplication();
        ViewPager pager = new ViewPager(app);
        // The count is held in an array so the anonymous adapter can read a value the test changes
        // later.
        int[] pages = {3};
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pages[0];
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "page " + position;
            }
        };
        pager.setAdapter(adapter);
        ViewPagerTabs tabs = new ViewPagerTabs(app);
        tabs.setViewPager(pager);
        // Registering the tabs as a page-change listener is what keeps the tab selection in step
        // with the pager.
        pager.addOnPageChangeListener(tabs);

        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertEquals(3, strip.getChildCount());
        // The title "page 2" is shown as "PAGE 2", so the tabs upper-case page titles.
        assertEquals("PAGE 2", ((TextView) strip.getChildAt(2)).getText().toString());

        strip.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(strip.getChildAt(2).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());

        // a page added after the tabs were built has no tab
        pages[0] = 4;
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(3);
        assertEquals(3, pager.getCurrentItem());
        // Page 3 has no tab, yet the move away from page 2 still clears the earlier tab's selected
        // state.
        assertFalse(strip.getChildAt(2).isSelected());
    }
}
