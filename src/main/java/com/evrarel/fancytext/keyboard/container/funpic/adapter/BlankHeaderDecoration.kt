/*
 * Spaces a two-column grid that may hold a blank header view. A view whose id is heard_root_blank
 * gets no offsets at all. Every other item gets 4dp above and below, 10dp on one side and 4dp on
 * the other.
 */
package com.evrarel.fancytext.keyboard.container.funpic.adapter

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

import com.evrarel.fancytext.R
import com.evrarel.fancytext.util.DisplayUtils

class BlankHeaderDecoration: RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        val position = parent?.getChildAdapterPosition(view)?:0

        val topOffset = DisplayUtils.dpToPx(4)
        val bottomOffset = DisplayUtils.dpToPx(4)
        if (view?.id == R.id.heard_root_blank) {
            outRect?.set(0, 0, 0, 0)
        } else {
            var left = DisplayUtils.dpToPx(4)
            var right = DisplayUtils.dpToPx(10)
            // Parity comes from the adapter position: position 1 gets left 10dp and right 4dp, and
            // position 2 gets left 4dp and right 10dp.
            if (position % 2 == 1) {
                left = DisplayUtils.dpToPx(10)
                right = DisplayUtils.dpToPx(4)
            }
            outRect?.set(left, topOffset, right, bottomOffset)
        }
    }
}
