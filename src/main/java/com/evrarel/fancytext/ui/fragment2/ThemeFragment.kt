/*
 * Lists themes from the local database and keeps them in step with a remote list. On view creation
 * it first shows what the database holds, seeding it from a bundled default JSON when it is empty.
 * It then starts a background fetch of UrlConfig.themesUrl, saves the results and re-reads the
 * database before replacing the adapter items on the main thread. Pull-to-refresh and
 * DownloadThemeEvent start the same fetch, guarded by isLoading, with a 10-second timeout that
 * clears the refresh indicator and the flag. Other EventBus events rebind the list or, after a
 * theme switch, adjust the host activity.
 */
package com.evrarel.fancytext.ui.fragment2

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.config.UrlConfig
import com.evrarel.fancytext.db.FancyDBUtil
import com.evrarel.fancytext.base.BaseFragment
import com.evrarel.fancytext.bean.ThemeData
import com.evrarel.fancytext.event.DownloadThemeEvent
import com.evrarel.fancytext.event.ThemeChangeEvent
import com.evrarel.fancytext.event.ThemeChangeSuccessEvent
import com.evrarel.fancytext.keyboard.container.funpic.FunPicGridDecoration
import com.evrarel.fancytext.task.TaskExecutor
import com.evrarel.fancytext.ui.activity.HomeActivity
import com.evrarel.fancytext.ui.adapter.FancyLinearLayoutManager
import com.evrarel.fancytext.ui.adapter.ThemeAdapter
import com.evrarel.fancytext.util.FileUtils
import com.evrarel.fancytext.util.InputMethodUtils
import com.evrarel.fancytext.util.showToast
import com.evrarel.frame.util.Logger
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.fragment_theme.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList

class ThemeFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    private lateinit var themeAdapter: ThemeAdapter
    private var isLoading = false

    // Stops the refresh indicator if loading takes too long
    private val refreshTimeoutTask = Runnable {
        swipe_refresh?.isRefreshing = false
        // Clearing the flag here lets the next refresh start a new fetch even if the earlier one
        // never returned.
        isLoading = false
    }
    private val refreshTimeoutMillis = 10000L   // 10 seconds

    private fun initRecyclerView() {
        swipe_refresh?.setOnRefreshListener(this)
        xRecyclerView.setPullRefreshEnabled(false)
        xRecyclerView.setLoadingMoreEnabled(false)
        xRecyclerView.addItemDecoration(FunPicGridDecoration())
        hostActivity?.let { activity ->
            xRecyclerView.layoutManager = FancyLinearLayoutManager(hostActivity, RecyclerView.VERTICAL, false)
            themeAdapter = ThemeAdapter(activity)
            xRecyclerView.adapter = themeAdapter
        }
    }

    private fun loadThemes() {
        val themes = FancyDBUtil.themeDao.queryAll()
        // When the database holds nothing, the bundled default list is shown and saved with
        // needReDownload false, so the next load reads it from the database instead.
        if (themes.isEmpty()) {
            val content = FileUtils.readRawResource(R.raw.default_theme)
            val type = object : TypeToken<ArrayList<ThemeData>>() {}.type
            val defaultThemes = Gson().fromJson<ArrayList<ThemeData>>(content, type)
            if (defaultThemes.isNotEmpty()) {
                themes.addAll(defaultThemes)
                defaultThemes.forEach {
                    it.needReDownload = false
                    FancyDBUtil.themeDao.save(it)
                }
            }
        }
        if (themes.isNotEmpty()) {
            // Items are shown in the reverse of the order queryAll returns.
            themes.reverse()
            themeAdapter.replaceItems(themes)
        }
    }

    private fun refreshThemes() {
        swipe_refresh?.isRefreshing = true
        // The timeout is cancelled and posted again before the isLoading check, so every call
        // restarts the 10-second window, even one that starts no fetch.
        FTApplication.application.handler.removeCallbacks(refreshTimeoutTask)
        FTApplication.application.handler.postDelayed(refreshTimeoutTask, refreshTimeoutMillis)
        if (isLoading) return
        isLoading = true
        TaskExecutor.runInBackground(Runnable {
            val url = UrlConfig.themesUrl
            val result = FileUtils.fetchUrl(url)
            // An empty body or the literal "404" counts as a failure; the UI update is posted to
            // the main handler after 100 ms because this code runs on a background thread.
            if (TextUtils.isEmpty(result) || result == "404") {
                FTApplication.application.handler.postDelayed({
                    Logger.info("ThemeFragment  swipe_refresh?.isRefreshing = false  ")
                    swipe_refresh?.isRefreshing = false
                    isLoading = false
                    showToast(R.string.toast_load_fail)
                }, 100)
                return@Runnable
            }
            val type = object : TypeToken<ArrayList<ThemeData>>() {}.type
            val themes = try { Gson().fromJson<ArrayList<ThemeData>>(result, type) } catch (e: JsonParseException) { null }
            // Null for an empty, "null" or malformed body, hence the null check.
            if (themes != null && themes.isNotEmpty()) {
                themes.forEach {
                    FancyDBUtil.themeDao.save(it)
                }
            }

            // The list is re-read from the database instead of taken from the parsed response, so
            // it shows every stored theme, and it still shows the stored ones when the response
            // parsed to nothing.
            val savedThemes = FancyDBUtil.themeDao.queryAll()
            isLoading = false
            // Adapter and view changes go through the main handler because RecyclerView adapters
            // must be updated on the main thread.
            FTApplication.application.handler.post {
                savedThemes.reverse()
                themeAdapter.replaceItems(savedThemes)
                Logger.info("ThemeFragment  swipe_refresh?.isRefreshing = false  ")
                swipe_refresh?.isRefreshing = false
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyDownloadThemeEvent(event: DownloadThemeEvent) {
        refreshThemes()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyThemeChangeEvent(event: ThemeChangeEvent) {
        // Rebinds every row from the current items without reloading them.
        themeAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyThemeChangeSuccessEvent(event: ThemeChangeSuccessEvent) {
        // Acts only when InputMethodUtils.isDefaultInputMethod is true; after 300 ms it sets
        // adjust-pan on the host window and, when the host is a HomeActivity, calls refreshHome.
        if (InputMethodUtils.isDefaultInputMethod) {
            FTApplication.application.handler.postDelayed({
                hostActivity?.let { activity ->
                    activity.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                    if (activity is HomeActivity) {
                        activity.refreshHome()
                    }
                }
            }, 300)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            = inflater.inflate(R.layout.fragment_theme, container, false)

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onRefresh() {
        refreshThemes()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must be created before loadThemes and refreshThemes touch it, and the local
        // load runs first so stored themes appear before the network reply arrives.
        initRecyclerView()
        loadThemes()
        refreshThemes()
    }
}
