/*
 * A custom input-method keyboard view that swaps between five XML keyboard layouts and draws every
 * key from skin images instead of the stock key icons. Key presses go through the inner action
 * listener. In text-input mode they edit either the app's own edit field or the foreign editor's
 * input connection. Otherwise they feed a text preview that is reached through the service's
 * keyboard container. The current mode, the one-shot shift flag and the full-screen flag together
 * decide which layout is shown and how letters are cased. The shift key's bounds are recorded
 * during drawing and later used by the gesture listener to detect single and double taps on shift.
 */
package com.evrarel.fancytext.keyboard.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.os.Build
import android.support.annotation.RequiresApi
import android.text.TextUtils
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.keyboard.helper.CharSequenceChecker
import com.evrarel.fancytext.keyboard.skin.KeyImageHelper
import com.evrarel.fancytext.keyboard.view.bitmap.DrawableCache
import com.evrarel.fancytext.util.AppUtils
import com.evrarel.fancytext.util.getString2
import com.evrarel.fancytext.util.showKeyboardToast
import com.evrarel.frame.util.Logger
import java.util.Locale

class FTKeyboadView : KeyboardView {

    private var lastKeyTime = 0L
    private var lastPrimaryCode: Int? = null
    private var pressedCode: Int? = null
    /**
     * Set by drawKey on each draw of the shift key; the gesture listener needs it for hit-testing,
     * so shift taps are detected only after the keyboard has drawn once.
     */
    private var shiftBounds: Rect? = null
    var saveBounds: Rect? = null

    /**
     * Posted 200 ms after the delete key is released; any pending run is removed first, so only
     * one is ever queued.
     */
    private val longPressRunnable: Runnable = LongPressDeleteRunnable(this)

    /**
     * Icon width factor: below 1 it narrows each drawn icon around its key centre, otherwise icons
     * fill the key.
     */
    private var keyScale = 1f

    private val gestureDetector = GestureDetector(context, GestureListener())

    /**
     * Recomputed from the keyboard container at the start of every onKey; it picks whether keys
     * edit real text or the preview.
     */
    var fancyKeyboardIsTextInputMode = false

    enum class KeyboardMode(val code: Int) { QWERTY(0), SHIFT(1), FANCY_DIGIT(2), TEXT_CHARACTER(3) }

    var mKeyboardMode: KeyboardMode = KeyboardMode.QWERTY
        set(value) {
            field = value
            isShifted = mKeyboardMode == KeyboardMode.SHIFT
        }

    private var fancyQwertyKeyboard: Keyboard? = null
    private var textQwertyKeyboard: Keyboard? = null
    private var fancyDigitKeyboard: Keyboard? = null
    private var textDigitKeyboard: Keyboard? = null
    private var textCharacterKeyboard: Keyboard? = null

    /**
     * Chooses the fancy layouts when true and the text layouts when false in every show method.
     */
    private var fullScreenFlag = true
    /**
     * One-shot shift flag: while true, releasing any key outside onRelease's code list clears it
     * and returns to the lowercase layout.
     */
    private var shiftEnabled = true

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    fun setFullScreenFlag(fullScreen: Boolean) {
        fullScreenFlag = fullScreen
    }

    /**
     * Maps a mode code to its show method; TEXT_CHARACTER (3) and other codes match no branch and
     * leave the layout unchanged.
     */
    private fun switchToMode(mode: Int) {
        when (mode) {
            KeyboardMode.QWERTY.code -> showDefaultKeyboard()
            KeyboardMode.SHIFT.code -> showShiftKeyboard()
            KeyboardMode.FANCY_DIGIT.code -> showFancyDigitKeyboard()
        }
    }

