/*
 * Shows a keyboard panel of fun pictures: a header grid of hot entries above a paged grid, both
 * read from a local database that network fetches keep filled. A load first shows cached hot
 * entries, then fetches hot entries and reads the current page from the database, falling back to
 * the network when a page has fewer than pageSize rows. Background tasks write to the database and
 * post UI changes through the application's main handler. The flags isRecommendLoading and
 * isPageLoading, together with pageIndex, are the state that refresh, load-more and the fetches
 * share. EventBus events keep favourite and new flags in step with the shown items.
 */
package com.evrarel.fancytext.keyboard.container.funpic

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evrarel.fancytext.bean.FunPicData
import com.google.gson.Gson
import java.util.ArrayList

/**
 * 全部趣图
 */
class FunAllRecyclerContainer(context: Context): com.evrarel.fancytext.keyboard.container.funpic.KbFunBaseContainer<com.evrarel.fancytext.ui.funpic.FunPicViewHolder, com.evrarel.fancytext.bean.FunPicData>(context), View.OnClickListener{
    /**
     * Displays the main list, while recommendAdapter fills the header grid; both are created in
     * onInitContainer, so before that every ?. call on them does nothing.
     */
    private var pageAdapter: com.evrarel.fancytext.ui.adapter.FunAdapter? = null
    private var recommendAdapter: com.evrarel.fancytext.ui.adapter.FunAdapter? = null
    private var headView: View? = null
    private var isRecommendLoading = false // 热门数据的加载
    private var isPageLoading = false // 列表加载
    /**
     * Created lazily by findCachedView; an id whose lookup gave null is looked up again next time,
     * since a stored null reads the same as a missing key.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * One-based page number used both for the database page query and for the network file name;
     * getData and getLocalPagerData raise values below 1 to 1.
     */
    private var pageIndex = 1
    private val pageSize: Int get() = 10 // a getter, because the base constructor reads it before field initialisers run
    private val tag = "FunAllRecyclerContainer"
    /**
     * Stops the refresh spinner and clears the hot-loading flag, so a hot fetch that never posts
     * back cannot keep onLoadMore refusing forever; once it fires, initNetRecommendData may start
     * another fetch.
     */
    private var timeoutRunnable: Runnable = Runnable { mRefreshLayout?.isRefreshing = false; isRecommendLoading = false}
    /**
     * 10 * 1000 ms, that is ten seconds.
     */
    private var timeoutMillis: Long = 10 * 1000 // 十秒钟后

    init {
        // The base constructor ran the first load before the two fields above were set, so the
        // first timeout was not armed; arm it now.
        com.evrarel.fancytext.FTApplication.application.handler.postDelayed(timeoutRunnable, timeoutMillis)
    }

    /**
     * Returns a new FunAdapter on each call, separate from pageAdapter, which onInitContainer
     * installs on the list.
     */
    override fun getAdapter(): com.evrarel.fancytext.base.BaseListAdapter<com.evrarel.fancytext.ui.funpic.FunPicViewHolder, com.evrarel.fancytext.bean.FunPicData>? = com.evrarel.fancytext.ui.adapter.FunAdapter(context)
    override fun getData(): java.util.ArrayList<com.evrarel.fancytext.bean.FunPicData> {
        if (pageIndex < 1) {
            pageIndex = 1
        }
        return com.evrarel.fancytext.db.FancyDBUtil.funPicDao.queryPage(pageIndex)
    }

    /**
     * With a null adapter, itemCount == 0 compares null with 0 and is false, so the header stays
     * visible and content is shown. The empty view needs netRequest plus both lists empty; with
     * netRequest false, content shows even when both are empty.
     */
    private fun refreshEmptyState(netRequest: Boolean) {
        if (recommendAdapter?.itemCount == 0) {
            headView?.findViewById<TextView>(com.evrarel.fancytext.R.id.tv_head_recommend)?.visibility = android.view.View.GONE
            headView?.findViewById<View>(com.evrarel.fancytext.R.id.head_space)?.visibility = android.view.View.GONE
        } else {
            headView?.findViewById<TextView>(com.evrarel.fancytext.R.id.tv_head_recommend)?.visibility = android.view.View.VISIBLE
            headView?.findViewById<View>(com.evrarel.fancytext.R.id.head_space)?.visibility = android.view.View.VISIBLE
        }

        if (netRequest && pageAdapter?.itemCount == 0 && recommendAdapter?.itemCount == 0) {
            showEmpty()
            hideContent()
        } else {
            hideEmpty()
            showContent()
        }
    }


