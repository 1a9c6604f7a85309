/*
 * A LinearLayoutManager, built from a BaseActivity, whose child layout passes catch any Exception
 * and pass it to Logger.debug instead of letting it reach the caller.
 */
package com.evrarel.fancytext.ui.adapter

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.evrarel.fancytext.ui.activity.BaseActivity
import com.evrarel.frame.util.Logger

class FancyLinearLayoutManager(context: BaseActivity?, orientation: Int, reverseLayout: Boolean): LinearLayoutManager(context, orientation, reverseLayout) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: Exception) {
            Logger.debug(e)
        }
    }
}
