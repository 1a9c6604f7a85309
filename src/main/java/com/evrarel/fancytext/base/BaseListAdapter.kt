/*
 * Base RecyclerView adapter holding one item list whose size is the item count. Every change made
 * through the three item methods calls notifyDataSetChanged for a full redraw.
 */
package com.evrarel.fancytext.base

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import com.evrarel.fancytext.FTApplication

/**
 * 所有列表的适配器的基类
 */

abstract class BaseListAdapter<VH: RecyclerView.ViewHolder, T> : RecyclerView.Adapter<VH>() {
    private var mItems = ArrayList<T>()
    val inflater: LayoutInflater = LayoutInflater.from(FTApplication.application)

    val items: ArrayList<T>
        get() = mItems

    @Synchronized
    fun setItems(vItems: ArrayList<T>?) {
        // A null list is ignored. An empty list is stored and clears the adapter. The caller's
        // list object itself is kept, so later addItems calls append into it.
        vItems?.run {
            mItems = this
            notifyDataSetChanged()
        }
    }

    @Synchronized
    fun replaceItems(vItems: ArrayList<T>?) {
        vItems?.let {
            // This differs from setItems only in ignoring an empty list, which leaves the current
            // items shown.
            if (it.isEmpty()) return

            mItems = it
            notifyDataSetChanged()
        }
    }

    @Synchronized
    fun addItems(vItems: ArrayList<T>?) {
        vItems?.let {
            mItems.addAll(it)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return mItems.size
    }
}
