/*
 * Turns a keyboard key and its press, shift and caps state into the base name of a skin image, and
 * loads such images as bitmaps from the image directory. keyDrawableName reads the running
 * keyboard service, its container and the cached keyboard view, so all three must exist when it is
 * called. Names go through getImagePath to become file paths, which showImage, getDrawable and
 * decodeBitmapOrNull then decode. The first two shrink the image based on screen width, and the
 * last decodes it at full size.
 */
package com.evrarel.fancytext.keyboard.skin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.inputmethodservice.Keyboard
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.keyboard.helper.KeyboardHelper
import com.evrarel.fancytext.keyboard.view.FTKeyboadView
import com.evrarel.fancytext.util.DisplayUtils
import com.evrarel.fancytext.util.FileOpUtils
import java.io.File

object KeyImageHelper {

    // Downsamples the image relative to a 1080 pixel reference width.
    fun decodeSampledBitmap(imageFilePath: String): Bitmap? {
        // Integer division happens before the 0.5 is added, so the addition never changes the
        // result. A width of 540 gives 2, then 2.5, which truncates to 2. A width of 720 gives 1,
        // then 1.5, which truncates to 1. Any width above 1080 gives 0, which is raised to 1
        // below.
        val sampleSize = (1080 / DisplayUtils.getScreenWidth() + 0.5).toInt()
        val options = BitmapFactory.Options()
        // A size of 1 decodes at full resolution, and larger values make the bitmap smaller than
        // the file.
        options.inSampleSize = if (sampleSize < 1) 1 else sampleSize
        return BitmapFactory.decodeFile(imageFilePath, options)
    }

