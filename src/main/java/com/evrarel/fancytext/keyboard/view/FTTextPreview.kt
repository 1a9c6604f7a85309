/*
 * Lays out typed text as rows of per-character image tiles (at most four rows) and draws them,
 * together with movable sticker images, a background, a border and a blinking cursor. Edits go
 * through insertChar, deleteChar or showText into updateText, which calls layoutText to rebuild
 * one CharInfo box per character, resizes the view's height to fit text and stickers, snapshots
 * the state and redraws. onDraw asks drawItem for each box, and drawItem gets its image from
 * loadDrawable, which is backed by DrawableCache. Touches go through a GestureDetector to
 * CursorGestureListener: a tap places the cursor with findCharIndex or picks a sticker, and a
 * scroll drags the selected sticker. cursorIndex means the slot after charInfos[cursorIndex]; -1
 * is before the first character, and Integer.MAX_VALUE is the empty row above a leading line
 * break. onFinishInflate must run before touches arrive, because it creates the gesture detector
 * and starts the run() blink loop.
 */
package com.evrarel.fancytext.keyboard.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.keyboard.skin.KeyImageHelper
import com.evrarel.fancytext.keyboard.view.bitmap.DrawableCache
import com.evrarel.fancytext.ninepatch.NinePatchHelper
import com.evrarel.fancytext.util.DisplayUtils
import com.evrarel.fancytext.util.ImageUtils
import com.evrarel.fancytext.util.showToast
import com.evrarel.frame.util.Logger

class FTTextPreview(context: Context, attrs: AttributeSet): View(context, attrs), Runnable {

    /**
     * Read while the view is being constructed, when width is still 0, so in practice this takes
     * the screen width from FTApplication.
     */
    private val screenWidth = if (width == 0) FTApplication.screenSize.x else width
    /**
     * Lazy so that padding is read at first use, not during construction; for example a 1080
     * screen with 30 px padding on each side gives 1020.
     */
    private val lineWidthLimit by lazy {
        screenWidth - paddingLeft - paddingRight
    }
    /**
     * Base tile width, using integer division: 1020/15 gives 68. getCharWidth scales it and
     * charHeight doubles it.
     */
    private val mStandardWidth by lazy {
        lineWidthLimit/charHeightRatio
    }

    /**
     * Stickers in drawing order; later entries are drawn on top, and stickerIndex points into this
     * list.
     */
    private val stickers = ArrayList<StickerInfo>()

    /**
     * The string currently laid out; layoutText keeps it index-aligned with charInfos.
     */
    private var text = ""
    /**
     * Set by layoutText when a row wrapped because of width; onDraw then stretches the border to
     * the full line width.
     */
    private var overflowed = false
    /**
     * Set when adding a space would push its row past lineWidthLimit; layoutText then rejects the
     * whole text.
     */
    private var appendBlankEnd = false

    /**
     * One box per character of text, in the same order, with row-ordered y values; findCharIndex
     * relies on this order for its binary search.
     */
    private val charInfos = ArrayList<CharInfo>()
    /**
     * Right-most character edge from the last accepted layout; getCaptureImage crops the width to
     * it.
     */
    private var maxLineRight = 0

    /**
     * See the cursor convention above; -1 also stands for an empty text.
     */
    private var cursorIndex = -1
    private var cursorWidth = 0
    private val blinkInterval = 500L
    private var cursorBlinkOn = false
    private val maxLines = 4
    private val charHeightRatio = 15
    private var suggestBackground: Drawable? = null
    private var suggestBorder: Drawable? = null
    private var cursorDrawable: Drawable? = null
    /**
     * The last snapshot of text, stickers and cursor; reloadDrawables restores from it.
     */
    private var savedState: PreviewState? = null

    private var stickerMode = false
    private var stickerIndex = 0
    private var stickerBorder: Drawable? = null
    private var moveIcon: Drawable? = null
    /**
     * True only while getCaptureImage builds the drawing cache, so onDraw leaves the cursor out of
     * the captured image.
     */
    private var capturing = false

    private val maxStickers = 20

    private lateinit var gestureDetector: GestureDetector

    /**
     * Lets callers see that the last insert was refused because a space overflowed its row.
     */
    var appendBlankEndOfLine: Boolean
        get() = appendBlankEnd
        set(value) {
            appendBlankEnd = value
        }

    /**
     * Posted with a delay by deleteChar once everything is deleted.
     */
    private val autoSwitchRunnable = Runnable {
        switchToTextKeyboard()
    }

    /**
     * Row height is twice the base width: 68 px wide tiles give 136 px rows.
     */
    private val charHeight: Int
        get() = (lineWidthLimit/charHeightRatio)*2

