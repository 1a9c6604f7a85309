/*
 * Gives each cell of a two-column picture grid its spacing, with even positions in the left
 * column: 6dp left and right on every item, 6dp above the first row and below the last, and 2dp
 * between rows. getItemOffsets reads the item count and adapter position from the RecyclerView and
 * passes them to the two row helpers.
 */
package com.evrarel.fancytext.keyboard.container.funpic

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

import com.evrarel.fancytext.util.DisplayUtils

class FunPicGridDecoration: RecyclerView.ItemDecoration() {

    // The first two items (top row) get a larger top margin
    private fun getRowTopOffset(position: Int): Int {
        return if (position == 0 || position == 1) {
            DisplayUtils.dpToPx(6)
        } else {
            DisplayUtils.dpToPx(2)
        }
    }

    // Items of the last row get a larger bottom margin
    private fun getRowBottomOffset(position: Int, count: Int): Int {
        // With count 6, positions 4 (count-2, even) and 5 get 6dp. With count 5, only position 4
        // does, because position 3 is odd and sits in the row above.
        return if (position == (count - 1) || (position == (count - 2) && position % 2 == 0)) {
            DisplayUtils.dpToPx(6)
        } else {
            DisplayUtils.dpToPx(2)
        }
    }

    override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        val count = parent?.adapter?.itemCount?:0
        val position = parent?.getChildAdapterPosition(view)?:0

        val topOffset = getRowTopOffset(position)
        val bottomOffset = getRowBottomOffset(position, count)

        outRect?.set(DisplayUtils.dpToPx(6), topOffset, DisplayUtils.dpToPx(6), bottomOffset)
    }
}
