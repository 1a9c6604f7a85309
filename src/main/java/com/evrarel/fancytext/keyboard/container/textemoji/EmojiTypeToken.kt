/*
 * Gives Gson the type for parsing one emoji category object from JSON.
 */
package com.evrarel.fancytext.keyboard.container.textemoji

import com.evrarel.fancytext.bean.TextEmojiCategoryData
import com.google.gson.reflect.TypeToken

internal class EmojiTypeToken: TypeToken<TextEmojiCategoryData>() {
}