    /**
     * Reads the hot entries synchronously on the calling thread and shows the header label and
     * spacer only when at least one exists.
     */
    private fun updateHeadVisibility() {
        val recommendList = com.evrarel.fancytext.db.FancyDBUtil.funPicDao.queryRecommended()
        recommendAdapter?.replaceItems(recommendList)
        val visible = if (recommendList.size == 0) android.view.View.GONE else android.view.View.VISIBLE
        headView?.findViewById<TextView>(com.evrarel.fancytext.R.id.tv_head_recommend)?.visibility = visible
        headView?.findViewById<View>(com.evrarel.fancytext.R.id.head_space)?.visibility = visible
    }

    /**
     * With pageSize 10, a page of 7 local rows goes to the network and a page of 10 is shown
     * directly. Page 1 replaces the list and enables load-more, and later pages are appended.
     */
    private fun getLocalPagerData() {
        if (pageIndex < 1) {
            pageIndex = 1
        }
        val arrayList = com.evrarel.fancytext.db.FancyDBUtil.funPicDao.queryPage(pageIndex)
        //少于十条数据走网络
        if (arrayList.isNullOrEmpty() || arrayList.size < pageSize) {
            loadNetPageData()
        } else {
            isPageLoading = false
            // Ends the footer's loading state, because no network callback will do it for a local
            // page.
            this.xRecyclerView.loadMoreComplete()
            //直接加载本地数据
            if (pageIndex == 1) {
                this.xRecyclerView.recycledViewPool.clear()
                pageAdapter?.setItems(arrayList)
                this.xRecyclerView.setLoadingMoreEnabled(true)
            } else {
                pageAdapter?.addItems(arrayList)
            }
        }
    }

    /**
     * The timeout is re-armed on every call, even when the guard below returns because a fetch is
     * running.
     */
    private fun initNetRecommendData() {
        com.evrarel.fancytext.FTApplication.application.handler.removeCallbacks(timeoutRunnable)
        com.evrarel.fancytext.FTApplication.application.handler.postDelayed(timeoutRunnable, timeoutMillis)

        if (isRecommendLoading) return
        isRecommendLoading = true
        com.evrarel.fancytext.task.TaskExecutor.runInBackground(Runnable {
            var result: String? = null
            result = com.evrarel.fancytext.util.FileUtils.fetchUrl(com.evrarel.fancytext.config.UrlConfig.funPicHotUrl)
            // An empty body or the literal "404" counts as failure. The toast is posted here, and
            // the database read below still runs and posts a second update.
            if (TextUtils.isEmpty(result) || result == "404") {
                com.evrarel.fancytext.FTApplication.application.handler.post {
                    this@FunAllRecyclerContainer.refreshEmptyState(true)
                    com.evrarel.fancytext.util.showToast(com.evrarel.fancytext.R.string.toast_load_fail)
                }
            } else {
                val type = com.evrarel.fancytext.keyboard.container.funpic.FunAllRecyclerContainer.RecommendListTypeToken().type
                // A malformed body counts as an empty list, so the loading flag below is still cleared.
                val arrayList = try { Gson().fromJson<java.util.ArrayList<com.evrarel.fancytext.bean.FunPicData>>(result, type) } catch (e: com.google.gson.JsonParseException) { null }
                // Each fetched entry with a uuid is stored as hot; an existing row keeps its local
                // favourite and new flags, and entries without a uuid are skipped.
                if (arrayList != null && arrayList.size > 0) {
                    for (data in arrayList) {
                        val uuid = data.uuid
                        if (uuid != null) {
                            data.isRecommend = "1"
                            val localData = com.evrarel.fancytext.db.FancyDBUtil.funPicDao.queryByUuid(uuid)
                            if (localData == null) {
                                com.evrarel.fancytext.db.FancyDBUtil.funPicDao.insert(data)
                            } else {
                                data.isFav = localData.isFav
                                data.new = localData.new
                                com.evrarel.fancytext.db.FancyDBUtil.funPicDao.update(data)
                            }
                        }
                    }
                }
            }
            // The header is always rebuilt from the database, so cached hot entries still show
            // when the network fails. Posted through the main handler: the header RecyclerView is
            // not in the hierarchy until the list has been laid out.
            val recommendList = com.evrarel.fancytext.db.FancyDBUtil.funPicDao.queryRecommended()
            // This post runs after any failure post above, so the failure toast appears first and
            // the header is then rebuilt.
            com.evrarel.fancytext.FTApplication.application.handler.post {
                mRefreshLayout?.isRefreshing = false
                com.evrarel.frame.util.Logger.info(tag, "initNetRecommendData ===== swipe_refresh.isRecommendRefreshing = false   ")
                isRecommendLoading = false

                recommendAdapter?.replaceItems(recommendList)
                // An empty header asks for the empty view, which appears only if the page list is
                // empty too.
                if (recommendList.isEmpty()) {
                    this@FunAllRecyclerContainer.refreshEmptyState(true)
                } else {
                    this@FunAllRecyclerContainer.refreshEmptyState(false)
                }
            }
        })
    }

