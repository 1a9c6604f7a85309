/*
 * Shows two grids of fun pictures: a recommended list in a header and a paged list below it, both
 * kept in the local database through funPicDao and filled from JSON fetched over the network. On
 * view creation the fragment builds the views, shows cached recommendations, then refreshes them
 * from the network and loads page one. A page is served from the database when it has a full page
 * of rows, and fetched otherwise. Background work runs on TaskExecutor and UI changes are posted
 * to the application handler, with the flags recommendLoading, pageLoading and the counter
 * pageNumber shared between the two paths. EventBus events update the favourite and new flags of
 * shown items in place.
 */
package com.evrarel.fancytext.ui.fragment2

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.base.BaseFragment
import com.evrarel.fancytext.bean.FunPicData
import com.evrarel.fancytext.config.UrlConfig
import com.evrarel.fancytext.db.FancyDBUtil
import com.evrarel.fancytext.event.AddFavFunEvent
import com.evrarel.fancytext.event.RefreshFunPicNewEvent
import com.evrarel.fancytext.keyboard.container.funpic.adapter.ItemSpacingDecoration
import com.evrarel.fancytext.task.TaskExecutor
import com.evrarel.fancytext.ui.adapter.FancyGridLayoutManager
import com.evrarel.fancytext.ui.adapter.FunAdapter
import com.evrarel.fancytext.ui.view.BlankLayout
import com.evrarel.fancytext.util.AppUtils
import com.evrarel.fancytext.util.DisplayUtils
import com.evrarel.fancytext.util.FileUtils
import com.evrarel.fancytext.util.getColor
import com.evrarel.fancytext.util.getString2
import com.evrarel.fancytext.util.showToast
import com.evrarel.frame.util.Logger
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.jcodecraeer.xrecyclerview.LoadingMoreFooter
import com.jcodecraeer.xrecyclerview.XRecyclerView
import kotlinx.android.synthetic.main.empty_home_fun.view.*
import kotlinx.android.synthetic.main.fragment_fun.*
import kotlinx.android.synthetic.main.head_home_fun.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FunFragment: BaseFragment(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, XRecyclerView.LoadingListener {

    /**
     * Set in onCreateView; it switches between the content layout and the empty layout with its
     * retry button.
     */
    private lateinit var rootView: BlankLayout
    /**
     * Stays null until initViews inflates the header, which happens only when hostActivity is
     * non-null, so every use goes through safe calls.
     */
    private var headView: View? = null

    /**
     * Assigned only in initViews when hostActivity is non-null; every later method assumes that
     * assignment has happened.
     */
    private lateinit var recommendAdapter: FunAdapter
    private lateinit var pagerAdapter: FunAdapter

    /**
     * Each flag is set before background work starts and cleared on the main thread in the posted
     * result, so a second call while a fetch runs returns early.
     */
    private var recommendLoading = false
    private var pageLoading = false
    /**
     * One-based page index: onLoadMore raises it, onRefresh resets it to 1, and a failed later
     * page lowers it again.
     */
    private var pageNumber = 1
    /**
     * A database page with fewer rows than this counts as incomplete; for example 7 cached rows
     * make loadPage fetch that page from the network.
     */
    private val pageSize = 10
    private val tag = "FunFragment"

    // Stops the refresh indicator when loading the recommendations takes too long
    private val refreshTimeoutTask = Runnable {
        swipe_refresh?.isRefreshing = false
        recommendLoading = false
    }
    /**
     * Ten seconds, in milliseconds.
     */
    private val refreshTimeout = 10 * 1000L


    /**
     * The header's title and spacer follow whether any recommendations are shown. The empty layout
     * appears only when the caller reports an empty state and both adapters hold nothing; for
     * example, a failed recommendation fetch with 10 paged items still shows content.
     */
    private fun updateViewState(isEmptyState: Boolean) {
        val visibility: Int
        if (recommendAdapter.itemCount == 0) {
            visibility = View.GONE
            headView?.tv_head_recommend?.visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            headView?.tv_head_recommend?.visibility = View.VISIBLE
        }
        headView?.head_space?.visibility = visibility
        if (isEmptyState && pagerAdapter.itemCount == 0 && recommendAdapter.itemCount == 0) {
            rootView.showEmpty()
            rootView.hideContent()
        } else {
            rootView.showContent()
            rootView.hideEmpty()
        }
    }

    /**
     * XRecyclerView's own pull-to-refresh is turned off because the SwipeRefreshLayout drives
     * refresh; load-more stays off until the first page is shown, which turns it on.
     */
    private fun initViews() {
        swipe_refresh?.setOnRefreshListener(this)
        xRecyclerView.setPullRefreshEnabled(false)
        xRecyclerView.setLoadingMoreEnabled(false)
        xRecyclerView.setLoadingListener(this)
        xRecyclerView.refreshComplete()
        xRecyclerView.loadMoreComplete()
        xRecyclerView.setLoadingMoreProgressStyle(22)

        val activity = hostActivity
        if(activity != null){
            val headView = LayoutInflater.from(context).inflate(R.layout.head_home_fun, null, false)

            recommendAdapter = FunAdapter(activity)
            headView.head_recyclerView.layoutManager =  FancyGridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
            headView.head_recyclerView.adapter = recommendAdapter
            headView.head_recyclerView.addItemDecoration(ItemSpacingDecoration())
            // As a header of the outer list, the recommended grid scrolls above the paged grid.
            xRecyclerView.addHeaderView(headView)
            this.headView = headView


            xRecyclerView.layoutManager = FancyGridLayoutManager(context, 2, RecyclerView.VERTICAL, false)

            pagerAdapter = FunAdapter(activity)
            xRecyclerView.adapter = pagerAdapter
            xRecyclerView.addItemDecoration(ItemSpacingDecoration())

            // The footer gets a 40dp height and gray text in every TextView child; the loading and
            // no-more hints are set only when it is a LoadingMoreFooter.
            val footView = xRecyclerView.footView
            footView.layoutParams.height = DisplayUtils.dpToPx(40)
            if(footView is ViewGroup){
                for(i in 0 until footView.childCount){
                    val child = footView.getChildAt(i)
                    if(child is TextView){
                        child.setTextColor(getColor(R.color.text_gray_9e9eb2))
                    }
                }
            }
            if (footView is LoadingMoreFooter) {
                footView.setLoadingHint(getString2(R.string.loading))
                footView.setNoMoreHint(getString2(R.string.tip_no_more))
            }
        }

        // The indicator starts at once and is cleared by the recommendation result, by its
        // timeout, or by a failed page fetch.
        swipe_refresh?.isRefreshing = true
    }

    /**
     * Reads the recommended rows from the database on the calling thread, so cached
     * recommendations appear before any network result.
     */
    private fun updateHeadVisibility(){
        val funPicList: ArrayList<FunPicData> = FancyDBUtil.funPicDao.queryRecommended()
        recommendAdapter.replaceItems(funPicList)
        val visibility: Int
        if (funPicList.size == 0) {
            visibility = View.GONE
            headView?.tv_head_recommend?.visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            headView?.tv_head_recommend?.visibility = View.VISIBLE
        }
        headView?.head_space?.visibility = visibility
    }

    /**
     * The timeout is rescheduled on every call, even when a fetch is already running, so the
     * ten-second window restarts before the early return below.
     */
    private fun loadRecommendData(){
        FTApplication.application.handler.removeCallbacks(refreshTimeoutTask)
        FTApplication.application.handler.postDelayed(refreshTimeoutTask, refreshTimeout)

        if(recommendLoading) return
        recommendLoading = true
        TaskExecutor.runInBackground {
            // An empty body or the text "404" is treated as a failed load.
            val jsonText = FileUtils.fetchUrl(UrlConfig.funPicHotUrl)

            if (TextUtils.isEmpty(jsonText) || jsonText=="404") {
                // The failure branch does not end the task: the database query below still runs,
                // so cached recommendations are shown after the toast.
                FTApplication.application.handler.post { updateViewState(true); showToast(R.string.toast_load_fail)    }
            } else {
                val type = object : TypeToken<ArrayList<FunPicData>>() {}.type
                val gson = Gson()
                // A malformed body counts as an empty list, so the loading flag is still cleared.
                val funPicBeanList = try { gson.fromJson<ArrayList<FunPicData>>(jsonText, type) } catch (e: JsonParseException) { null }
                if (funPicBeanList != null && funPicBeanList.size > 0) {
                    funPicBeanList.forEach {data->
                        val uuid = data.uuid
                        if (uuid != null) {
                            // Marked as recommended so queryRecommended returns it; for a row
                            // already stored, isFav and new are carried over so a refresh does not
                            // clear the user's favourite or the new mark.
                            data.isRecommend = "1"
                            val oldData = FancyDBUtil.funPicDao.queryByUuid(uuid)
                            if(oldData == null){
                                FancyDBUtil.funPicDao.insert(data)
                            }else{
                                data.isFav = oldData.isFav
                                data.new = oldData.new
                                FancyDBUtil.funPicDao.update(data)
                            }
                        }
                    }
                }
            }

            // Shows every recommended row in the database, not just those from this response.
            val funPicList = FancyDBUtil.funPicDao.queryRecommended()
            FTApplication.application.handler.post {
                recommendLoading = false
                Logger.info(tag, "initNetRecommendData =====  swipe_refresh?.isRecommendRefreshing = false  ")
                swipe_refresh?.isRefreshing = false
                recommendAdapter.replaceItems(funPicList)
                // An empty list asks for the empty state, which appears only if the paged list is
                // empty too.
                if(funPicList.isEmpty()){ updateViewState(true)}else {updateViewState(false)}
            }
        }
    }

    /**
     * Page 1 replaces the adapter's items and clears the recycled view pool; later pages are
     * appended. For example, with pageNumber 3 and 4 cached rows, page 3 is fetched from the
     * network instead.
     */
    private fun loadPage(){
        if(pageNumber < 1) pageNumber = 1

        val pageData = FancyDBUtil.funPicDao.queryPage(pageNumber)
        if(pageData.isEmpty() || pageData.size < pageSize){
            fetchPageFromNetwork()
            return
        }
        // The database path finishes synchronously, so the flag is cleared here.
        pageLoading = false
        xRecyclerView.loadMoreComplete()
        if (pageNumber == 1){
            xRecyclerView.recycledViewPool.clear()
            pagerAdapter.setItems(pageData)
            xRecyclerView.setLoadingMoreEnabled(true)
        }else{
            pagerAdapter.addItems(pageData)
        }
    }

    private fun fetchPageFromNetwork(){
        if(pageLoading) return
        AppUtils.logEvent("趣图_拉取", "页号", "" + pageNumber)

        pageLoading = true
        // The page is fixed now; a refresh or load-more meanwhile changes pageNumber, not this fetch.
        val page = pageNumber
        TaskExecutor.runInBackground {
            // The page number forms the file name, so page 2 is requested as funPicUrl followed by
            // "2.json".
            val jsonText = FileUtils.fetchUrl(UrlConfig.funPicUrl + page + ".json")

            if (TextUtils.isEmpty(jsonText) || jsonText=="404") {
                FTApplication.application.handler.post {
                    pageLoading = false
                    // The screen may have been left while the page was fetched.
                    if (view == null) return@post
                    swipe_refresh?.isRefreshing = false
                    // An empty body on any page, or any failure on page 1, is a load failure; only
                    // "404" on a later page means the end of the list.
                    if(page == 1 || TextUtils.isEmpty(jsonText)) {
                        // A failed later page is asked for again on the next load-more.
                        if (page > 1 && pageNumber == page) pageNumber--
                        xRecyclerView.loadMoreComplete()
                        xRecyclerView.setNoMore(false)
                        showToast(R.string.toast_load_fail)
                    }else if(jsonText=="404"){
                        // A missing page after the first one means there are no more pages
                        xRecyclerView.setNoMore(true)
                        showToast(R.string.tip_no_more)
                    }
                }
            } else {
                val type = object : TypeToken<ArrayList<FunPicData>>() {}.type
                val gson = Gson()
                val funPicBeanList = try { gson.fromJson<ArrayList<FunPicData>>(jsonText, type) } catch (e: JsonParseException) { null }
                if (funPicBeanList != null && funPicBeanList.size > 0) {
                    funPicBeanList.forEach {data->
                        val uuid = data.uuid
                        if (uuid != null) {
                            // Marks rows as paged; a stored row that was recommended is rewritten
                            // with "0" when it arrives in a page.
                            data.isRecommend = "0"
                            val oldData = FancyDBUtil.funPicDao.queryByUuid(uuid)
                            if(oldData == null){
                                FancyDBUtil.funPicDao.insert(data)
                            }else{
                                data.isFav = oldData.isFav
                                data.new = oldData.new
                                FancyDBUtil.funPicDao.update(data)
                            }
                        }
                    }
                }

                // The adapter gets the parsed network list rather than a database query, so items
                // without a uuid, which are never stored, are still shown.
                FTApplication.application.handler.post {
                    pageLoading = false
                    if (view == null) return@post
                    if (page == 1){
                        xRecyclerView.recycledViewPool.clear()
                        pagerAdapter.setItems(funPicBeanList)
                        xRecyclerView.setLoadingMoreEnabled(true)
                    }else{
                        pagerAdapter.addItems(funPicBeanList)
                    }
                    xRecyclerView.loadMoreComplete()
                }
            }
        }
    }

    // Loads the next page when the list is scrolled to its end
    override fun onLoadMore() {
        // While recommendations load, the footer's loading state is ended without advancing the
        // page.
        if(recommendLoading){
            xRecyclerView.loadMoreComplete()
            return
        }
        swipe_refresh?.isRefreshing = false

        if(pageLoading) return
        // Raised before loadPage; if the network fetch of this later page fails, pageNumber is
        // lowered back so the same page is asked for again.
        pageNumber++
        loadPage()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyAddFavFunEvent(event: AddFavFunEvent){
        run loop@ {
            for (i in 0 until this.recommendAdapter.items.size){
                val funPicData = this.recommendAdapter.items[i]
                if(event.uuid!=funPicData.uuid){
                    continue
                }

                if((funPicData.isFav=="1")==event.addFav) return@loop
                funPicData.isFav = if(event.addFav) "1" else "0"
                recommendAdapter.notifyDataSetChanged()
                break
            }
        }
        run loop@ {
            for (i in 0 until this.pagerAdapter.items.size){
                val funPicData = this.pagerAdapter.items[i]
                if(event.uuid!=funPicData.uuid){
                    continue
                }

                if((funPicData.isFav=="1")==event.addFav) return@loop
                funPicData.isFav = if(event.addFav) "1" else "0"
                pagerAdapter.notifyDataSetChanged()
                break
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyRefreshFunPicNewEvent(event: RefreshFunPicNewEvent){
        // Type 1 events are ignored; for other types the first matching item that is still new in
        // each adapter loses its new mark.
        if(event.refreshFunPicNewType == 1) return
        for (i in 0 until recommendAdapter.items.size){
            val funPicData = recommendAdapter.items[i]
            if(event.uuid!=funPicData.uuid || !funPicData.new){
                continue
            }

            funPicData.new = false
            recommendAdapter.notifyDataSetChanged()
            break
        }
        for (i in 0 until pagerAdapter.items.size){
            val funPicData = pagerAdapter.items[i]
            if(event.uuid!=funPicData.uuid || !funPicData.new){
                continue
            }

            funPicData.new = false
            pagerAdapter.notifyDataSetChanged()
            break
        }
    }

    override fun onClick(v: View?) {
        // A null view returns; only the retry button is handled, showing the indicator and running
        // a full refresh.
        when(v?.id ?: return){
            R.id.bt_try -> { swipe_refresh?.isRefreshing = true; onRefresh()}
        }
    }


    /**
     * Registration lasts from onCreate to onDestroy, longer than the view, so events can arrive
     * while no view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The blank layout wraps both the content and the empty layout, starting on the content.
        rootView = inflater.inflate(R.layout.blank_layout, container, false) as BlankLayout
        val contentView = inflater.inflate(R.layout.fragment_fun, container, false)

        val emptyView = inflater.inflate(R.layout.empty_home_fun, container, false)
        emptyView.bt_try.setOnClickListener(this)
        rootView.addEmptyLayout(emptyView)

        rootView.setContentView(contentView)
        rootView.showContent()
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Clearing the no-more state undoes an earlier "404" end, then both the recommendations and
     * page 1 are loaded again.
     */
    override fun onRefresh() {
        xRecyclerView.loadMoreComplete()
        xRecyclerView.setNoMore(false)
        xRecyclerView.setLoadingMoreEnabled(true)

        pageNumber = 1
        loadRecommendData()
        loadPage()
    }

    /**
     * initViews must run first because it creates the adapters that updateHeadVisibility and the
     * loads use.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        updateHeadVisibility()
        loadRecommendData()
        loadPage()
    }

}
