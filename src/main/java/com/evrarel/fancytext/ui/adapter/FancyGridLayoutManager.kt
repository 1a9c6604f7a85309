/*
 * A GridLayoutManager that stops exceptions from prefetch or child layout from reaching its
 * caller. It also declines every request to bring a child rectangle on screen and turns off
 * predictive item animations. Layout errors go to Logger.debug, while prefetch errors are dropped.
 */
package com.evrarel.fancytext.ui.adapter

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.evrarel.frame.util.Logger

class FancyGridLayoutManager(context: Context?, spanCount: Int, orientation: Int, reverseLayout: Boolean): GridLayoutManager(context, spanCount, orientation, reverseLayout) {
    override fun collectAdjacentPrefetchPositions(dx: Int, dy: Int, state: RecyclerView.State?, layoutPrefetchRegistry: RecyclerView.LayoutManager.LayoutPrefetchRegistry?) {
        try {
            super.collectAdjacentPrefetchPositions(dx, dy, state, layoutPrefetchRegistry)
        }catch (e: Exception) {
            // Prefetch failures are ignored
        }

    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: Exception) {
            // Only the exception is logged, and this layout pass ends wherever the superclass
            // stopped.
            Logger.debug(e)
        }
    }

    /**
     * Both overloads return false without calling super, so this manager never scrolls to show a
     * child that asks for it.
     */
    override fun requestChildRectangleOnScreen(parent: RecyclerView?, child: View?, rect: Rect?, immediate: Boolean): Boolean {
        return false
    }

    override fun requestChildRectangleOnScreen(parent: RecyclerView?, child: View?, rect: Rect?, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
        return false
    }

    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }

}
