/*
 * Shows a list of File items, each inflated from item_home_diy into a DiyViewHolder that receives
 * the hosting activity. The RecyclerView overrides unwrap their nullable arguments and hand off to
 * createHolder and bindHolder, which do the work.
 */
package com.evrarel.fancytext.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.evrarel.fancytext.R
import com.evrarel.fancytext.base.BaseListAdapter
import com.evrarel.fancytext.ui.activity.BaseActivity
import com.evrarel.fancytext.ui.funpic.DiyViewHolder
import java.io.File

class DiyAdapter(private val activity: BaseActivity): BaseListAdapter<DiyViewHolder, File>() {

    fun createHolder(parent: ViewGroup, viewType: Int): DiyViewHolder {
        val itemView = inflater.inflate(R.layout.item_home_diy, parent, false)
        return DiyViewHolder(activity, itemView)
    }

    fun bindHolder(holder: DiyViewHolder, position: Int) {
        // Position indexes the inherited items list directly, so it must lie within that list's
        // bounds.
        val diyPic = items[position]
        holder.bind(diyPic)
    }

    override fun onBindViewHolder(holder: DiyViewHolder?, position: Int) {
        bindHolder(holder as DiyViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): DiyViewHolder {
        return createHolder(parent!!, viewType)
    }

}