    /**
     * Fetches funPicUrl followed by the page number and ".json", for example page 3 gives the name
     * ending "3.json", and stores entries as not hot, keeping local favourite and new flags.
     */
    private fun loadNetPageData() {
        if (isPageLoading) return
        isPageLoading = true
        // The page is fixed now; a refresh or load-more meanwhile changes pageIndex, not this fetch.
        val page = pageIndex
        com.evrarel.fancytext.task.TaskExecutor.runInBackground(Runnable {
            var result: String? = null
            result = com.evrarel.fancytext.util.FileUtils.fetchUrl("${com.evrarel.fancytext.config.UrlConfig.funPicUrl}$page.json")
            if (TextUtils.isEmpty(result) || result == "404") {
                com.evrarel.fancytext.FTApplication.application.handler.post {
                    isPageLoading = false
                    mRefreshLayout?.isRefreshing = false
                    // Page 1 failing for any reason shows the failure toast and leaves load-more
                    // possible. For a later page, an empty body rolls pageIndex back, while "404"
                    // means the list has ended.
                    if (page == 1 || TextUtils.isEmpty(result)) {
                        // A failed later page is asked for again on the next load-more.
                        if (page > 1 && pageIndex == page) pageIndex--
                        this@FunAllRecyclerContainer.xRecyclerView.loadMoreComplete()
                        // Clears any earlier no-more state so the footer allows another attempt.
                        this@FunAllRecyclerContainer.xRecyclerView.setNoMore(false)
                        com.evrarel.fancytext.util.showToast(com.evrarel.fancytext.R.string.toast_load_fail)
                    } else if (result == "404") {   //走到这里就表示数据加载结束
                        // pageIndex stays on the missing page here, and the footer reports no more
                        // data.
                        this@FunAllRecyclerContainer.xRecyclerView.setNoMore(true)
                        com.evrarel.fancytext.util.showToast(com.evrarel.fancytext.R.string.tip_no_more)
                    }
                }
            } else {
                val type = com.evrarel.fancytext.keyboard.container.funpic.FunAllRecyclerContainer.PageListTypeToken().type
                val arrayList = try { Gson().fromJson<java.util.ArrayList<com.evrarel.fancytext.bean.FunPicData>>(result, type) } catch (e: com.google.gson.JsonParseException) { null }
                // Entries without a uuid are not stored, but the adapter below still receives the
                // whole parsed list, not a re-read from the database.
                if (arrayList != null && arrayList.size > 0) {
                    for (data in arrayList) {
                        val uuid = data.uuid
                        if (uuid != null) {
                            data.isRecommend = "0"
                            val localData = com.evrarel.fancytext.db.FancyDBUtil.funPicDao.queryByUuid(uuid)
                            if (localData == null) {
                                com.evrarel.fancytext.db.FancyDBUtil.funPicDao.insert(data)
                            } else {
                                data.isFav = localData.isFav
                                data.new = localData.new
                                com.evrarel.fancytext.db.FancyDBUtil.funPicDao.update(data)
                            }
                        }
                    }
                }
                com.evrarel.fancytext.FTApplication.application.handler.post {
                    isPageLoading = false
                    // Page one replaces the list and re-enables load-more. Later pages append.
                    if (page == 1) {
                        this@FunAllRecyclerContainer.xRecyclerView.recycledViewPool.clear()
                        pageAdapter?.setItems(arrayList)
                        // An empty hot list answered first may have shown the empty view.
                        this@FunAllRecyclerContainer.refreshEmptyState(false)
                        this@FunAllRecyclerContainer.xRecyclerView.setLoadingMoreEnabled(true)
                    } else {
                        pageAdapter?.addItems(arrayList)
                    }
                    // Runs for every page so the footer leaves its loading state.
                    this@FunAllRecyclerContainer.xRecyclerView.loadMoreComplete()
                }
            }
        })
    }

