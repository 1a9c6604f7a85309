/*
 * Displays one sticker category as a vertical grid of seven columns and passes taps to the
 * keyboard. The adapter binds each cell either from a packaged drawable (default list) or from the
 * current skin by name. It sizes rows to a third of the height it is given and stores the name in
 * the view holder. The holder's click sends that name to the keyboard container's preview.
 */
package com.evrarel.fancytext.keyboard.container.fancyemoji

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.evrarel.fancytext.R
import com.evrarel.fancytext.base.BaseListAdapter
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.keyboard.skin.KeyImageHelper
import com.evrarel.fancytext.util.AppUtils

/**
 * RecycleView
 * 表情中嵌套一个表情视图
 */
@SuppressLint("ViewConstructor")
@Suppress("PrivatePropertyName")
class FancyEmojiRecyclerContainer(context: Context?, imgRes: List<String>?, height : Int, isDefaultEmojiList : Boolean) : RecyclerView(context) {

    // 每行列数
    private val spanCount = 7

    /**
     * imgRes must be non-null; the height and default flag are passed straight to the adapter.
     */
    init {
        layoutManager = GridLayoutManager(this.context, spanCount, RecyclerView.VERTICAL, false)
        this.adapter = EmojiAdapter(imgRes!!, height, isDefaultEmojiList)
    }

    /**
     * Rebinding every cell reloads the skin images after a skin change.
     */
    fun refresh() {
        this.adapter.notifyDataSetChanged()
    }

    class EmojiAdapter(imgResName: List<String>, height: Int, isDefaultEmojiList : Boolean) : BaseListAdapter<EmojiViewHolder, String>() {
        private val rowsPerPage = 3
        private val imageResNames = imgResName
        private val itemHeight = height
        /**
         * When true, images come from drawableIds by position instead of by name. The name list
         * must then have no more than 18 entries, and the names are still used for clicks.
         */
        private val useDrawableIds = isDefaultEmojiList

        // 默认表情资源(18个)
        private val drawableIds = listOf(R.drawable.sticky_emoji_01, R.drawable.sticky_emoji_02, R.drawable.sticky_emoji_03, R.drawable.sticky_emoji_04, R.drawable.sticky_emoji_05, R.drawable.sticky_emoji_06, R.drawable.sticky_emoji_07,
                R.drawable.sticky_emoji_08, R.drawable.sticky_emoji_09, R.drawable.sticky_emoji_10, R.drawable.sticky_emoji_11, R.drawable.sticky_emoji_12, R.drawable.sticky_emoji_13, R.drawable.sticky_emoji_14,
                R.drawable.sticky_emoji_15, R.drawable.sticky_emoji_16, R.drawable.sticky_emoji_17, R.drawable.sticky_emoji_18)


        override fun getItemCount(): Int {
            return imageResNames.size
        }

        fun bindHolder(holder: EmojiViewHolder, position: Int) {
            if (useDrawableIds) {
                holder.emojiImage?.setImageResource(drawableIds[position])
            } else {
                val imageButtonName = imageResNames[position]
                KeyImageHelper.showImage(imageButtonName, holder.emojiImage!!)
            }
            // Both branches store the name, so a tap sends the name even when the image came from
            // a drawable id.
            holder.setEmojiName(imageResNames[position])
        }

        // 格子布局
        fun buildHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
            val itemView = inflater.inflate(R.layout.item_fancy_emoji, parent, false)
            // Each row gets one third of the pager height. For example, 600 px gives 200 px rows,
            // so the 18 default stickers (rows of 7, 7 and 4) fill one page. A height of 0,
            // MATCH_PARENT or WRAP_CONTENT divides to 0, and the layout's own item height is kept.
            if (itemHeight / rowsPerPage > 0) itemView.layoutParams.height = itemHeight / rowsPerPage
            return EmojiViewHolder(itemView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
            return buildHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
            bindHolder(holder, position)
        }
    }

    class EmojiViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener{

        var emojiImage: ImageView? = null
            private set
        /**
         * Stays empty until setEmojiName runs, and onClick ignores taps while it is empty.
         */
        private var emojiName: String = ""
        private var isPlaceholder: Boolean = true

        init {
            emojiImage = view.findViewById(R.id.iv_emoji)
            emojiImage?.setOnClickListener(this)
        }
        fun setEmojiName(imageRes : String ) {
            emojiName = imageRes
            isPlaceholder = false
        }

        override fun onClick(v: View?) {
            if (!TextUtils.isEmpty(emojiName)) {
                // 埋点上报：选择贴纸
                AppUtils.logEvent("键盘_选贴纸")
                // The preview is chosen by resource name, not by drawable id.
                FTKeyboardService.getInstance()!!.keyboardContainer?.setPreviewDrawable(emojiName)
            }
        }
    }
}
