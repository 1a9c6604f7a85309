/*
 * Shows image paths or URLs in a RecyclerView on top of BaseListAdapter, which supplies items and
 * inflater. onCreateViewHolder delegates to createHolder, which inflates item_keyboard_fun_diy
 * into a DiyPathHolder. onBindViewHolder delegates to bindHolder, which hands the string at that
 * position to the holder.
 */
package com.evrarel.fancytext.keyboard.container.funpic.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.evrarel.fancytext.R
import com.evrarel.fancytext.base.BaseListAdapter
import com.evrarel.fancytext.keyboard.container.funpic.holder.DiyPathHolder

class DiyPathAdapter(private var context: Context): BaseListAdapter<DiyPathHolder, String>() {

    fun createHolder(parent: ViewGroup, viewType: Int): DiyPathHolder {
        val v = inflater.inflate(R.layout.item_keyboard_fun_diy, parent, false)
        return DiyPathHolder(context, v)
    }

    fun bindHolder(holder: DiyPathHolder, position: Int) {
        holder.bindImage(items[position])
    }

    override fun onBindViewHolder(holder: DiyPathHolder?, position: Int) {
        // A null holder fails this cast and throws before binding.
        bindHolder(holder as DiyPathHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiyPathHolder {
        return createHolder(parent, viewType)
    }
}