    /**
     * Looks up a view by id once and serves it from viewCache afterwards.
     */
    override fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var v: View? = viewCache?.get(id)
        if (v == null) {
            v = findViewById(id)
            viewCache?.put(id, v)
        }
        return v
    }

    /**
     * Inflated without attaching; its retry button calls onClick, which starts a full refresh.
     */
    override fun createEmptyView(inflater: android.view.LayoutInflater): android.view.View? {
        val emptyView = inflater.inflate(com.evrarel.fancytext.R.layout.empty_keyboard_diy,
                this, false)
        emptyView.findViewById<TextView>(com.evrarel.fancytext.R.id.bt_try)
                .setOnClickListener(this)
        val tvEmpty = emptyView.findViewById<TextView>(
                com.evrarel.fancytext.R.id.tv_empty)
        tvEmpty.text = com.evrarel.fancytext.util.getString2(com.evrarel.fancytext.R.string.tip_fun_no_network)
        return emptyView
    }

    override fun onInitContainer() {
        this.xRecyclerView.setPullRefreshEnabled(false)
        this.xRecyclerView.setLoadingMoreEnabled(false)
        this.xRecyclerView.setLoadingListener(this)
        this.xRecyclerView.refreshComplete()
        this.xRecyclerView.loadMoreComplete()
        this.xRecyclerView.setLoadingMoreProgressStyle(22)

        val headRecyclerView = LayoutInflater.from(context).inflate(com.evrarel.fancytext.R.layout.head_keyboard_fun, null, false)
        recommendAdapter = com.evrarel.fancytext.ui.adapter.FunAdapter(context)
        (headRecyclerView.findViewById<View>(com.evrarel.fancytext.R.id.head_recyclerView) as RecyclerView).layoutManager = com.evrarel.fancytext.ui.adapter.FancyGridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        (headRecyclerView.findViewById<View>(com.evrarel.fancytext.R.id.head_recyclerView) as RecyclerView).adapter = recommendAdapter
        (headRecyclerView.findViewById<View>(com.evrarel.fancytext.R.id.head_recyclerView) as RecyclerView).addItemDecoration(com.evrarel.fancytext.keyboard.container.funpic.adapter.ItemSpacingDecoration())
        headView = headRecyclerView
        this.xRecyclerView.addHeaderView(headRecyclerView)

        this.xRecyclerView.addItemDecoration(com.evrarel.fancytext.keyboard.container.funpic.adapter.ItemSpacingDecoration())
        pageAdapter = com.evrarel.fancytext.ui.adapter.FunAdapter(context)
        this.xRecyclerView.adapter = pageAdapter
        val footView = this.xRecyclerView.footView
        // Fixes the footer height at 40 dp and recolours every TextView directly inside it.
        footView.layoutParams.height = com.evrarel.fancytext.util.DisplayUtils.dpToPx(40)
        if (footView is ViewGroup) {
            val footViewGroup = footView
            for (i in 0 until footViewGroup.childCount) {
                val view = footViewGroup.getChildAt(i)
                if (view is TextView) {
                    view.setTextColor(com.evrarel.fancytext.util.getColor(com.evrarel.fancytext.R.color.text_gray_9e9eb2))
                }
            }
        }
        if (footView is com.jcodecraeer.xrecyclerview.LoadingMoreFooter) {
            footView.setLoadingHint(com.evrarel.fancytext.util.getString2(com.evrarel.fancytext.R.string.loading))
            footView.setNoMoreHint(com.evrarel.fancytext.util.getString2(com.evrarel.fancytext.R.string.tip_no_more))
        }
        // The spinner stays on until a hot fetch posts back or the ten-second timeout fires.
        mRefreshLayout?.isRefreshing = true
        org.greenrobot.eventbus.EventBus.getDefault().register(this)
    }

    /**
     * The datas argument is not used. The header is filled from the database first, so cached hot
     * entries appear at once, and then the hot and page loads start.
     */
    override fun renderData(datas: java.util.ArrayList<com.evrarel.fancytext.bean.FunPicData>) {
        this@FunAllRecyclerContainer.updateHeadVisibility()
        this@FunAllRecyclerContainer.initNetRecommendData()
        this@FunAllRecyclerContainer.getLocalPagerData()
    }

    /**
     * While a hot fetch runs, load-more is closed at once without advancing the page.
     */
    override fun onLoadMore() {
        if (isRecommendLoading) {
            this.xRecyclerView.loadMoreComplete()
            return
        }
        mRefreshLayout?.isRefreshing = false
        if (isPageLoading) return
        // The index is incremented before loading, and getLocalPagerData or loadNetPageData reads
        // it later. A failed network load rolls it back.
        pageIndex++
        getLocalPagerData()
    }

    /**
     * Gson reads the generic element type through an anonymous-style TypeToken subclass; both
     * tokens describe the same ArrayList<FunPicData> type.
     */
    private class RecommendListTypeToken : com.google.gson.reflect.TypeToken<ArrayList<FunPicData>>()

    private class PageListTypeToken : com.google.gson.reflect.TypeToken<ArrayList<FunPicData>>()

    /**
     * Marks the first matching item in each list as favourite ("1") or not ("0"). The header loop
     * breaks so the page list is checked too, while the page loop returns.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun notifyAddFavFunEvent( event: com.evrarel.fancytext.event.AddFavFunEvent) {
        recommendAdapter?.let {
            for (i in 0 until it.items.size) {
                val data = it.items[i]
                if (event.uuid == data.uuid) {
                    data.isFav = if (event.addFav) "1" else "0"
                    recommendAdapter?.notifyDataSetChanged()
                    break
                }
            }
        }
        pageAdapter?.let {
            for (i in 0 until it.items.size) {
                val data = it.items[i]
                if (event.uuid == data.uuid) {
                    data.isFav = if (event.addFav) "1" else "0"
                    pageAdapter?.notifyDataSetChanged()
                    return
                }
            }
        }
    }


    /**
     * Clears the new flag on the first matching item in each list, but only where it is still set,
     * so repeated events cause no redraw.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun notifyRefreshFunPicNewEvent( event: com.evrarel.fancytext.event.RefreshFunPicNewEvent ) {
        recommendAdapter?.let {
            for (i in 0 until it.items.size) {
                val data = it.items[i]
                if (event.uuid == data.uuid && data.new) {
                    data.new = false
                    recommendAdapter?.notifyDataSetChanged()
                    break
                }
            }
        }
        pageAdapter?.let {
            for (i in 0 until it.items.size) {
                val data = it.items[i]
                if (event.uuid == data.uuid && data.new) {
                    data.new = false
                    pageAdapter?.notifyDataSetChanged()
                    return
                }
            }
        }
    }

    /**
     * Ignores which view was clicked; in the shown code only the empty view's retry button
     * registers this listener.
     */
    override fun onClick(v: android.view.View?) {
        mRefreshLayout?.isRefreshing = true
        onRefresh()
    }

    /**
     * Resets the footer, returns to page 1 and reruns the hot and page loads; load-more is enabled
     * at once, before any data arrives.
     */
    override fun onRefresh() {
        this.xRecyclerView.loadMoreComplete()
        this.xRecyclerView.setNoMore(false)
        this.xRecyclerView.setLoadingMoreEnabled(true)
        pageIndex = 1
        initNetRecommendData()
        getLocalPagerData()
    }
}