    /**
     * Builds names such as key_up_a or key_enter_down without checking that a matching image file
     * exists.
     */
    fun keyDrawableName(key: Keyboard.Key,
                        down: Boolean,
                        shiftKeyDown: Boolean,
                        capsLock: Boolean): String {

        // Only the first code of the key decides the name, and the character form matters only for
        // keys that reach the final else branch.
        val primaryCode = key.codes[0].toChar()
        val keyboardService = FTKeyboardService.getInstance()!!
        val keyboardContainer = keyboardService.keyboardContainer!!
        val keyboardView = keyboardContainer
                .findCachedView(R.id.ft_keyboard) as FTKeyboadView?
        var code = primaryCode
        // Shift state is read from the view, not from shiftKeyDown. A shifted view turns 'a' into
        // 'A', which later becomes key_up_a.
        if (keyboardView!!.isShifted) {
            code = Character.toUpperCase(primaryCode)
        }
        var drawableName = when (key.codes[0]) {

            // shiftKeyDown takes priority over capsLock, so a held shift shows key_shift_up even
            // while caps lock is on.
            Keyboard.KEYCODE_SHIFT -> {
                var tmp = "shift_low"
                if (shiftKeyDown) {
                    tmp = "shift_up"
                } else if (capsLock) {
                    tmp = "shift_lock"
                }
                "key_$tmp"
            }
            -105 -> {
                val packageName = FTKeyboardService.getInstance()?.currentPackageName
                val myPackageName = FTApplication.application.packageName
                val isOwnApp = packageName == myPackageName
                val fullScreen = FTKeyboardService.getInstance()?.keyboardContainer?.isFullScreen() == true
                // Full screen is checked first, and then whether the editor belongs to this app.
                // Only editors in other apps have their action inspected.
                when {
                    fullScreen -> "key_enter"
                    isOwnApp -> "key_ok"
                    else -> {
                        val editorInfo = FTKeyboardService.getInstance()?.currentInputEditorInfo
                        // Any action except done, including no action, shows key_send. A missing
                        // EditorInfo or a done action shows key_enter.
                        if (editorInfo != null &&
                                (editorInfo.imeOptions and EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_ACTION_DONE) {
                            "key_send"
                        } else {
                            "key_enter"
                        }
                    }
                }
            }
            -106 -> "key_123"
            -104 -> "key_abc"  // key that will switch modes to QWERTY
            -103 -> "key_emoji" // key that will switch modes to emoji
            -102 -> "key_switch"
            Keyboard.KEYCODE_DELETE -> "key_del"
            // Inside this app the done key shows key_save, and in any other app it shows key_send.
            Keyboard.KEYCODE_DONE -> {
                val packageName = FTKeyboardService.getInstance()?.currentPackageName
                val myPackageName = FTApplication.application.packageName
                if (packageName == myPackageName) "key_save" else "key_send"
            }
            32 -> {
                val keyboardMode = KeyboardHelper.getKeyboardMode()
                var tmp = "space"
                // The spaceL image is used only while the keyboard is hidden and the mode is
                // QWERTY or SHIFT. Otherwise space shows key_space.
                if (KeyboardHelper.isKeyboardHidden() &&
                        (keyboardMode === FTKeyboadView.KeyboardMode.QWERTY || keyboardMode === FTKeyboadView.KeyboardMode.SHIFT)) {
                    tmp = "spaceL"
                }
                "key_" + tmp

            }
            -107 -> "key_character"
            else -> when {
                // Digits keep their own character, so '7' gives key_num_7.
                Character.isDigit(code) -> {
                    "key_num_$code"
                }
                // Upper-case letters are stored under their lower-case letter with an up prefix.
                // Any character not in the list below, including lower-case letters, becomes
                // key_low_ followed by the character.
                Character.isUpperCase(code) -> {
                    "key_up_" + code.toLowerCase()
                }
                else -> when (code) {
                    '~' -> "key_char_tilde"
                    '`' -> "key_char_accent"
                    '@' -> "key_char_at"
                    '#' -> "key_char_number"
                    '$' -> "key_char_dollar"
                    '%' -> "key_char_percent"
                    '^' -> "key_char_circumflex"
                    '&' -> "key_char_amp"
                    '*' -> "key_char_asterisk"
                    '(' -> "key_char_leftpar"
                    ')' -> "key_char_rightpar"
                    '_' -> "key_char_lowline"
                    '+' -> "key_char_plus"
                    '=' -> "key_char_equals"
                    '/' -> "key_char_slash"
                    '\\' -> "key_char_reverse"
                    '|' -> "key_char_vertical"
                    '.' -> "key_char_fullstop"
                    ',' -> "key_char_comma"
                    ';' -> "key_char_semicolon"
                    ':' -> "key_char_colon"
                    '\'' -> "key_char_single"
                    '"' -> "key_char_double"
                    '?' -> "key_char_question"
                    '!' -> "key_char_excla"
                    ']' -> "key_char_rightbrackets"
                    '[' -> "key_char_leftbrackets"
                    '{' -> "key_char_leftcurly"
                    '<' -> "key_char_leftthan"
                    '}' -> "key_char_rightcurly"
                    '>' -> "key_char_rightthan"
                    '\u00a3' -> "key_char_pound"
                    '\u20ac' -> "key_char_euro"
                    '\u00a5' -> "key_char_yen"
                    '\u2022' -> "key_char_dot"
                    '\u221a' -> "key_char_typewriter"
                    '\u00d7' -> "key_char_multi"
                    '\u00f7' -> "key_char_division"
                    '\u03c0' -> "key_char_pi"
                    '\u00b6' -> "key_char_pilcrowsign"
                    '\u00a2' -> "key_char_cent"
                    '\u2105' -> "key_char_arial"
                    '\u2122' -> "key_char_tm"
                    '\u2206' -> "key_char_increment"
                    '\u00ae' -> "key_char_register"
                    '\u00a9' -> "key_char_copyright"
                    '\u00b0' -> "key_char_degree"
                    else -> "key_low_$code"
                }
            }
        }

        // The suffix is added after every branch, so a pressed delete key becomes key_del_down.
        if (down) {
            drawableName += "_down"
        }
        return drawableName
    }

    /**
     * When the file is missing the view keeps whatever image it already shows.
     */
    fun showImage(imageFileName: String, imageView: ImageView) {
        val filePath = getImagePath(imageFileName)
        val imgFile = File(filePath)
        if (imgFile.exists()) {
            val myBitmap = decodeSampledBitmap(filePath)
            imageView.setImageBitmap(myBitmap)
        }
    }

    /**
     * Unlike showImage, this does not check that the file exists first. If decoding returns null,
     * the drawable is still created around that null bitmap.
     */
    fun getDrawable(imageFileName: String): BitmapDrawable {
        val filePath = getImagePath(imageFileName)
        val myBitmap = decodeSampledBitmap(filePath)
        return BitmapDrawable(FTApplication.application.resources, myBitmap)
    }

    /**
     * Decodes at full size with no sampling, and any exception is turned into a null result.
     */
    fun decodeBitmapOrNull(imageFileName: String): Bitmap? {
        try {
            val filePath = getImagePath(imageFileName)
            return if (BitmapFactory.decodeFile(filePath) == null) {
                null
            } else BitmapFactory.decodeFile(filePath)
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * suggest_border is the only name stored with the .9.png nine-patch extension. Every other
     * name gets .png.
     */
    fun getImagePath(drawableName: String): String {
        return if (drawableName == "suggest_border") {
            FileOpUtils.imageDir + File.separator + drawableName + ".9.png"
        } else {
            FileOpUtils.imageDir + File.separator + drawableName + ".png"
        }
    }
}
