/*
 * Shows ThemeData items, inflating item_home_themes for each row into a ThemeViewHolder that holds
 * the activity. Creation and binding go through createHolder and bindHolder, which the
 * RecyclerView overrides call after unwrapping their nullable arguments.
 */
package com.evrarel.fancytext.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.evrarel.fancytext.R
import com.evrarel.fancytext.base.BaseListAdapter
import com.evrarel.fancytext.bean.ThemeData
import com.evrarel.fancytext.ui.activity.BaseActivity
import com.evrarel.fancytext.ui.funpic.ThemeViewHolder

class ThemeAdapter(private val activity: BaseActivity): BaseListAdapter<ThemeViewHolder, ThemeData>() {

    fun createHolder(parent: ViewGroup, viewType: Int): ThemeViewHolder {
        val itemView = inflater.inflate(R.layout.item_home_themes, parent, false)
        return ThemeViewHolder(activity, itemView)
    }

    fun bindHolder(holder: ThemeViewHolder, position: Int) {
        val data = items[position]
        holder.bind(data)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ThemeViewHolder {
        return createHolder(parent!!, viewType)
    }

    override fun onBindViewHolder(holder: ThemeViewHolder?, position: Int) {
        // The cast throws on a null holder, so bindHolder only ever gets a real ThemeViewHolder.
        bindHolder(holder as ThemeViewHolder, position)
    }

}
