/*
 * Shows FunPicData items in a list, each inflated from item_home_fun into a FunPicViewHolder built
 * with the given context. The RecyclerView callbacks force-unwrap or cast their nullable arguments
 * and forward them to createHolder and bindHolder.
 */
package com.evrarel.fancytext.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.evrarel.fancytext.R
import com.evrarel.fancytext.base.BaseListAdapter
import com.evrarel.fancytext.bean.FunPicData
import com.evrarel.fancytext.ui.funpic.FunPicViewHolder

class FunAdapter(private val context: Context): BaseListAdapter<FunPicViewHolder, FunPicData>() {

    fun createHolder(parent: ViewGroup, viewType: Int): FunPicViewHolder {
        val itemView = inflater.inflate(R.layout.item_home_fun, parent, false)
        return FunPicViewHolder(context, itemView)
    }

    fun bindHolder(holder: FunPicViewHolder, position: Int) {
        val data = items[position]
        holder.bind(data)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): FunPicViewHolder {
        // A null parent throws here before inflation starts.
        return createHolder(parent!!, viewType)
    }

    override fun onBindViewHolder(holder: FunPicViewHolder?, position: Int) {
        bindHolder(holder as FunPicViewHolder, position)
    }

}