    /**
     * Maps a tap to a cursor index: -100 when there are no characters, Integer.MAX_VALUE for the
     * empty first row above a leading line break, a negative binary-search result when no box
     * matches, otherwise the index of the character the cursor should follow.
     */
    private fun findCharIndex(event: MotionEvent): Int {
        if (charInfos.isEmpty()) return -100

        // A leading line break is laid out on row 1, so its box minus one row height covers row 0,
        // the empty row it created.
        val firstChar = charInfos[0]
        // 处理第一行输入回车的特殊情况
        if (firstChar.character == '\n') {
            if (firstChar.y - firstChar.height < event.y && firstChar.bottom - firstChar.height > event.y) {
                switchToTextKeyboard()
                return Integer.MAX_VALUE
            }
        }

        // The comparator returns -1 when the box lies before the tap, so the search goes right, 1
        // when it lies after, and 0 on a hit. Rows are compared by y first, then x within the row.
        // A line break has zero width and sits at the start of the next row, so it defers to the
        // following character on the same row. A tap past the end of a row hits that row's last
        // box.
        var index = charInfos.binarySearch {
            when {
                it.y > event.y -> 1
                it.bottom > event.y -> {
                    // Looks up the box's position by equals (character plus geometry) so the
                    // comparator can inspect the next box.
                    val nextCharIndex = charInfos.indexOf(it)
                    var nextChar: CharInfo? = null
                    if (nextCharIndex < charInfos.size - 1) {
                        nextChar = charInfos[nextCharIndex + 1]
                    }
                    // 如果是回车符 并且下一个字符和它是同一行及不比较 左右，往下走
                    if (it.character == '\n' && nextChar != null && nextChar.bottom == it.bottom) {
                        -1
                    } else if (it.character == '\n' && nextChar != null && nextChar.bottom != it.bottom) {
                        // 如果是回车符并且下一个字符在另一行，就命中当前字符
                        0
                    } else if (it.character == '\n' && nextChar == null) {
                        // 最后一个回车符，返回
                        0
                    }  else if (it.x > event.x) {
                        1
                    } else if (it.right < event.x && nextChar != null && nextChar.bottom == it.bottom) {
                        -1
                    } else if (it.right < event.x && nextChar == null) {
                        0
                    } else if (it.right < event.x && nextChar != null && nextChar.bottom != it.bottom) {
                        0
                    } else {
                        0
                    }
                }
                else -> -1
            }
        }

        // Counts the boxes, so the bounds check below also covers Integer.MAX_VALUE results.
        val length = charInfos.count()
        // 没有命中任何字符，直接返回
        if (index < 0) {
            return index
        }
        // 如果当前字符索引在text的范围之内
        if (length > index) {
            // 点在字符的左半边时，光标落在前一个字符之后
            if (event.x < charInfos[index].let { it.x + it.width/2 }) {
                index--
            }
        }

        return index
    }

    /**
     * Looks up the image key in DrawableCache first. Keys containing "sticky_emoji" are resolved
     * as app drawable resources by name, and only bitmap results are cached. Every other key comes
     * from KeyImageHelper and is cached when found. Returns null when no image exists.
     */
    private fun loadDrawable(item: LayoutBox): Drawable? {
        val key = getDrawableKey(item)
        var drawable: Drawable? = DrawableCache.get(key)
        if (drawable != null) {
            return drawable
        }

        if (key.contains("sticky_emoji")) {
            val resId = resources.getIdentifier(key, "drawable", context.packageName)
            drawable = ContextCompat.getDrawable(FTApplication.application, resId)
            if (drawable != null && drawable is BitmapDrawable) {
                DrawableCache.put(key, drawable)
            }
        } else {
            val bitmapDrawable = KeyImageHelper.getDrawable(key)
            if (bitmapDrawable != null) {
                DrawableCache.put(key, bitmapDrawable)
            }
            drawable = bitmapDrawable
        }

        return drawable
    }

    /**
     * Spaces and line breaks take up layout width but draw nothing, and boxes without an image are
     * skipped. index is the item's position within its own list, so only the selected sticker in
     * sticker mode gets the border and the move handle.
     */
    private fun drawItem(item: LayoutBox, index: Int, canvas: Canvas): Boolean {
        if (item is CharInfo) {
            if (item.character == ' ' || item.character == '\n') {
                return true
            }
        }
        val drawable = loadDrawable(item) ?: return true
        drawable.setBounds(item.x, item.y, item.x + item.width, item.y + item.height)
        drawable.draw(canvas)

        if (stickerMode && stickerIndex == index && item is StickerInfo) {
            stickerBorder?.run {
                setBounds(item.x, item.y, item.x + item.width, item.y + item.height)
                draw(canvas)
            }

            // icon
            moveIcon?.run {
                // Centres the move icon on the sticker's bottom-right corner, so half of it hangs
                // outside the sticker.
                val left = item.x + item.width - intrinsicWidth/2
                val top = item.y + item.height - intrinsicHeight/2
                setBounds(left, top, left + intrinsicWidth, top + intrinsicHeight)
                draw(canvas)
            }
        }

        return true
    }

