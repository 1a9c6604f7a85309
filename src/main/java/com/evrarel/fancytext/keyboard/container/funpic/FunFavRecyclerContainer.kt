/*
 * Lists the favourite fun pictures stored in the database inside the keyboard, in reverse of the
 * order the DAO query returns. Its empty view hides the try button and shows the empty-favourites
 * text. It registers for EventBus in onInitContainer rather than at construction. An
 * AddFavFunEvent reloads the whole list, and a RefreshFunPicNewEvent only clears the new flag on
 * one shown item.
 */
package com.evrarel.fancytext.keyboard.container.funpic

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.evrarel.fancytext.R
import com.evrarel.fancytext.base.BaseListAdapter
import com.evrarel.fancytext.bean.FunPicData
import com.evrarel.fancytext.db.FancyDBUtil
import com.evrarel.fancytext.event.AddFavFunEvent
import com.evrarel.fancytext.event.RefreshFunPicNewEvent
import com.evrarel.fancytext.keyboard.container.funpic.adapter.BlankHeaderDecoration
import com.evrarel.fancytext.ui.adapter.FunAdapter
import com.evrarel.fancytext.ui.funpic.FunPicViewHolder
import com.evrarel.fancytext.util.getString2
import kotlinx.android.synthetic.main.empty_keyboard_diy.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@SuppressLint("ViewConstructor")
class FunFavRecyclerContainer(context: Context) : KbFunBaseContainer<FunPicViewHolder, FunPicData>(context) {

    override fun createEmptyView(inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.empty_keyboard_diy, this, false).apply {
            bt_try.visibility = View.GONE
            tv_empty.text = getString2(R.string.tip_empty_fav)
        }
    }

    override fun onInitContainer() {
        xRecyclerView.setLoadingMoreEnabled(false)
        xRecyclerView.addItemDecoration(BlankHeaderDecoration())

        // Registered here, so events reach this container only after the base class has called
        // onInitContainer.
        EventBus.getDefault().register(this)
    }

    override fun renderData(datas: ArrayList<FunPicData>) {
        mFunPicBaseAdapter?.setItems(datas)
        if (datas.isEmpty()) {
            hideContent()
            showEmpty()
        } else {
            showContent()
            hideEmpty()
        }

        mRefreshLayout?.isRefreshing = false
    }

    override fun getAdapter(): BaseListAdapter<FunPicViewHolder, FunPicData>? {
        return FunAdapter(context)
    }

    override fun getData(): ArrayList<FunPicData> {
        return FancyDBUtil.funPicDao.queryFavorites().apply {
            // Reverses the list returned by the query in place, with no copy.
            reverse()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyAddFavFunEvent(event: AddFavFunEvent) {
        renderData(getData())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyRefreshFunPicNewEvent(event: RefreshFunPicNewEvent) {
        // Scans the adapter's current items for the first one whose uuid matches and is still
        // marked new. It clears that flag, redraws the whole list and stops. Later duplicates are
        // left as they are, and when nothing matches nothing is redrawn.
        mFunPicBaseAdapter?.let { adapter ->
            val len = adapter.items.size
            for (i in 0 until len) {
                val data = adapter.items[i]
                if (event.uuid == data.uuid && data.new) {
                    data.new = false
                    adapter.notifyDataSetChanged()
                    break
                }
            }
        }
    }

}
