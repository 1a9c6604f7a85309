/*
 * Shows the user agreement as a bundled HTML asset in a WebView, chosen by locale, under a title
 * taken from the privacy term string.
 */
package com.evrarel.fancytext.ui.fragment

import android.os.Bundle
import android.view.View
import android.webkit.WebView

import com.evrarel.fancytext.R
import com.evrarel.fancytext.base.BaseTitleFragment
import com.evrarel.fancytext.util.AppUtils
import com.evrarel.fancytext.util.getString2

class UserAgreementFragment : BaseTitleFragment() {
    override val layoutId: Int = R.layout.fragment_user_agreement
    /**
     * Falls back to an empty title if getString2 returns null.
     */
    override val titleText: String get() = getString2(R.string.privacy_term) ?: ""

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loads the Chinese page for a Chinese locale and the English page for every other locale.
        val url = if (AppUtils.isChineseLocale()) {
            "file:///android_asset/agreement/user_agreement_zh.html"
        } else {
            "file:///android_asset/agreement/user_agreement_en.html"
        }

        view!!.findViewById<WebView>(R.id.webview_agreement).loadUrl(url)
    }
}