    /**
     * Builds the image name for a box: stickers use their own name, digits map to
     * "sticky_num_<digit>", listed punctuation maps to a named tile, lowercase letters to
     * "sticky_low_<c>" and others to "sticky_up_<lowercased c>", so 'A' gives "sticky_up_a".
     */
    private fun getDrawableKey(item: LayoutBox): String {
        if (item is StickerInfo) {
            return item.drawableName
        }

        if (item is CharInfo) {
            if (Character.isDigit(item.character)) {
                return "sticky_num_${item.character}"
            }

            return "sticky_" + when (item.character) {
                '_' -> "char_lowline"
                '#' -> "char_number"
                '.' -> "char_fullstop"
                '&' -> "char_amp"
                '*' -> "char_asterisk"
                '@' -> "char_at"
                '%' -> "char_percent"
                '+' -> "char_plus"
                ',' -> "char_comma"
                '$' -> "char_dollar"
                '?' -> "char_question"
                '!' -> "char_excla"
                '=' -> "char_equals"
                '\'' -> "char_single"
                '"' -> "char_double"
                ':' -> "char_colon"
                ';' -> "char_semicolon"
                else -> {
                    if (Character.isDigit(item.character)) {
                        "${item.character}"
                    } else {
                        if (Character.isLowerCase(item.character)) {
                            "low_${item.character}"
                        } else {
                            "up_${Character.toLowerCase(item.character)}"
                        }
                    }
                }
            }
        }

        return ""
    }

    /**
     * Narrow glyphs get 70% of the base width and M and W get 150%: with a base of 68 that is 47
     * and 102 px.
     */
    private fun getCharWidth(c: Char): Int {
        when (c) {
            ' ', 'I' -> return mStandardWidth*7/10
            'l', 'i' -> return mStandardWidth*7/10
            'M', 'W' -> return mStandardWidth*3/2
        }

        return mStandardWidth
    }

    /**
     * Returns false and changes nothing when layoutText refuses the text. Otherwise the height
     * becomes the larger of the text's bottom plus bottom padding (or one padded row when only
     * stickers exist) and the lowest sticker's bottom. Assigning layoutParams again requests a new
     * layout. Empty content leaves sticker mode, hides the view if no sticker is left and switches
     * the keyboard back.
     */
    private fun updateText(newText: String): Boolean {
        if (!layoutText(newText)) {
            return false
        }

        // Grouped as (text non-empty and laid out) or stickers present.
        if (text.length > 0 && charInfos.isNotEmpty() ||stickers.isNotEmpty()) {
            var stickerBottom = 0
            val height = if (text.isEmpty() && stickers.isNotEmpty()) {
                for (sticker in stickers) {
                    stickerBottom = Math.max(stickerBottom, sticker.bottom)
                }
                charHeight + paddingBottom + paddingTop
            } else {
                for (sticker in stickers) {
                    stickerBottom = Math.max(stickerBottom, sticker.bottom)
                }
                charInfos.last().bottom + paddingBottom
            }

            val realHeight = Math.max(height, stickerBottom)
            if (realHeight != layoutParams.height) {
                layoutParams.height = realHeight
                // Reassigning the same object goes through setLayoutParams, which triggers a
                // re-layout so the new height takes effect.
                layoutParams = layoutParams
            }

            visibility = View.VISIBLE
        } else {
            charInfos.clear()
            stickerMode = false
            if (stickers.isEmpty()) {
                visibility = View.GONE
            }
            switchToTextKeyboard()
        }
        saveState()
        postInvalidate()
        return true
    }

