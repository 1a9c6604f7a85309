/*
 * Base for the fun-picture pages: a BlankLayout that switches between a subclass-made empty view
 * and a content view holding a swipe refresh layout around a two-column XRecyclerView.
 * Construction wires the refresh and load-more listeners and asks the subclass for its adapter. It
 * then runs the onInitContainer hook and renders getData. A refresh reloads the same way, and
 * EventBus registration follows window attachment.
 */
package com.evrarel.fancytext.keyboard.container.funpic

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import com.evrarel.fancytext.R
import com.evrarel.fancytext.base.BaseListAdapter
import com.evrarel.fancytext.ui.adapter.FancyGridLayoutManager
import com.evrarel.fancytext.ui.view.BlankLayout
import com.evrarel.frame.util.Logger
import com.jcodecraeer.xrecyclerview.XRecyclerView
import org.greenrobot.eventbus.EventBus

abstract class KbFunBaseContainer<VH : RecyclerView.ViewHolder, DATA>(context: Context) : BlankLayout(context), SwipeRefreshLayout.OnRefreshListener, XRecyclerView.LoadingListener {

    private var viewCache: HashMap<Int, View?>? = null
    val xRecyclerView: XRecyclerView
    var mFunPicBaseAdapter: BaseListAdapter<VH, DATA>? = null
    var mRefreshLayout: SwipeRefreshLayout? = null
    val mBlankLayout: BlankLayout? = null

    /**
     * The subclass hooks run inside this superclass init, before any subclass property
     * initializers. A subclass property with an initializer is therefore reset after the hooks
     * run, so hooks can rely only on lateinit fields they assign themselves.
     */
    init {
        Logger.info("KbFunBaseContainer ==== init")
        val inflater = LayoutInflater.from(context)
        val emptyView = createEmptyView(inflater)
        val contentView = inflater.inflate(R.layout.fragment_fun, this, false)
        contentView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener(this)
        mRefreshLayout = contentView.findViewById(R.id.swipe_refresh)

        val gridLayoutManager = FancyGridLayoutManager(context, 2, LinearLayoutManager.VERTICAL, false)
        xRecyclerView = contentView.findViewById<XRecyclerView>(R.id.xRecyclerView)
        xRecyclerView.apply {
            // Pull-to-refresh is handled by the outer SwipeRefreshLayout, not by the list.
            setPullRefreshEnabled(false)
            setLayoutManager(gridLayoutManager)
            setLoadingListener(this@KbFunBaseContainer)
        }

        mFunPicBaseAdapter = getAdapter()
        xRecyclerView.adapter = mFunPicBaseAdapter

        addEmptyLayout(emptyView)
        setContentView(contentView)

        onInitContainer()
        renderData(getData())
    }

    abstract fun createEmptyView(inflater: LayoutInflater): View?

    open fun onInitContainer() {}

    /**
     * The default rendering only toggles the empty view, then clears the refresh indicator so a
     * swipe refresh ends after reloading.
     */
    open fun renderData(datas: ArrayList<DATA>) {
        mFunPicBaseAdapter?.setItems(datas)
        if (datas.isEmpty()) {
            showEmpty()
        } else {
            hideEmpty()
        }
        mRefreshLayout?.isRefreshing = false
    }

    override fun onLoadMore() {

    }

    abstract fun getAdapter(): BaseListAdapter<VH, DATA>?

    abstract fun getData(): ArrayList<DATA>

    /**
     * Reloads through the subclass's getData and renders the result, which also ends the refresh
     * indicator in the default renderData.
     */
    override fun onRefresh() {
        renderData(getData())
    }

    override fun findCachedView(layoutId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        return viewCache!![layoutId] ?: findViewById<View>(layoutId).also { viewCache!![layoutId] = it }
    }

    // The pages subscribe in onInitContainer; a page off its window gets no events and is not held.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // EventBus rejects registering the same subscriber twice, so this check skips pages that
        // already registered in onInitContainer.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregistering on detach means a page off screen stops receiving events until it is
        // attached again.
        EventBus.getDefault().unregister(this)
    }
}
