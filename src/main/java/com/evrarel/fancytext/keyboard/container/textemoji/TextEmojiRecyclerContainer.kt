/*
 * Shows one text-emoji category as a seven-column grid and sends a tapped emoji to whichever
 * editor the keyboard is serving. The container copies the category's strings into a list that it
 * shares with its adapter. The adapter sizes each cell from the height it is given and hands each
 * view holder its emoji and category title. On a tap, the holder inserts the emoji into the
 * keyboard's own edit box or commits it to the current input connection, then posts a recent-emoji
 * event.
 */
package com.evrarel.fancytext.keyboard.container.textemoji

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.TextView
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.base.BaseListAdapter
import com.evrarel.fancytext.bean.TextEmojiCategoryData
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.keyboard.event.AddRecentEmojiEvent
import com.evrarel.fancytext.ui.adapter.FancyGridLayoutManager
import com.evrarel.fancytext.util.AppUtils
import org.greenrobot.eventbus.EventBus

@SuppressLint("ViewConstructor")
class TextEmojiRecyclerContainer(context: Context?, val textEmojiCategoryData: TextEmojiCategoryData, height: Int) : RecyclerView(context) {

    //表情网格view
    private val columnCount = 7

    /**
     * This one list instance is handed to the adapter in init, so refresh refills it in place
     * rather than replacing it, and the adapter sees the new contents.
     */
    private val emojiList = arrayListOf<String>()
    /**
     * Order matters here: emojiList must be filled before the adapter is built so the first layout
     * already has items.
     */
    init {
        this.layoutManager = FancyGridLayoutManager(context, columnCount, RecyclerView.VERTICAL, false)
        loadEmojis()
        this.adapter = EmojiAdapter(emojiList, textEmojiCategoryData, height)
    }

    /**
     * A null category content is replaced with an empty list on the shared data object, so later
     * reads with !! cannot throw.
     */
    private fun loadEmojis() {
        if (textEmojiCategoryData.content == null) {
            textEmojiCategoryData.content = arrayListOf()
        }
        emojiList.clear()
        if (textEmojiCategoryData.content!!.isNotEmpty()) emojiList.addAll(textEmojiCategoryData.content!!)
    }

    fun refresh() {
        loadEmojis()
        // The adapter is set in init, so it is non-null whenever refresh can be called.
        adapter!!.notifyDataSetChanged()
    }

    class EmojiAdapter(private var emojiList: ArrayList<String>, private val textEmojiCategoryData: TextEmojiCategoryData, private var height: Int) : BaseListAdapter<EmojiViewHolder, String>() {

        private val rowsPerPage = 3
        override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
            bindEmojiViewHolder(holder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
            return createEmojiViewHolder(parent, viewType)
        }

        override fun getItemCount(): Int = emojiList.size

        fun createEmojiViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
            val view = inflater.inflate(R.layout.item_text_emoji, parent, false)
            // Fits three rows into the given height, e.g. 600 px gives 200 px cells; a height
            // under 3 gives 0, and the inflated layout keeps its own height.
            if (height / rowsPerPage > 0) {
                view.layoutParams.height = height / rowsPerPage
            }
            return EmojiViewHolder(view)
        }

        fun bindEmojiViewHolder(holder: EmojiViewHolder, position: Int) {
            val data = emojiList[position]
            holder.emojiText.text = data
            // Stores the text and title for onClick, since the holder is reused for other
            // positions.
            holder.bindEmoji(data, textEmojiCategoryData.title)
        }
    }

    class EmojiViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val emojiText: TextView = itemView.findViewById(R.id.tv_emoji)
        private var pendingEmoji: CharSequence = ""
        private var pendingTitle: String? =""

        init {
            this.emojiText.setOnClickListener(this)
        }

        fun bindEmoji(emoji: CharSequence, title: String?) {
            pendingEmoji = emoji
            pendingTitle = title
        }

        override fun onClick(v: View?) {
            // Joins title and adapter position, e.g. title "A" at position 3 gives "A3"; a null
            // title becomes the text "null".
            val typeValue = pendingTitle + position
            AppUtils.logEvent("表情键_点表情",
                    "分类_编号", typeValue)
            val inputConnection: InputConnection?
            val editText: EditText?

            if (FTKeyboardService.getInstance()?.currentPackageName == FTApplication.application.packageName) {
                editText = FTKeyboardService.getInstance()?.keyboardContainer?.mKeyboardEdit
                if (editText != null) {
                    editText.text.insert(editText.selectionStart, pendingEmoji)
                }
            } else {
                inputConnection = FTKeyboardService.getInstance()?.currentInputConnection
                // A newCursorPosition of 1 leaves the cursor just after the committed emoji.
                inputConnection?.commitText(pendingEmoji, 1)
            }
            // Posted whether or not an editor or connection was found.
            EventBus.getDefault().post(AddRecentEmojiEvent(pendingEmoji.toString()))
        }
    }
}