    /**
     * Places every character left to right from the padding corner and returns whether the text
     * was accepted; charInfos, text and maxLineRight are replaced only on success.
     */
    private fun layoutText(newText: String): Boolean {
        overflowed = false
        var inputText = newText
        if (newText.isEmpty()) {
            this.text = newText
            charInfos.clear()
            return true
        }

        val tmpInfos = ArrayList<CharInfo>()

        // ref is the pen position: the current row and the x and y where the next box starts.
        val ref = CharInfo(' ', 0, paddingLeft, paddingTop)
        val charHeight = charHeight

        var lineWidth = 0
        var maxRight = 0
        var lessChars = false
        var lineLimitReached = false
        var index = -1
        for (c in newText) {
            index++
            val info = CharInfo(c, ref.line, ref.x, ref.y)

            // A line break has zero width, so it adds nothing to its row and only starts a new
            // one.
            val w = when (c) {
                '\n' -> 0
                ' ' -> getCharWidth(' ')
                else -> getCharWidth(c)
            }
            lineWidth += w
            info.setSize(w, charHeight)
            // 如果插入空格后超出行宽，不插入，交给调用方处理行尾空格
            val space = c == ' '
            // A space that would overflow is refused instead of being wrapped; for example with a
            // 1020 limit, fourteen 68 px tiles (952) plus a 47 px space give 999 and fit, but one
            // more space does not.
            if (lineWidth > lineWidthLimit && space) {
                appendBlankEnd = true
                return false
            } else {
                appendBlankEnd = false
            }

            // 如果插入的行宽大于计算的行宽，或者为回车符, 换到下一行行首
            if (lineWidth > lineWidthLimit || c == '\n') {
                if (lineWidth > lineWidthLimit) {
                    overflowed = true
                }
                lineWidth =  w
                info.reset(info.line + 1, paddingLeft, info.y + charHeight)
                ref.copyCharFrom(info)
                // Rows are numbered from 0, so reaching row maxLines means a fifth row; index is
                // always less than the length inside this loop, so lessChars becomes true and the
                // text is refused.
                if (info.line >= maxLines) {
                    lineLimitReached = true
                    lessChars = (index) < newText.length
                }
            }

            // Advances the pen past this box, so the next box starts at its right edge.
            ref.x += w
            if (lineLimitReached) {
                // 超出最大行数，截掉剩余的字符
                inputText = newText.replaceRange(index until newText.length, "")
            } else {
                tmpInfos.add(info)
                maxRight = Math.max(maxRight, info.right)
            }
        }

        if (!lessChars) {
            charInfos.clear()
            charInfos.addAll(tmpInfos)
            this.text = inputText
            maxLineRight = maxRight
        }

        return !lessChars
    }

    /**
     * Copies the list, so later adds and removes don't change the snapshot; called after each edit
     * and at the end of each cursor-drawing pass.
     */
    private fun saveState() {
        val list = ArrayList<StickerInfo>()
        list.addAll(stickers)
        savedState = PreviewState(text, list, cursorIndex)
    }

    /**
     * Drops the snapshot as well, so a following restore in reloadDrawables finds nothing.
     */
    private fun reset() {
        text = ""
        setText("")
        cursorIndex = -1
        charInfos.clear()
        stickers.clear()
        savedState = null
    }

    /**
     * Does nothing when the keyboard service is not running, and leaves the fancy-digit keyboard
     * in place.
     */
    private fun switchToTextKeyboard() {
        val keyboardService = FTKeyboardService.getInstance()
        if (keyboardService != null) {
            val keyboardContainer = keyboardService.keyboardContainer
            if (keyboardContainer?.getKeyboardMode() != FTKeyboadView.KeyboardMode.FANCY_DIGIT) {
                keyboardContainer?.resetKeyboard()
            }
        }
    }

    private fun setText(value: String) {
        updateText(value)
    }

    /**
     * If the layout refuses showStr, text keeps its old value and the cursor goes to the end of
     * that old text.
     */
    fun showText(showStr: String) {
        setText(showStr)
        cursorIndex = text.length - 1
    }

    /**
     * Reloads every skin image; the border bitmap is scaled by screen width over 1080, so on a 720
     * px screen it is drawn at about 0.67 of its size.
     */
    fun reloadDrawables(clearText: Boolean = false) {
        if (clearText) {
            reset()
        }

        suggestBackground = KeyImageHelper.getDrawable("suggest_bg")
        val bmp = KeyImageHelper.decodeBitmapOrNull("suggest_border")
        bmp?.run {
            val scale = 1f * FTApplication.screenSize.x /1080
            val retBmp = ImageUtils.scaleBitmap(bmp, scale)
            retBmp?.run {
                suggestBorder = NinePatchHelper.toDrawable(FTApplication.application, retBmp)
            }
        }

        cursorDrawable = KeyImageHelper.getDrawable("sticky_cursor")

        stickerBorder = ContextCompat.getDrawable(FTApplication.application, R.drawable.icon_move_border)
        moveIcon = ContextCompat.getDrawable(FTApplication.application, R.drawable.icon_move)

        // Restores the last snapshot. Its stickers that the current list no longer holds are
        // appended (the snapshot shares the StickerInfo objects, so shown ones are not added
        // twice), and text and cursor are taken from the snapshot.
        savedState?.run {
            this@FTTextPreview.stickers.addAll(stickers.filter { saved -> this@FTTextPreview.stickers.none { it === saved } })
            setText(text)
            this@FTTextPreview.text = text
            this@FTTextPreview.cursorIndex = cursorIndex
            postInvalidate()
        }
    }

    /**
     * True only for a line break typed after some content exists.
     */
    fun isLineBreak(c: Char): Boolean {
        if (charInfos.isNotEmpty() && c == '\n') {
            return true
        }

        return false
    }

