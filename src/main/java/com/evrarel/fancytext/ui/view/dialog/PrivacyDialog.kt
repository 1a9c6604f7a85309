package com.evrarel.fancytext.ui.view.dialog

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.evrarel.fancytext.R
import com.evrarel.fancytext.util.AppUtils
import com.evrarel.widget.CustomDialog

/**
 * Shows the terms of use, the same bundled page as UserAgreementFragment, in a dialog closed by
 * its OK button.
 */
class PrivacyDialog(activity: Activity?) : CustomDialog(activity) {

    init {
        titleView.setText(R.string.privacy_term)
        titleView.visibility = View.VISIBLE
        val webView = WebView(context)
        // The Chinese page for the CN country, the English one otherwise
        if (AppUtils.isChineseLocale()) {
            webView.loadUrl("file:///android_asset/agreement/user_agreement_zh.html")
        } else {
            webView.loadUrl("file:///android_asset/agreement/user_agreement_en.html")
        }
        setContent(webView, false, false)
        cardView.findViewById<TextView>(R.id.custom_dialog_ok)!!.apply {
            setText(android.R.string.ok)
            visibility = View.VISIBLE
        }
    }
}
