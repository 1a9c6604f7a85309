/*
 * Sets spacing for a two-column grid. A view with id heard_root_blank gets zero offsets. Every
 * other item gets 4dp above and below, 10dp on its outer edge and 4dp on its inner edge.
 * getItemOffsets reads count and position from the RecyclerView and asks the two helpers for the
 * vertical values.
 */
package com.evrarel.fancytext.keyboard.container.funpic.adapter

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

import com.evrarel.fancytext.R
import com.evrarel.fancytext.util.DisplayUtils

class ItemSpacingDecoration: RecyclerView.ItemDecoration() {

    private fun getRowTopOffset(position: Int): Int {
        return  DisplayUtils.dpToPx(4)
    }

    private fun getRowBottomOffset(position: Int, count: Int): Int {
        // Both branches return 4dp, so every item gets the same bottom offset whatever the count.
        return if (position == (count - 1) || (position == (count - 2) && position % 2 == 0)) {
            DisplayUtils.dpToPx(4)
        } else {
            DisplayUtils.dpToPx(4)
        }
    }

    override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        val count = parent?.adapter?.itemCount?:0
        val position = parent?.getChildAdapterPosition(view)?:0

        val topOffset = getRowTopOffset(position)
        val bottomOffset = getRowBottomOffset(position, count)

        if (view?.id == R.id.heard_root_blank) {
            outRect?.set(0, 0, 0, 0)
        } else {
            // Position 0 gets left 10dp and right 4dp, and position 1 the reverse. The header
            // check runs first, so a blank header is never padded.
            if (position % 2 == 0) {
                outRect?.set(DisplayUtils.dpToPx(10), topOffset, DisplayUtils.dpToPx(4), bottomOffset)
            } else {
                outRect?.set(DisplayUtils.dpToPx(4), topOffset, DisplayUtils.dpToPx(10), bottomOffset)
            }
        }
    }
}