    /**
     * Deletes backwards from the cursor. In sticker mode, or while the emoji page is shown, it
     * removes the selected sticker and selects the last remaining one instead. Each path snapshots
     * the state.
     */
    fun deleteChar() {
        if (stickerMode || FTKeyboardService.getInstance()?.keyboardContainer?.inEmojiPage == true) {
            if (stickers.isEmpty()) {
                showToast(R.string.toast_choose_sticker_first)
                saveState()
                return
            }
            if (stickerIndex > -1 && stickerIndex < stickers.size) {
                stickers.removeAt(stickerIndex)
                stickerIndex = stickers.size - 1
            } else {
                showToast(R.string.toast_choose_sticker_first)
            }
            saveState()
            postInvalidate()
            return
        }

        if (cursorIndex < 0 && charInfos.isEmpty()) {
            showToast(R.string.toast_need_type_first)
            saveState()
            return
        }

        if (text.length > 0) {
            // The cursor sits above a leading line break: removing it keeps the cursor in that
            // slot only if another line break now leads.
            if (cursorIndex == Integer.MAX_VALUE) {
                setText(text.removeRange(0, 1))
                cursorIndex =  if (charInfos.size > 0 && charInfos[0].character == '\n') {
                    Integer.MAX_VALUE
                } else {
                    -1
                }
            } else if (cursorIndex == -1) {
                if (charInfos.size > 0 && charInfos[0].character == '\n') {
                    setText(text.removeRange(0, 1))
                    cursorIndex = -1
                }
            } else if (cursorIndex != 0) {
                if (cursorIndex in 0..(text.length - 1)) {
                    setText(text.removeRange(cursorIndex, cursorIndex + 1))
                    cursorIndex--
                }
            } else {
                // With the cursor after the first character and a line break next, removing that
                // character leaves the break leading, so the cursor moves to the Integer.MAX_VALUE
                // slot.
                if (charInfos.size > 1 && charInfos[1].character == '\n') {
                    setText(text.removeRange(cursorIndex, cursorIndex + 1))
                    cursorIndex = Integer.MAX_VALUE
                } else if (charInfos.size > 0) {
                    setText(text.removeRange(0, 1))
                    cursorIndex = -1
                }
            }
        }
        saveState()
        postInvalidate()

        // Removing pending callbacks first keeps repeated deletes on an empty text from queuing
        // several keyboard switches.
        if (text.isEmpty() && charInfos.isEmpty()) {
            val handler = FTApplication.application.handler
            handler.removeCallbacks(autoSwitchRunnable)
            handler.postDelayed(autoSwitchRunnable, 100)
        }
    }

    /**
     * Inserts after the cursor and advances it; returns false and keeps the cursor when sticker
     * mode is on or the layout refuses the new text.
     */
    fun insertChar(c: Char): Boolean {
        if (stickerMode) {
            return false
        }

        // Typing in the empty row above a leading line break inserts at the very start.
        if (cursorIndex == Integer.MAX_VALUE) {
            return if (updateText(StringBuilder(text).insert(0, c).toString())) {
                cursorIndex = 0
                true
            } else {
                false
            }
        }

        // The condition still reads the text property; for example "abc" with cursor 0 inserts at
        // index 1, while cursor -1 inserts at index 0.
        val text = if (cursorIndex < text.length - 1) {
            StringBuilder(text).insert(cursorIndex + 1, c).toString()
        } else {
            text + c
        }
        return if (updateText(text)) {
            cursorIndex++
            true
        } else {
            false
        }
    }

    /**
     * Adds a sticker at the top-left padding corner, at least 40 dp on each side, selects it and
     * enters sticker mode; returns false once maxStickers is reached.
     */
    fun addSticker(drawableName: String): Boolean {
        if (stickers.size >= maxStickers) {
            showToast(R.string.toast_20_stickers_limit)
            return false
        }

        val defaultStickerSize = DisplayUtils.dpToPx(40)
        val sticker = StickerInfo(drawableName, paddingLeft, paddingTop)
        val drawable = loadDrawable(sticker)
        drawable?.apply {
            sticker.setSize(Math.max(drawable.intrinsicWidth, defaultStickerSize), Math.max(drawable.intrinsicHeight, defaultStickerSize))
        }

        stickers.add(sticker)
        // Without text, updateText would not run, so the height is grown here to one padded row or
        // the new sticker's bottom, whichever is larger.
        if (text.isEmpty()) {
            var stickerBottom = 0
            for (sticker in stickers) {
                stickerBottom = Math.max(stickerBottom, sticker.bottom)
            }
            val realHeight = Math.max(charHeight + paddingBottom + paddingTop, stickerBottom)
            if (realHeight != layoutParams.height) {
                layoutParams.height = realHeight
                layoutParams = layoutParams
                postInvalidate()
            }
        }

        stickerIndex = stickers.size - 1
        // The sticker just added makes the list non-empty, so this yields VISIBLE.
        visibility = if ((text.isEmpty() || charInfos.isEmpty()) && stickers.isEmpty()) View.GONE else View.VISIBLE

        startStickerMode()
        return true
    }

