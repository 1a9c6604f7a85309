package com.evrarel.fancytext.config

object UrlConfig {

    /**
     * The content server; the system property "fancytext.server" points it at another address
     * (a server on this machine for runs and tests). Read on each call.
     */
    private val server: String
        get() = System.getProperty("fancytext.server", "https://files.example")

    val themesUrl: String
        get() = "$server/themes_v2.json"
    val funPicUrl: String
        get() = "$server/funpic"
    val funPicHotUrl: String
        get() = "$server/funpic-hot.json"

}