    private fun drawKey(d: Drawable, canvas: Canvas, key: Keyboard.Key) {
        // The 'q' key sets the width scale used for every icon drawn after it
        if ((key.codes[0].toChar() == 'q')) {
            // Example: a key 150 wide and 100 tall gives 0.8 / 1.5 ≈ 0.533; a key 100 wide and 150
            // tall gives 1.2, so icons are not narrowed.
            keyScale = (0.8f / (key.width.toFloat() / key.height.toFloat()))
        }
        val currentState = key.currentDrawableState

        // The drawable state (pressed and similar) is only applied to keys whose first code is
        // non-zero.
        if (key.codes[0] != 0) {
            d.state = currentState
        }
        if (keyScale < 1) {
            // Example: width 150 and keyScale 0.533 give newWidth 80 and newX = x + 35, so the
            // icon stays centred.
            val newWidth = key.width * keyScale
            val newX = key.x + (key.width - newWidth) / 2
            d.setBounds(newX.toInt(), key.y, (newX + newWidth).toInt(), key.y + key.height)
        } else {
            d.setBounds(key.x, key.y, key.x + key.width, key.y + key.height)
        }

        if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
            shiftBounds = d.bounds
        } else if (key.codes[0] == Keyboard.KEYCODE_DONE) {
            saveBounds = d.bounds
        }
        d.draw(canvas)
    }

    override fun onDraw(canvas: Canvas) {
        canvas ?: return
        val myKeyboard = keyboard
        val mKeys = myKeyboard.keys
        for (k in mKeys) {
            if (k.icon != null && k.codes != null) {
                val type = mKeyboardMode
                val shifted = (type == KeyboardMode.SHIFT)
                // The image name depends on the key, whether it is pressed, the one-shot shift
                // flag and the SHIFT mode, so each combination is cached separately.
                val drawableName = KeyImageHelper.keyDrawableName(k, k.pressed, shiftEnabled, shifted)
                var cachedDrawable = DrawableCache.get(drawableName)

                if (cachedDrawable == null) {

                    val imagePath = KeyImageHelper.getImagePath(drawableName)
                    val decodedBitmap: Bitmap? = KeyImageHelper.decodeSampledBitmap(imagePath)
                    if (decodedBitmap != null) {
                        cachedDrawable = BitmapDrawable(resources, decodedBitmap)
                        drawKey(cachedDrawable, canvas, k)
                        // Only successfully decoded images are cached. When decoding fails, the
                        // key's own icon is drawn and nothing is stored, so decoding is tried
                        // again on the next draw.
                        DrawableCache.put(drawableName, cachedDrawable)
                        continue
                    } else {
                        drawKey(k.icon, canvas, k)
                        continue
                    }

                }
                drawKey(cachedDrawable, canvas, k)
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Key previews are turned off, so only the icons drawn by onDraw give visual feedback.
        isPreviewEnabled = false

        context.let { mContext ->
            fancyQwertyKeyboard = ResizableKeyboard(mContext, R.xml.keyboard_fancy_qwerty)
            fancyDigitKeyboard = ResizableKeyboard(mContext, R.xml.keyboard_fancy_digit)
            textQwertyKeyboard = ResizableKeyboard(mContext, R.xml.keyboard_text_qwerty)
            textDigitKeyboard = ResizableKeyboard(mContext, R.xml.keyboard_text_digit)
            textCharacterKeyboard = ResizableKeyboard(mContext, R.xml.keyboard_text_character)
        }
        // Initial mode is SHIFT, so the first letter is uppercase. No layout is assigned here; a
        // show method has to run before drawing.
        mKeyboardMode = KeyboardMode.SHIFT
        setOnKeyboardActionListener(KeyActionListener())
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }

    fun showDefaultKeyboard() {
        keyboard = if (fullScreenFlag) fancyQwertyKeyboard else textQwertyKeyboard
        // With the one-shot flag off this shows lowercase (QWERTY), and with it on it shows the
        // same layout in SHIFT.
        mKeyboardMode = if (shiftEnabled) KeyboardMode.SHIFT else KeyboardMode.QWERTY
    }

    /**
     * Leaves shiftEnabled untouched. Called after shiftEnabled is cleared, it keeps SHIFT active
     * across keys, because onRelease only leaves SHIFT while the flag is set.
     */
    fun showShiftKeyboard() {
        keyboard = if (fullScreenFlag) fancyQwertyKeyboard else textQwertyKeyboard
        mKeyboardMode = KeyboardMode.SHIFT
    }

    /**
     * Despite the name, this sets the one-shot flag, so the next ordinary key release returns to
     * lowercase.
     */
    fun showShiftKeyboardLocked() {
        shiftEnabled = true
        keyboard = if (fullScreenFlag) fancyQwertyKeyboard else textQwertyKeyboard
        mKeyboardMode = KeyboardMode.SHIFT
    }

    fun showFancyDigitKeyboard() {
        keyboard = if (fullScreenFlag) fancyDigitKeyboard else textDigitKeyboard
        if (fullScreenFlag) {
            AppUtils.logEvent("文键盘_切键盘")
        }
        mKeyboardMode = KeyboardMode.FANCY_DIGIT
    }

    fun showTextCharacterKeyboard() {
        keyboard = textCharacterKeyboard
        mKeyboardMode = KeyboardMode.TEXT_CHARACTER
        AppUtils.logEvent("文键盘_更多符号")
    }

    private fun toggleKeyboardMode() {
        // Example: SHIFT (1) gives 2 % 2 = 0, which shows the default layout; QWERTY (0) gives 1,
        // which shows SHIFT; FANCY_DIGIT (2) gives 0.
        switchToMode((mKeyboardMode.code + 1) % 2)
    }

    fun refreshTextPreview() {
        // Uses the ordinal, which equals the code for each mode, to re-show the current layout
        // before redrawing the preview.
        switchToMode(mKeyboardMode.ordinal)
        val container = FTKeyboardService.getInstance()?.keyboardContainer
        val preview = container?.findCachedView(R.id.ftTextPreview) as FTTextPreview?
        preview?.postInvalidate()
    }

    fun resetShiftKeyboard() {
        shiftEnabled = true
        showShiftKeyboard()
        // Clearing the cache makes onDraw decode every key image again on the next draw.
        DrawableCache.clear()
    }

    override fun onTouchEvent(me: MotionEvent): Boolean {
        // The gesture detector sees every event first so it can spot shift taps, and then the base
        // view still handles the key press itself.
        gestureDetector.onTouchEvent(me)
        return super.onTouchEvent(me)
    }

    override fun onLongPress(popupKey: Keyboard.Key?): Boolean {
        if (popupKey != null && popupKey.codes != null) {
            popupKey.codes[0].let {
                when (it) {
                    Keyboard.KEYCODE_DELETE -> {
                        // Marks delete as held; the 200 ms runnable posted on release sets it back
                        // to false.
                        FTKeyboardService.getInstance()?.keyboardContainer?.deleteLongPressed = true
                    }

                    Keyboard.KEYCODE_SHIFT -> {
                        // Long-pressing shift clears the one-shot flag and flips between SHIFT and
                        // QWERTY. From QWERTY this keeps SHIFT on across later keys.
                        pressedCode = null
                        shiftEnabled = false
                        toggleKeyboardMode()
                        AppUtils.logEvent("键盘_固定大写")
                        return true
                    }
                }
            }
        }
        return super.onLongPress(popupKey)
    }


    private class LongPressDeleteRunnable(private val owner: FTKeyboadView) : Runnable {
        /**
         * Runs after a delete release. In text-input mode it resets the keyboard container, but
         * only once the target text is empty.
         */
        override fun run() {
            val service = FTKeyboardService.getInstance()
            service?.keyboardContainer?.deleteLongPressed = false

            owner.fancyKeyboardIsTextInputMode.let {
                if (it != true) return
            }
            if (FTKeyboardService.getInstance()?.currentPackageName == FTApplication.application.packageName) {
                val keyboardEdit = FTKeyboardService.getInstance()?.keyboardContainer?.mKeyboardEdit ?: return
                val content = keyboardEdit.text
                if (!TextUtils.isEmpty(content)) return
                FTKeyboardService.getInstance()?.keyboardContainer?.resetKeyboard()
            } else {
                val inputConnection = FTKeyboardService.getInstance()?.currentInputConnection ?: return
                // Up to 1000 characters on each side of the cursor are read; the reset only
                // happens when both sides are empty.
                val textBefore = inputConnection.getTextBeforeCursor(1000, 0)
                val textAfter = inputConnection.getTextAfterCursor(1000, 0)
                if (!TextUtils.isEmpty(textBefore) || !TextUtils.isEmpty(textAfter)) return
                FTKeyboardService.getInstance()?.keyboardContainer?.resetKeyboard()
            }
        }
    }


    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        /**
         * Delivered only when no second tap follows, so a double tap on shift does not also
         * trigger this.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            e?.let {
                val x = it.x
                val y = it.y
                shiftBounds?.let {
                    // The hit test includes the right edge but excludes the left, top and bottom
                    // edges.
                    val canShift = (x <= it.right && x > it.left) && (y < it.bottom && y > it.top)
                    val valid = mKeyboardMode == KeyboardMode.SHIFT || mKeyboardMode == KeyboardMode.QWERTY
                    if (canShift && valid) {
                        mKeyboardMode.let {
                            // A single tap in SHIFT clears the flag and drops to QWERTY, and a
                            // single tap in QWERTY sets one-shot SHIFT.
                            if (it == KeyboardMode.SHIFT ) {
                                shiftEnabled = false
                                showDefaultKeyboard()
                                return true
                            }

                            showShiftKeyboardLocked()
                        }
                    }
                }
            }

            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            e?.let {
                val x = it.x
                val y = it.y
                shiftBounds?.let {
                    val canShift = (x <= it.right && x > it.left) && (y < it.bottom && y > it.top)
                    val valid = mKeyboardMode == KeyboardMode.SHIFT || mKeyboardMode == KeyboardMode.QWERTY
                    if (canShift && valid) {
                        mKeyboardMode.let {
                            // Example: QWERTY, or SHIFT with the flag set, becomes SHIFT with the
                            // flag cleared so it stays on; a second double tap in that state
                            // returns to QWERTY.
                            val pressed = shiftEnabled || it == KeyboardMode.QWERTY
                            if (pressed) {
                                shiftEnabled = false
                                showShiftKeyboard()
                            } else {
                                showDefaultKeyboard()
                            }
                        }
                    }
                }
            }
            return super.onDoubleTap(e)
        }
    }

    inner class KeyActionListener : KeyboardView.OnKeyboardActionListener {

        override fun onPress(primaryCode: Int) {
            // Cleared again in onRelease and when shift is long-pressed.
            pressedCode = primaryCode
        }

        override fun onRelease(primaryCode: Int) {
            // A delete release schedules the empty-text check; releasing any other key ends the
            // delete long-press state at once.
            if (primaryCode == Keyboard.KEYCODE_DELETE) {
                FTApplication.application.handler.apply {
                    removeCallbacks(longPressRunnable)
                    postDelayed(longPressRunnable, 200)
                }
            } else {
                FTKeyboardService.getInstance()?.keyboardContainer?.deleteLongPressed = false
            }
            pressedCode = null
            if (shiftEnabled) {
                // Releasing any other key ends the one-shot shift
                val notHandledCodes = listOf(
                    -106,
                    Keyboard.KEYCODE_SHIFT,
                    -104,
                    -105,
                    -103,
                    Keyboard.KEYCODE_DONE,
                    -101,
                    -102,
                    Keyboard.KEYCODE_DELETE,
                    ' '.code,
                    -107
                )
                if (!notHandledCodes.contains(primaryCode)) {
                    shiftEnabled = false
                    // Digit and character layouts are kept; only the letter layouts drop back to
                    // the default.
                    if (mKeyboardMode != KeyboardMode.FANCY_DIGIT && mKeyboardMode != KeyboardMode.TEXT_CHARACTER) showDefaultKeyboard()
                }
            }
        }

        @SuppressLint("SetTextI18n")
        override fun onKey(primaryCode: Int, keyCodes: IntArray?) {
            FTKeyboardService.getInstance()?.keyboardContainer?.let {
                // Text-input mode holds only when the container is not full screen and its text
                // input is open.
                fancyKeyboardIsTextInputMode = !it.isFullScreen() && it.openTextInput
            }
            // Codes not listed here and other than space go to handleCharacter.
            when (primaryCode) {
                -103 -> {
                    AppUtils.logEvent("键盘_贴纸键盘")
                    FTKeyboardService.getInstance()!!.keyboardContainer?.showFancyEmoji()
                }

                -104 -> {
                    FTKeyboardService.getInstance()!!.keyboardContainer!!.clearPreview()
                    showDefaultKeyboard()
                }

                -102 -> showInputMethodPicker()
                -101 -> FTKeyboardService.getInstance()?.hideWindow()
                Keyboard.KEYCODE_SHIFT -> AppUtils.logEvent("键盘_切大小写")
                Keyboard.KEYCODE_DONE -> handleEnterKey()
                -105 -> handleActionKey()
                -106 -> {
                    AppUtils.logEvent("键盘_切键盘")
                    showFancyDigitKeyboard()
                }

                -107 -> showTextCharacterKeyboard()
                Keyboard.KEYCODE_DELETE -> handleDelete()
                ' '.code -> handleSpace()
                else -> handleCharacter(primaryCode)
            }
            // The last code and the time are recorded after every key, whichever branch handled
            // it.
            lastPrimaryCode = primaryCode
            lastKeyTime = System.currentTimeMillis()
        }

        private fun hideWindowIfVisible() {
            FTKeyboardService.getInstance()?.let {
                // The window flag is cleared, and the event logged, only on the first key after
                // the window became visible.
                if (it.windowVisible) {
                    it.windowVisible = false
                    AppUtils.logEvent("文键盘_输入")
                }
            }
        }

        private fun showLimitToast() {
            val str = getString2(R.string.toast_4_lines_limit)
            // The limit message is formatted with the fixed value "4".
            showKeyboardToast(String.format(str, "4"))
        }

        private fun charText(c: Char): String {
            return if (mKeyboardMode == KeyboardMode.SHIFT) c.toString().uppercase(Locale.getDefault()) else c.toString()
        }

        override fun onText(text: CharSequence?) {

        }

        override fun swipeLeft() {

        }

        override fun swipeRight() {

        }

        override fun swipeDown() {

        }

        override fun swipeUp() {

        }

        private fun showInputMethodPicker() {
            // The picker is shown only when the focused editor belongs to another package.
            if (FTKeyboardService.getInstance()?.currentPackageName != FTApplication.application.packageName) {
                FTKeyboardService.getInstance()?.inputMethodManager!!.showInputMethodPicker()
            }
        }

        private fun handleActionKey() {
            if (fancyKeyboardIsTextInputMode) {
                // Inside this app, the action key hides the keyboard window instead of editing.
                if (FTKeyboardService.getInstance()?.currentPackageName == FTApplication.application.packageName) {
                    FTKeyboardService.getInstance()?.hideWindow()
                    return
                }
                val service = FTKeyboardService.getInstance() ?: return
                val inputConnection = service.currentInputConnection
                val editorInfo = service.currentInputEditorInfo
                if (editorInfo != null) {
                    val code = editorInfo.imeOptions and EditorInfo.IME_MASK_ACTION
                    // "Done", "none" and an unspecified action insert a line break; any other
                    // action is performed
                    if (code != EditorInfo.IME_ACTION_DONE && code != EditorInfo.IME_ACTION_NONE && code != EditorInfo.IME_ACTION_UNSPECIFIED) {
                        inputConnection.performEditorAction(code)
                        return
                    }
                    // These actions and a missing EditorInfo fall through to committing a newline.
                    inputConnection ?: return
                } else {
                    inputConnection ?: return
                }
                inputConnection.commitText("\n", 1)
                return
            }
            // Preview mode: unless the digit layout is showing, one-shot shift is set before the
            // newline, so the next letter is capitalised.
            val container = FTKeyboardService.getInstance()!!.keyboardContainer ?: return
            val preview = container.findCachedView(R.id.ftTextPreview) as FTTextPreview? ?: return

            if (mKeyboardMode != KeyboardMode.FANCY_DIGIT) showShiftKeyboardLocked()

            if (preview.isLineBreak('\n')) {
                // A newline is only attempted when the preview allows a line break, and a refused
                // insert shows the limit toast.
                if (!preview.insertChar('\n')) showLimitToast()
            }
        }

        private fun handleDelete() {
            if (fancyKeyboardIsTextInputMode) {
                // Inside this app, deletion edits the container's edit field directly.
                if (FTKeyboardService.getInstance()?.currentPackageName == FTApplication.application.packageName) {
                    val keyboardEdit = FTKeyboardService.getInstance()?.keyboardContainer?.mKeyboardEdit ?: return
                    try {
                        val selStartOffset = keyboardEdit.selectionStart
                        // Nothing is deleted when the cursor is at the start.
                        if (selStartOffset > 0) {
                            val contentCount = keyboardEdit.text.length
                            var backOffset = 1
                            if (contentCount > 1) {
                                // Takes the two characters before the cursor. If the checker matches
                                // them, two characters are deleted as one unit.
                                val lastTwoChars = keyboardEdit.text.subSequence((selStartOffset - 2).coerceAtLeast(0), selStartOffset).toString()
                                // Example: with the cursor at 1, coerceAtLeast yields a single
                                // character, and the selStartOffset > 1 check keeps the deletion
                                // at one character.
                                if (CharSequenceChecker.check(lastTwoChars) && selStartOffset > 1) {
                                    backOffset = 2
                                }
                            }
                            keyboardEdit.text.delete(keyboardEdit.selectionStart - backOffset, keyboardEdit.selectionStart)
                        }
                    } catch (e: Exception) {
                        // Any failure during the edit is logged and the key press is dropped.
                        Logger.debug(e)
                    }
                    return
                }
                val inputConnection = FTKeyboardService.getInstance()?.currentInputConnection ?: return

                var lastSpanChars: CharSequence? = ""
                try {
                    // Reads at most two characters before the cursor. On an exception the empty
                    // default is passed to the checker.
                    lastSpanChars = inputConnection.getTextBeforeCursor(2, 0)
                } catch (e: Exception) {

                }
                if (CharSequenceChecker.check(lastSpanChars)) {
                    inputConnection.deleteSurroundingText(2, 0)
                } else {
                    inputConnection.deleteSurroundingText(1, 0)
                }
                return
            }
            // Preview mode: deletion is left to the container's preview refresh.
            FTKeyboardService.getInstance()!!.keyboardContainer?.refreshPreview()
        }

        private fun handleEnterKey() {
            if (fancyKeyboardIsTextInputMode) {
                val editorInfo = FTKeyboardService.getInstance()?.currentInputEditorInfo

                val inputConnection = FTKeyboardService.getInstance()?.currentInputConnection
                if (editorInfo != null) {
                    // The editor's action bits are performed as-is, including "none" and
                    // "unspecified".
                    val code = editorInfo.imeOptions and EditorInfo.IME_MASK_ACTION
                    inputConnection?.performEditorAction(code)
                } else {
                    // Without an EditorInfo, a full down/up pair of Enter key events is sent
                    // instead.
                    inputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                    inputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
                }

                return
            }
            // Outside text-input mode, Enter shares a capture of the keyboard.
            AppUtils.shareKeyboardCapture()
        }

        private fun handleSpace() {
            if (!fancyKeyboardIsTextInputMode) {
                val container = FTKeyboardService.getInstance()!!.keyboardContainer ?: return
                val preview = container.findCachedView(R.id.ftTextPreview) as FTTextPreview? ?: return
                // A refused space shows the toast only when the preview does not allow a blank at
                // the end of the line.
                if (!preview.insertChar(' ')) {
                    if (!preview.appendBlankEndOfLine) {
                        showLimitToast()
                    }
                }
                return
            }

            hideWindowIfVisible()

            if (FTKeyboardService.getInstance()?.currentPackageName != FTApplication.application.packageName) {
                val inputConnection = FTKeyboardService.getInstance()?.currentInputConnection ?: return
                inputConnection.commitText(" ", 1)
            } else {
                val edit = FTKeyboardService.getInstance()?.keyboardContainer?.mKeyboardEdit ?: return
                // The space goes in at the selection start, so any selected text is kept rather
                // than replaced.
                edit.text.insert(edit.selectionStart, " ")
            }
        }

        private fun handleCharacter(primaryCode: Int) {
            val c = primaryCode.toChar()
            if (fancyKeyboardIsTextInputMode) {
                hideWindowIfVisible()
                if (FTKeyboardService.getInstance()?.currentPackageName == FTApplication.application.packageName) {
                    val edit = FTKeyboardService.getInstance()?.keyboardContainer?.mKeyboardEdit ?: return
                    // charText uppercases only in SHIFT mode, using the default locale.
                    edit.text.insert(edit.selectionStart, charText(c))
                } else {
                    val inputConnection = FTKeyboardService.getInstance()?.currentInputConnection ?: return
                    inputConnection.commitText(charText(c), 1)
                }
            } else {
                // Codes above 800 select a "key_sticky0N" drawable for the preview
                if (primaryCode > 800) {
                    // Example: code 803 gives "key_sticky03"; code 812 gives "key_sticky012".
                    val res = "key_sticky0" + (primaryCode - 800)
                    FTKeyboardService.getInstance()!!.keyboardContainer?.setPreviewDrawable(res)
                } else {
                    val container = FTKeyboardService.getInstance()!!.keyboardContainer ?: return
                    val preview = container.findCachedView(R.id.ftTextPreview) as FTTextPreview? ?: return
                    val ftKeyboard = FTKeyboardService.getInstance()!!.keyboardContainer?.findCachedView(R.id.ft_keyboard) as FTKeyboadView?

                    val insertChar = if (ftKeyboard!!.isShifted) c.uppercaseChar() else c
                    if (!preview.insertChar(insertChar)) {
                        showLimitToast()
                    }
                }
            }
        }
    }

}
