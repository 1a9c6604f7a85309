/*
 * Shows picture files in a RecyclerView. onCreateViewHolder delegates to createHolder, which
 * inflates item_keyboard_fun_diy and wraps it in a DiyPicHolder with the adapter's context.
 * onBindViewHolder delegates to bindHolder, which passes the File at that position to the holder.
 */
package com.evrarel.fancytext.keyboard.container.funpic.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.evrarel.fancytext.R
import com.evrarel.fancytext.base.BaseListAdapter
import com.evrarel.fancytext.keyboard.container.funpic.holder.DiyPicHolder

import java.io.File

/**
 * Each entry in datas must be a File for bindPic.
 */
class DiyPicAdapter(private var context: Context): BaseListAdapter<DiyPicHolder, File>() {

    fun createHolder(parent: ViewGroup, viewType: Int): DiyPicHolder {
        val v = inflater.inflate(R.layout.item_keyboard_fun_diy, parent, false)
        return DiyPicHolder(context, v)
    }

    fun bindHolder(holder: DiyPicHolder, position: Int) {
        holder.bindPic(items[position])
    }

    override fun onBindViewHolder(holder: DiyPicHolder?, position: Int) {
        // The cast makes the nullable parameter non-null, so a null holder throws here instead of
        // reaching bindHolder.
        bindHolder(holder as DiyPicHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiyPicHolder {
        return createHolder(parent, viewType)
    }
}
