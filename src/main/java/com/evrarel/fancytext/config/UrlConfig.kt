package com.evrarel.fancytext.config

object UrlConfig {

    /**
     * Getters return fixed strings, so each read yields the same address.
     */
    val themesUrl: String
        get() = "https://files.example/themes_v2.json"
    val funPicUrl: String
        get() = "https://files.example/funpic"
    val funPicHotUrl: String
        get() = "https://files.example/funpic-hot.json"

}