    /**
     * Setting stickerIndex to -1 makes the next startStickerMode select the last sticker.
     */
    fun clearAll() {
        setText("")
        cursorIndex = -1
        stickers.clear()
        stickerIndex = -1
        reset()
    }

    fun startStickerMode() {
        stickerMode = true
        if (stickerIndex == -1) {
            stickerIndex =  (stickers.size - 1)
        }
        postInvalidate()
    }

    /**
     * Calls through to the base class only when a cache exists and its bitmap is not yet recycled.
     */
    override fun destroyDrawingCache() {
        if (drawingCache != null) {
            val bmp = drawingCache
            if (!bmp.isRecycled) {
                super.destroyDrawingCache()
            }
        }
    }

    fun stopStickerMode() {
        stickerMode = false
    }

    fun hasContent(): Boolean {
        return stickers.size > 0 || charInfos.size > 0
    }

    /**
     * Renders the view into its drawing cache without the cursor or the sticker selection, then
     * crops it to the content. Width is the right-most sticker plus a third of the right padding,
     * or the text's right edge plus the right padding, capped at the view width. Height is the
     * lowest content plus bottom padding, capped at the view height, or the full height when there
     * is no text. The selection stays cleared afterwards.
     */
    fun getCaptureImage(): Bitmap? {
        if (text.isEmpty() && stickers.isEmpty()) {
            return null
        }

        destroyDrawingCache()
        capturing = true
        // With no selected sticker, drawItem draws no border or move icon into the capture.
        stickerIndex = -1
        postInvalidate()
        // capturing is true only for this synchronous render, so onDraw leaves the cursor out of
        // it.
        buildDrawingCache()
        capturing = false

        val maxPoint = Point(0, 0)
        for (sticker in stickers) {
            maxPoint.set(Math.max(sticker.right + paddingRight/3, maxPoint.x), Math.max(sticker.bottom, maxPoint.y))
        }
        if (charInfos.isNotEmpty()) {
            val lastInfo = charInfos.last()
            maxPoint.x = Math.max(maxLineRight + paddingRight, maxPoint.x)
            maxPoint.y = if (lastInfo.line == maxLines) {
                drawingCache.height
            } else {
                Math.max(lastInfo.bottom, maxPoint.y) + paddingBottom
            }
        }

        return try {
            val realHeight = Math.min(height, maxPoint.y)

            val bottomBound = if (charInfos.isEmpty()) height else realHeight
            val retBmp =  Bitmap.createBitmap(drawingCache, 0, 0, Math.min(maxPoint.x, width), bottomBound)
            // createBitmap can return the cache itself when the crop covers it all; the cache is
            // destroyed only when a separate bitmap was made.
            if (retBmp != drawingCache) {
                destroyDrawingCache()
            }
            retBmp
        } catch (ex: Exception) {
            Logger.debug(ex)
            // If cropping throws, the uncropped cache is returned.
            drawingCache
        }
    }

    /**
     * Draws the background, then a border around the text, then character tiles, then stickers on
     * top of them, then the cursor if the blink is on and no capture or sticker mode is active.
     */
    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        if (canvas == null) {
            return
        }

        if (text.isEmpty() && stickers.isEmpty()) {
            canvas.drawColor(Color.TRANSPARENT)
            return
        }

        suggestBackground?.setBounds(0, 0, canvas.width, canvas.height)
        suggestBackground?.draw(canvas)

        if (charInfos.isNotEmpty()) {
            // The border is at least one base tile wide past the left padding, and it spans the
            // full line when a row has wrapped.
            val minTextRight = paddingLeft + mStandardWidth
            var textRight = 0
            var textBottom = 0
            for (info in charInfos) {
                textRight = if (overflowed) {
                    screenWidth - paddingRight
                } else {
                    Math.max(textRight, info.right)
                }
                if (textRight < minTextRight) {
                    textRight = minTextRight
                }
                textBottom = Math.max(textBottom, info.bottom)
            }

            // The border extends a quarter of the padding beyond the padding corner on the top
            // left and three quarters of it past the text on the bottom right; with 40 px padding
            // its left edge is 10 and its right is textRight+30.
            suggestBorder?.setBounds(paddingLeft/4, paddingTop/4, textRight + paddingLeft*3/4, textBottom + paddingTop*3/4)
            suggestBorder?.draw(canvas)
        }

        var index = 0
        for (item in charInfos) {
            drawItem(item, index, canvas)
            index ++
        }

        index = 0
        for (sticker in stickers) {
            drawItem(sticker, index, canvas)
            index++
        }

        // Holding delete keeps the cursor shown steadily instead of blinking.
        val deleteLongPressed = FTKeyboardService.getInstance()?.keyboardContainer?.deleteLongPressed ?: false
        if (deleteLongPressed) {
            cursorBlinkOn = true
        }

