/*
 * Gives Gson the generic type for parsing a JSON array of emoji categories.
 */
package com.evrarel.fancytext.keyboard.container.textemoji

import com.evrarel.fancytext.bean.TextEmojiCategoryData
import com.google.gson.reflect.TypeToken

internal class EmojiListTypeToken: TypeToken<ArrayList<TextEmojiCategoryData>>() {
}
