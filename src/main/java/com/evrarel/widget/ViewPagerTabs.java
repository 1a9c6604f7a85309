/*
 * Scrollable tab bar for a ViewPager: setViewPager builds one TextView per adapter page into an
 * inner ViewPagerTabStrip, and the pager's page-change callbacks keep it in step. onPageScrolled
 * hands the scroll fraction to the strip so the indicator slides. onPageSelected moves the
 * selected state and scrolls the chosen tab toward the centre. Page positions are mapped to child
 * indexes with toDisplayIndex, which mirrors them in right-to-left layouts. setViewPager has to
 * run before any tab is clicked or long-pressed, since those handlers read viewPager.
 */
package com.evrarel.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrarel.frame.util.PathUtils;
import com.evrarel.res.R;

public class ViewPagerTabs extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /**
     * Order matters: the TypedArray reads below use indexes 0 to 3 in this order.
     */
    private static final int[] TEXT_ATTRS = {
        android.R.attr.textSize,
        android.R.attr.textStyle,
        android.R.attr.textColor,
        android.R.attr.textAllCaps};

    private ViewPagerTabStrip tabStrip;

    /**
     * Child index of the tab currently marked selected, or -1 before any tab exists.
     */
    int selectedPosition = -1;
    int tabPadding;

    final int textSize;
    final int textStyle;
    final ColorStateList textColor;
    final boolean allCaps;

    ViewPager viewPager;

    public ViewPagerTabs(Context context) {
    	this(context, null);
    }

    public ViewPagerTabs(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    public ViewPagerTabs(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	
        setFillViewport(true);
        float density = getResources().getDisplayMetrics().density;
        // 10 dp in pixels; for example, density 2.0 gives 20 px of left and right padding per tab.
        tabPadding = (int) (10 * density);

        TypedArray ta = context.obtainStyledAttributes(attrs, TEXT_ATTRS);
        textSize = ta.getDimensionPixelSize(0, 0);
        textStyle = ta.getInt(1, 0);
        textColor = ta.getColorStateList(2);
        allCaps = ta.getBoolean(3, false);
        
        tabStrip = new ViewPagerTabStrip(context);
        // Shares this view's own background with the strip; the older setter is used below API 16.
        if (PathUtils.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
	        tabStrip.setBackground(getBackground());
        } else {
            tabStrip.setBackgroundDrawable(getBackground());
        }
        addView(tabStrip, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        
        ta.recycle();
        
        // Rectangular outline over the full bounds, used for elevation shadows on API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setRect(0, 0, view.getWidth(), view.getHeight());
                }
            });
        }
    }

	private int toDisplayIndex(int position) {
        // With 5 tabs in right-to-left layout, position 1 maps to child 5 - 1 - 1 = 3; otherwise
        // the index is unchanged.
        return (PathUtils.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                ? tabStrip.getChildCount() - 1 - position
                : position;
    }

    private void populateTabs(PagerAdapter adapter) {
    	// Clears old tabs first, so calling setViewPager again rebuilds rather than appends.
    	tabStrip.removeAllViews();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            addTab(title, i);
        }
    }

    private void addTab(CharSequence title, final int position) {
        TextView tabView = new TextView(getContext());
        // The title must be non-null here, since toString() is called on it.
        tabView.setText(title.toString().toUpperCase());
        tabView.setBackgroundResource(R.drawable.view_pager_tab_background);
        tabView.setGravity(Gravity.CENTER);
        tabView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                viewPager.setCurrentItem(toDisplayIndex(position));
			}
		});
        tabView.setOnLongClickListener(new TabLongClickListener(position));
        
        if (textStyle > 0) {
            tabView.setTypeface(tabView.getTypeface(), textStyle);
        }
        if (textSize > 0) {
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (textColor != null) {
            tabView.setTextColor(textColor);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            tabView.setAllCaps(allCaps);
        }
        tabView.setPadding(tabPadding, 0, tabPadding, 0);
        // Weight 1 lets tabs share extra width when the strip, filled to the viewport, is wider
        // than their content.
        tabStrip.addView(tabView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));

        if (position == 0) {
        	selectedPosition = 0;
            tabView.setSelected(true);
        }
    }

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		int indexDisplay = toDisplayIndex(position);
		
		int tabCount = tabStrip.getChildCount();
        // Drops callbacks for positions with no tab, such as pages added after the tabs were
        // built.
        if (tabCount == 0 || indexDisplay < 0 || indexDisplay >= tabCount) {
            return;
        }
        
        tabStrip.setScrollPosition(indexDisplay, positionOffset, positionOffsetPixels);
	}
	
    @Override
    public void onPageSelected(int position) {
        int indexDisplay = toDisplayIndex(position);

        if (selectedPosition >= 0)
            tabStrip.getChildAt(selectedPosition).setSelected(false);

        View newSelected = tabStrip.getChildAt(indexDisplay);
        // A page added after the tabs were built has no tab to select.
        if (newSelected == null) return;
        newSelected.setSelected(true);

        // Example: tab left 300, tab width 100 and bar width 500 give 300 - (500 - 100) / 2 = 100,
        // placing the tab mid-bar. HorizontalScrollView clamps values outside its range.
        int scrollXToCenter = newSelected.getLeft() - (getWidth() - newSelected.getWidth()) / 2;
        smoothScrollTo(scrollXToCenter, 0);
        selectedPosition = indexDisplay;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        populateTabs(this.viewPager.getAdapter());
    }
    
    private class TabLongClickListener implements OnLongClickListener {
        final int position;

        public TabLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
        	int[] screenPos  = new int[2];
        	// Measures the whole tab bar, not the pressed tab, since these calls resolve to the
        	// enclosing ViewPagerTabs.
        	getLocationOnScreen(screenPos);

        	Context context = getContext();
        	int width = getWidth();
        	int height = getHeight();
        	int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            CharSequence cheatSheet = viewPager.getAdapter().getPageTitle(position);
            Toast toast = Toast.makeText(context, cheatSheet, Toast.LENGTH_SHORT);
            // Offsets are relative to the top-centre gravity: x moves the toast's centre to the
            // bar's centre, and y drops it just below the bar's bottom edge.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                screenPos[0] + width / 2 - screenWidth / 2, screenPos[1] + height);
            toast.show();
            return true;
        }
    }
}
