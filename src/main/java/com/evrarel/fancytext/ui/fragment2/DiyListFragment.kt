/*
 * Shows the files of the DIY directory as a vertical list, newest first, inside a BlankLayout that
 * switches to an empty view when there are none. onCreateView builds the layout, and onViewCreated
 * wires up the list and adapter and then runs the first load. Pull-to-refresh, a
 * RefreshDiyListEvent from the EventBus, and reloadIfEmpty on an empty adapter all rerun the same
 * synchronous loadFileList. The isLoading flag stops that load from re-entering, and EventBus
 * registration lasts from onCreate to onDestroy.
 */
package com.evrarel.fancytext.ui.fragment2

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evrarel.fancytext.R
import com.evrarel.fancytext.base.BaseFragment
import com.evrarel.fancytext.event.RefreshDiyListEvent
import com.evrarel.fancytext.keyboard.container.funpic.FunPicGridDecoration
import com.evrarel.fancytext.ui.adapter.DiyAdapter
import com.evrarel.fancytext.ui.adapter.FancyLinearLayoutManager
import com.evrarel.fancytext.ui.view.BlankLayout
import com.evrarel.fancytext.util.FileOpUtils
import kotlinx.android.synthetic.main.fragment_theme.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

class DiyListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    private lateinit var rootView: BlankLayout
    private var isLoading = false
    private var adapter : DiyAdapter? = null


    private fun initViews() {
        swipe_refresh?.setOnRefreshListener(this)
        xRecyclerView.setPullRefreshEnabled(false)
        xRecyclerView.setLoadingMoreEnabled(false)
        xRecyclerView.addItemDecoration(FunPicGridDecoration())
        // The layout manager and adapter are set up only when a host activity exists; otherwise
        // adapter stays null and the later setItems and reloadIfEmpty calls do nothing.
        hostActivity?.let { activity ->
            xRecyclerView.layoutManager = FancyLinearLayoutManager(hostActivity, RecyclerView.VERTICAL, false)
            adapter = DiyAdapter(activity)
            xRecyclerView.adapter = adapter
        }
    }

    private fun loadFileList() {
        if (isLoading) {
            return
        }
        isLoading = true
        val fileList = ArrayList<File>()
        val rootPath = FileOpUtils.getDiyDirectory()
        val rootFile = File(rootPath)
        rootFile.let { file ->
            if (file.isDirectory) {
                // listFiles returns null on an I/O error, so a null listing and an empty one both
                // leave fileList empty and lead to the empty view below.
                val listing = file.listFiles()
                if (listing != null && listing.isNotEmpty()) {
                    fileList.addAll(listing.toList())
                }
            }
        }

        Collections.sort(fileList, NewestFirstComparator())

        adapter?.setItems(fileList)

        if (fileList.isEmpty()) {
            rootView.showEmpty()
        } else {
            rootView.hideEmpty()
        }

        isLoading = false

        swipe_refresh?.isRefreshing = false
    }

    class NewestFirstComparator : Comparator<File> {

        override fun compare(file1: File, file2: File) = compareByModifiedTime(file1, file2)

        /**
         * Maps the sign of the Long difference to -1, 1 or 0 instead of casting it to Int, which
         * could overflow; a file modified at 2000 against one at 1000 gives 1000, so the result is
         * -1 and the newer file sorts first.
         */
        private fun compareByModifiedTime(file1: File, file2: File): Int {
            val timeResult = file1.lastModified() - file2.lastModified()
            return if (timeResult > 0) {
                -1
            } else if (timeResult < 0) {
                1
            } else {
                0
            }
        }
    }

    /**
     * Reloads only when the adapter exists and holds no items, so a list that already has entries
     * is left alone.
     */
    fun reloadIfEmpty() {
        adapter?.let {
            if (it.itemCount == 0) {
                loadFileList()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyRefreshDiyListEvent(event: RefreshDiyListEvent) {
        loadFileList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.blank_layout, container, false) as BlankLayout
        val emptyLayout = inflater.inflate(R.layout.empty_home_diy, container, false)
        val contentLayout = inflater.inflate(R.layout.fragment_theme, container, false)
        rootView.addEmptyLayout(emptyLayout)
        rootView.setContentView(contentLayout)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onRefresh() {
        loadFileList()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        loadFileList()
    }
}
