/*
 * Shows the files of the DIY directory as a list inside the keyboard, newest first, and swaps in
 * an empty view with a start button when the directory has none. getData lists the directory and
 * sorts it with LastModifiedComparator, and renderData hands the result to the adapter and toggles
 * content against the empty view. A RefreshDiyListEvent runs both again on the main thread. The
 * button either opens HomeActivity and later toggles full screen through ToggleContainerTask, or
 * toggles full screen at once and brings input back through ShowInputTask.
 */
package com.evrarel.fancytext.keyboard.container.funpic

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.base.BaseListAdapter
import com.evrarel.fancytext.event.KeyboardContainerChangedEvent
import com.evrarel.fancytext.event.RefreshDiyListEvent
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.keyboard.container.IMEContainer
import com.evrarel.fancytext.keyboard.container.funpic.adapter.BlankHeaderDecoration
import com.evrarel.fancytext.keyboard.container.funpic.adapter.DiyPicAdapter
import com.evrarel.fancytext.keyboard.container.funpic.holder.DiyPicHolder
import com.evrarel.fancytext.keyboard.helper.KeyboardHelper
import com.evrarel.fancytext.ui.activity.HomeActivity
import com.evrarel.fancytext.util.FileOpUtils
import com.evrarel.fancytext.util.getString2
import kotlinx.android.synthetic.main.empty_keyboard_diy.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.util.Collections

@SuppressLint("ViewConstructor")
class FunDiyRecyclerContainer(context: Context) : KbFunBaseContainer<DiyPicHolder, File>(context), View.OnClickListener {

    init {
        // Registered at construction, so refresh events can arrive before or after the base
        // container finishes its own setup.
        EventBus.getDefault().register(this)
    }

    override fun createEmptyView(inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.empty_keyboard_diy, this, false).apply {
            bt_try.setOnClickListener(this@FunDiyRecyclerContainer)
            bt_try.text = getString2(R.string.tip_start_diy)
        }
    }

    override fun onInitContainer() {
        xRecyclerView.setLoadingMoreEnabled(false)
        xRecyclerView.addItemDecoration(BlankHeaderDecoration())
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.bt_try -> {
                // The false branch hides the keyboard window and starts HomeActivity from the
                // application context, which needs FLAG_ACTIVITY_NEW_TASK because that context is
                // not an Activity.
                if (!KeyboardHelper.isImeOwnedByApp()) {
                    FTKeyboardService.getInstance()?.hideWindow()
                    FTApplication.application.startActivity(Intent(FTApplication.application, HomeActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    })
                    // After 500 ms the stateless task looks up the service instance again at run
                    // time, so it does nothing if no instance exists by then.
                    FTApplication.application.handler.postDelayed(ToggleContainerTask, 500)
                } else {
                    FTKeyboardService.getInstance()?.keyboardContainer?.apply {
                        // Full screen is toggled back to the normal toolbar. Otherwise the window
                        // is hidden, made full screen and the dismiss background shown, and 700 ms
                        // later ShowInputTask shows the input again.
                        if (isFullScreen()) {
                            toolbarController?.showNormalToolbar()
                            resetKeyboard()
                        } else {
                            FTKeyboardService.getInstance()?.hideWindow()
                            applyFullScreen(true)
                            mClickDismissBg?.visibility = View.VISIBLE
                            FTApplication.application.handler.postDelayed(ShowInputTask(this), 700)
                        }
                        // Posted in both branches, so subscribers hear of every toggle.
                        EventBus.getDefault().post(KeyboardContainerChangedEvent())
                    }
                }
            }
        }
    }

    /**
     * Does the same toggle as the click branch, but without hiding the window or showing the
     * dismiss background.
     */
    internal object ToggleContainerTask: Runnable {
        override fun run() {
            FTKeyboardService.getInstance()?.keyboardContainer?.apply {
                if (isFullScreen()) {
                    toolbarController?.showNormalToolbar()
                    resetKeyboard()
                } else {
                    applyFullScreen(true)
                }

                EventBus.getDefault().post(KeyboardContainerChangedEvent())
            }
        }
    }

    /**
     * Keeps the container captured at click time. The window token comes from the current service
     * instance, so it is null when none exists.
     */
    internal class ShowInputTask(private val container: IMEContainer): Runnable {
        override fun run() {
            val im: InputMethodManager = FTApplication.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            im.showSoftInputFromInputMethod(FTKeyboardService.getInstance()?.windowToken, 0)

            container.toolbarController?.showNormalToolbar()
            container.resetKeyboard()
        }
    }

    /**
     * Sorts newest first. For example, o1 at 2000 and o2 at 1000 gives dif = 1000, which returns
     * -1, so o1 sorts first. Mapping the sign avoids cutting the Long difference down to an Int.
     * Null files throw through !!.
     */
    class LastModifiedComparator: Comparator<File?> {
        override fun compare(o1: File?, o2: File?): Int {
            val dif = o1!!.lastModified()-o2!!.lastModified()
            return when {
                dif > 0 -> -1
                dif < 0 -> 1
                else -> 0
            }
        }
    }

    override fun renderData(datas: ArrayList<File>) {
        mFunPicBaseAdapter?.setItems(datas)
        if (datas.isEmpty()) {
            hideContent()
            showEmpty()
        } else {
            showContent()
            hideEmpty()
        }

        // Stops the pull-to-refresh spinner after every render, whether the list is empty or not.
        mRefreshLayout?.isRefreshing = false
    }

    override fun getAdapter(): BaseListAdapter<DiyPicHolder, File> {
        return DiyPicAdapter(context)
    }

    override fun getData(): ArrayList<File> {
        val fs = ArrayList<File>()
        val diyDir = File(FileOpUtils.getDiyDirectory())
        // listFiles returns null for a path that is not a readable directory. The check leaves the
        // list empty in that case, and for an empty directory, so the empty view shows.
        if (diyDir.isDirectory && diyDir.listFiles()?.isNotEmpty() == true) {
            fs.addAll(diyDir.listFiles().toList())
        }
        Collections.sort(fs, LastModifiedComparator())

        return fs
    }

    /**
     * MAIN thread mode keeps renderData's view changes on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyRefreshDiyListEvent(event: RefreshDiyListEvent) {
        renderData(getData())
    }
}
