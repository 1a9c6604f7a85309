/*
 * A favorites screen that lists saved items from the local database in a two-column grid and shows
 * an empty layout when there are none. onCreateView lets the base class build the titled root,
 * then puts a content view and an empty view into customContentView, which is cast to BlankLayout.
 * onViewCreated then configures the recycler and fills it once from the database. Pull-to-refresh
 * and load-more are turned off, so the list only changes when the view is created again.
 */
package com.evrarel.fancytext.ui.fragment

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evrarel.fancytext.R
import com.evrarel.fancytext.db.FancyDBUtil
import com.evrarel.fancytext.base.BaseTitleFragment
import com.evrarel.fancytext.keyboard.container.funpic.adapter.BlankHeaderDecoration
import com.evrarel.fancytext.ui.adapter.FancyGridLayoutManager
import com.evrarel.fancytext.ui.adapter.FunAdapter
import com.evrarel.fancytext.ui.view.BlankLayout
import kotlinx.android.synthetic.main.fragment_theme.*

class FavoriteFragment : BaseTitleFragment() {
    // Assigned only in setupViews, after hostActivity is found non-null; loadFavorites relies on
    // it already being set.
    private lateinit var adapter: FunAdapter

    override val layoutId: Int = R.layout.blank_layout


    private fun setupViews() {
        // Refresh and paging are disabled because the whole favorites list is loaded in a single
        // query.
        swipe_refresh.isEnabled = false
        xRecyclerView.setLoadingMoreEnabled(false)
        xRecyclerView.setPullRefreshEnabled(false)

        val spanCount = 2
        val reverseLayout = false
        val activity = hostActivity ?: return
        // Two columns, not reversed.
        xRecyclerView.layoutManager = FancyGridLayoutManager(context, spanCount, RecyclerView.VERTICAL, reverseLayout)
        adapter = FunAdapter(activity)
        xRecyclerView.adapter = adapter
        xRecyclerView.addItemDecoration(
            BlankHeaderDecoration()
        )
    }

    private fun loadFavorites() {
        val items = FancyDBUtil.funPicDao.queryFavorites()
        // The empty view is toggled before binding, and an empty list is still handed to the
        // adapter.
        if (items.isEmpty()) {
            (customContentView as BlankLayout).showEmpty()
        } else {
            (customContentView as BlankLayout).hideEmpty()
        }
        // Reverses the list in place, so a query result [a, b, c] is shown as c, b, a.
        items.reverse()
        adapter.setItems(items)
    }

    override val titleText: String
        get() = getString(R.string.favorite)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        // Inflated with container only for layout params and not attached; BlankLayout takes
        // ownership of it as the content.
        val contentView = inflater.inflate(R.layout.fragment_theme, container, false)
        val emptyView = inflater.inflate(R.layout.empty_fav, container, false)
        (customContentView as BlankLayout).setContentView(contentView)
        (customContentView as BlankLayout).addEmptyLayout(emptyView)
        (customContentView as BlankLayout).showContent()
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before loadFavorites so the adapter exists when items are set.
        setupViews()
        loadFavorites()
    }
}
