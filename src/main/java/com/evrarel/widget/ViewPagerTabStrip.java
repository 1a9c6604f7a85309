/*
 * Horizontal row of tab views that paints a sliding indicator bar along its bottom edge. The
 * owning tab bar feeds it the current page and scroll fraction through setScrollPosition, which
 * stores them and triggers onDraw. onDraw then blends the selected child's edges toward its
 * neighbour's.
 */
package com.evrarel.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evrarel.frame.util.PathUtils;
import com.evrarel.res.R;

public class ViewPagerTabStrip extends LinearLayout {

    private int indicatorHeight;

    private final Paint paint;

    private int position;
    private float positionOffset;

    public ViewPagerTabStrip(Context context) {
        this(context, null);
    }

    public ViewPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();
        // Indicator thickness in pixels, from a shared dimension resource.
        indicatorHeight = res.getDimensionPixelSize(R.dimen.PaddingSizeTwo);

        int indicatorColor = ResourcesCompat.getColor(res, android.R.color.white, null);
        int bgColor = ResourcesCompat.getColor(res, R.color.accent_material_light, null);

        paint = new Paint();
        paint.setColor(indicatorColor);
        setBackgroundColor(bgColor);

        // LinearLayout normally skips onDraw; without this the indicator would never be painted.
        setWillNotDraw(false);
    }
    
    private boolean isRtl() {
        return PathUtils.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
            getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    void setScrollPosition(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        this.positionOffset = positionOffset;

        // Request a redraw of the indicators
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int childCount = getChildCount();
        if (childCount > 0) {
        	// position must be a valid child index; the caller bounds-checks it before
        	// setScrollPosition.
        	View selectedTitle = getChildAt(position);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();

            boolean isRtl = isRtl();
            // In right-to-left layout the next tab sits at the lower index, so the neighbour
            // exists only when position > 0.
            final boolean hasNextTab = isRtl ? position > 0 : position < childCount - 1;

            if (positionOffset > 0f && hasNextTab) {
                View nextTitle = getChildAt(position + (isRtl ? -1 : 1));
                int nextLeft = nextTitle.getLeft();
                int nextRight = nextTitle.getRight();

                // Linear blend: with offset 0.25, left 0 and next left 200, this gives 0.25*200 +
                // 0.75*0 = 50.
                left = (int) (positionOffset * nextLeft + (1f - positionOffset) * left);
                right = (int) (positionOffset * nextRight + (1f - positionOffset) * right);
            }

            int height = getHeight();
            // The bar spans the last indicatorHeight pixels of this view's height.
            canvas.drawRect(left,  height - indicatorHeight, right, height, paint);
        }
    }
}
