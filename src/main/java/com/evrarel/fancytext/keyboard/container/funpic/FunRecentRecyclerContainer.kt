/*
 * Shows recently used fun pictures as a grid page: a list of up to 20 file paths or URLs, newest
 * first, kept as JSON in preferences. During construction the base class calls onInitContainer and
 * then getData, which loads the saved list. Each AddRecentFunPicEvent received on the main thread
 * moves or inserts an item at the front, then trims, saves and redraws. Swipe refresh and
 * load-more are turned off, so the list changes only through these events.
 */
package com.evrarel.fancytext.keyboard.container.funpic

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.evrarel.fancytext.R
import com.evrarel.fancytext.keyboard.container.funpic.adapter.BlankHeaderDecoration
import com.evrarel.fancytext.keyboard.container.funpic.adapter.DiyPathAdapter
import com.evrarel.fancytext.keyboard.container.funpic.holder.DiyPathHolder
import com.evrarel.fancytext.keyboard.event.AddRecentFunPicEvent
import com.evrarel.fancytext.util.PrefsUtils
import com.evrarel.fancytext.util.getString2
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

@SuppressLint("ViewConstructor")
class FunRecentRecyclerContainer(context: Context) : KbFunBaseContainer<DiyPathHolder, String>(context) {

    /**
     * Assigned in onInitContainer, which the base constructor calls before getData, so it is ready
     * when getData reads it.
     */
    private lateinit var recentUseFunPicData: ArrayList<String>
    private var viewCache: HashMap<Int, View?>? = null

    override fun findCachedView(layoutId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        return viewCache!![layoutId] ?: findViewById<View>(layoutId).also {viewCache!![layoutId] = it}
    }

    /**
     * Reuses the DIY empty layout, with its try button hidden and the recent-specific tip text
     * shown.
     */
    override fun createEmptyView(inflater: LayoutInflater): View? {
        val emptyView = inflater.inflate(R.layout.empty_keyboard_diy, this, false)
        emptyView?.findViewById<TextView>(R.id.bt_try)?.visibility = View.GONE
        emptyView?.findViewById<TextView>(R.id.tv_empty)?.text = getString2(R.string.tip_keyboard_recent_empty)
        return emptyView
    }

    override fun onInitContainer() {
        recentUseFunPicData = arrayListOf()
        xRecyclerView.setLoadingMoreEnabled(false)
        xRecyclerView.addItemDecoration(BlankHeaderDecoration())
        (findCachedView(R.id.swipe_refresh) as SwipeRefreshLayout).isEnabled = false
        // Registered while the view is on a window (see KbFunBaseContainer).
        EventBus.getDefault().register(this)
    }

    /**
     * Unlike the base version, it also toggles the content view and leaves the refresh indicator
     * alone, since swipe refresh is disabled.
     */
    override fun renderData(datas: ArrayList<String>) {
        mFunPicBaseAdapter?.setItems(datas)
        if (datas.isEmpty()) {
            showEmpty()
            hideContent()
        } else {
            hideEmpty()
            showContent()
        }
    }

    override fun getAdapter(): DiyPathAdapter {
        return DiyPathAdapter(context)
    }

    /**
     * Replaces the in-memory list with the saved one only when the stored JSON parses to a
     * non-empty list. Otherwise the current list, which is empty at first load, is returned as is.
     */
    override fun getData(): ArrayList<String> {
        val json = PrefsUtils.getString("KEY_RECENT_USE_FUN_PIC")
        if (!TextUtils.isEmpty(json)) {
            val gson = Gson()
            val listType = object : TypeToken<ArrayList<String>>() {

            }.type
            val tempData: ArrayList<String> = gson.fromJson(json, listType)
            if (tempData.isNotEmpty()) {
                recentUseFunPicData.clear()
                recentUseFunPicData.addAll(tempData)
            }
        }
        return recentUseFunPicData
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyAddRecentFunPicEvent(event: AddRecentFunPicEvent) {
        // Drops the earlier copy so the item moves to the front rather than appearing twice;
        // remove takes only the first match.
        if (recentUseFunPicData.contains(event.funPicImagePathOrUrl)) {
            recentUseFunPicData.remove(event.funPicImagePathOrUrl)
        }
        if (event.isImageFile) {
            // A file path is re-added only if the file still exists, so a deleted file drops out
            // of the list; URLs are always re-added.
            if (File(event.funPicImagePathOrUrl).exists()) {
                recentUseFunPicData.add(0, event.funPicImagePathOrUrl)
            }
        } else {
            recentUseFunPicData.add(0, event.funPicImagePathOrUrl)
        }

        // keep at most 20 recent items
        while(recentUseFunPicData.size > 20){
            // Entries from index 20 on are the oldest. For example, a full list of 20 plus one new
            // item holds 21, and one pass removes the last.
            recentUseFunPicData.removeAt(20)
        }

        val gson = Gson()
        val json = gson.toJson(recentUseFunPicData)
        // Saved after trimming, so the next getData restores the same capped list.
        PrefsUtils.putValue("KEY_RECENT_USE_FUN_PIC", json)

        mFunPicBaseAdapter?.setItems(recentUseFunPicData)

        if (recentUseFunPicData.size > 0) {
            hideEmpty()
            showContent()
        } else {
            showEmpty()
            hideContent()
        }
    }
}