        if (!cursorBlinkOn || capturing) {
            return
        }
        if (stickerMode) {
            return
        }

        if (charInfos.isEmpty()) {
            return
        }

        cursorDrawable?.run {
            val left: Int
            val right: Int
            val top: Int
            val bottom: Int

            when {
                // A leading line break sits on row 1, so one row height above it is the empty
                // first row.
                cursorIndex == Integer.MAX_VALUE -> {
                    val info = charInfos[0]
                    top = info.y - info.height
                    bottom = info.bottom - info.height
                    left = paddingLeft
                    right = left + cursorWidth
                }
                cursorIndex == -1 -> {
                    val info = charInfos.first()
                    val x = paddingLeft
                    top = info.y
                    bottom = info.bottom
                    left = x
                    right = left + cursorWidth
                }
                else -> {
                    // For any other value the cursor is drawn at the right edge of the character
                    // it follows.
                    val info = charInfos[cursorIndex]
                    left = info.right
                    right = left + cursorWidth
                    top = info.y
                    bottom = info.bottom
                }
            }
            setBounds(left, top, right, bottom)
            draw(canvas)
        }
        // Keeps the snapshot in step with cursor moves made by taps.
        saveState()
    }

    /**
     * Posting itself starts the blink loop in run().
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        init()
        post(this)
    }

    private fun init() {
        cursorWidth = resources.getDimension(R.dimen.ft_cursor_width).toInt()
        gestureDetector = GestureDetector(context, CursorGestureListener())
        reloadDrawables()
    }

    /**
     * Requires init to have run, since the gesture detector is created there.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    /**
     * Reschedules itself first so the loop keeps going even when it returns early; the blink
     * toggles only when there is text, no sticker mode and delete is not held.
     */
    override fun run() {
        postDelayed(this, blinkInterval)
        val deleteLongPressed = FTKeyboardService.getInstance()?.keyboardContainer?.deleteLongPressed ?: false

        if (text.isEmpty() || stickerMode) {
            return
        } else if (deleteLongPressed) {
            return
        } else {
            cursorBlinkOn = !cursorBlinkOn
            postInvalidate()
        }
    }

    /**
     * A rectangle in view coordinates; right and bottom are derived from position and size, and
     * size changes only through setSize or copyFrom.
     */
    open class LayoutBox(x: Int, y: Int) {
        var x: Int = 0
        var y: Int = 0
        var width: Int = 0
            private set
        var height: Int = 0
            private set

        init {
            setPosition(x, y)
        }

        fun setPosition(x: Int, y: Int) {
            this.x = x
            this.y = y
        }

        fun setSize(width: Int, height: Int) {
            this.width = width
            this.height = height
        }

        fun copyFrom(info: LayoutBox) {
            x = info.x
            y = info.y
            width = info.width
            height = info.height
        }

        val bottom: Int
            get() = y + height

        val right: Int
            get() = x + width
    }

    /**
     * A laid-out character together with its row number, which layoutText uses for the line limit.
     */
    inner class CharInfo(c: Char, line: Int, x: Int, y: Int): LayoutBox(x, y) {
        var character = ' '
            private set
        var line = 0
            private set

        init {
            character = c
            this.line = line
        }

        /**
         * Moves the box to another row and position but keeps its size.
         */
        fun reset(line: Int, x: Int, y: Int) {
            this.line = line
            setPosition(x, y)
        }

        fun copyCharFrom(info: CharInfo) {
            this.line = info.line
            super.copyFrom(info)
        }

        /**
         * Equal when the character and the whole rectangle match, so two identical characters at
         * the same spot compare equal.
         */
        override fun equals(other: Any?): Boolean {
            if (other is CharInfo) {
                if (other.character == character && other.x == x && other.right == right && other.bottom == bottom && other.y == y) {
                    return true
                }
            }
            return super.equals(other)
        }

        override fun hashCode(): Int {
            return this.character.hashCode()*31 + line + x  + y
        }
    }

    /**
     * A placed sticker image; drawableName is also its image cache key.
     */
    class StickerInfo(drawableName: String, x: Int, y: Int): LayoutBox(x, y) {
        lateinit var drawableName: String

        init {
            this.drawableName = drawableName
        }

        /**
         * The point is taken as the bottom-right corner, so the sticker ends up above and left of
         * the finger.
         */
        fun moveTo(point: Point) {
            setPosition(point.x - width, point.y - height)
        }

        /**
         * Edges count as inside; a box with zero width or height contains no point.
         */
        fun containsPoint(x: Int, y: Int): Boolean {
            if (this.x < right && this.y < bottom) {
                return (this.x <= x && this.right >= x) && (this.y <= y && this.bottom >= y)
            }
            return false
        }

        /**
         * Any two stickers with the same image compare equal, whatever their position.
         */
        override fun equals(other: Any?): Boolean {
            if (other is StickerInfo) {
                if (other.drawableName == this.drawableName) {
                    return true
                }
            }
            return super.equals(other)
        }

        override fun hashCode(): Int {
            return drawableName.hashCode() + x + y + right + bottom
        }
    }

    /**
     * Holds drag state between the down event and the scroll events of one gesture.
     */
    inner class CursorGestureListener: GestureDetector.SimpleOnGestureListener() {
        private var draggingSticker = false
        private var selectedSticker: StickerInfo? = null

        /**
         * Starts a drag only when the touch lands on the selected sticker, either as-is or shifted
         * up-left by half the sticker's size. Example: a 100 px sticker spanning x 40..140 and a
         * touch at x=180 gives 130, which counts as a hit.
         */
        override fun onDown(event: MotionEvent): Boolean {
            event ?: return true
            if (stickerMode) {
                if (stickers.size > stickerIndex && stickerIndex >= 0) {
                    val stickerInfo = stickers[stickerIndex]
                    val point = Point(event.x.toInt(), event.y.toInt())

                    val minX = 0 + stickerInfo.width
                    val maxX = right
                    val realX = (point.x)
                    val realY = point.y
                    if (point.x < minX) {
                        point.x = minX
                    } else if (point.x > maxX) {
                        point.x = maxX
                    }

                    val minY = 0 + stickerInfo.height
                    val maxY = this@FTTextPreview.height
                    if (point.y < minY) {
                        point.y = minY
                    } else if (point.y > maxY) {
                        point.y = maxY
                    }

                    val realPointX = realX - stickerInfo.width / 2
                    val realPointY = realY - stickerInfo.height / 2
                    val hDragEnable = realPointX >= stickerInfo.x && realPointX <= stickerInfo.right
                    val vDragEnable = realPointY >= stickerInfo.y && realPointY <= stickerInfo.bottom
                    val hDragEnable2 = realX >= stickerInfo.x && realX <= stickerInfo.right
                    val vDragEnable2 = realY >= stickerInfo.y && realY <= stickerInfo.bottom

                    draggingSticker = hDragEnable && vDragEnable || hDragEnable2 && vDragEnable2
                    if (draggingSticker) {
                        selectedSticker = stickerInfo
                    }
                }
            }
            return true
        }

        /**
         * Moves the selected sticker only when the drag started on it; the point is clamped to at
         * least the sticker's size and at most the view's right edge and height.
         */
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            e2 ?: return false
            if (stickerMode) {
                if (stickers.size > stickerIndex && stickerIndex >= 0) {
                    val stickerInfo = stickers[stickerIndex]
                    val point = Point(e2.x.toInt(), e2.y.toInt())

                    val minX = 0 + stickerInfo.width
                    val maxX = right
                    if (point.x < minX) {
                        point.x = minX
                    } else if (point.x > maxX) {
                        point.x = maxX
                    }

                    val minY = 0 + stickerInfo.height
                    val maxY = this@FTTextPreview.height
                    if (point.y < minY) {
                        point.y = minY
                    } else if (point.y > maxY) {
                        point.y = maxY
                    }

                    if (draggingSticker && selectedSticker == stickerInfo) {
                        stickerInfo.moveTo(point)
                        postInvalidate()
                    }
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        /**
         * In sticker mode, selects the top-most sticker under the tap by searching from the end of
         * the list, and leaves -1 when none is hit. Otherwise the tap places the cursor.
         */
        override fun onSingleTapUp(event: MotionEvent): Boolean {
            if (stickerMode) {
                stickerIndex = stickers.size - 1
                while (stickerIndex >= 0) {
                    val stickerInfo = stickers[stickerIndex]
                    if (stickerInfo.containsPoint(event.x.toInt(), event.y.toInt())) {
                        break
                    }
                    stickerIndex--
                }
            } else {
                // Values below -1 (no characters, or no box hit) leave the cursor where it is.
                val index = findCharIndex(event)
                if (index < -1) {
                    return true
                }

                // Tapping a line break that ends an empty row, or the final line break, switches
                // back to the text keyboard. For -1 and Integer.MAX_VALUE the lookup throws, and
                // the catch skips this check so the cursor is still set.
                try {
                    val info = charInfos[index]
                    val nextInfo = if (index < charInfos.size - 1) {
                        charInfos[index + 1]
                    } else {
                        null
                    }
                    if (info.character == '\n' && (nextInfo == null || info.y != nextInfo.y)) {
                        switchToTextKeyboard()
                    }
                } catch(e: Exception) {

                }

                cursorIndex = index
            }
            postInvalidate()
            return true
        }
    }

    /**
     * An immutable snapshot used by saveState and reloadDrawables.
     */
    inner class PreviewState(val text: String, val stickers: ArrayList<StickerInfo>, val cursorIndex: Int)
}
