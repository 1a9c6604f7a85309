/*
 * A popup menu with share, feedback, rate and about rows. The constructor inflates the layout and
 * makes the popup focusable and closable by touching outside it. It also styles each row and sends
 * every row's click to this one listener. onClick records an analytics event through the owning
 * activity, runs that row's action, and then always dismisses the popup.
 */
package com.evrarel.fancytext.ui.view.menu

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.base.AgentActivity
import com.evrarel.fancytext.ui.activity.BaseActivity
import com.evrarel.fancytext.util.ViewUtils
import com.evrarel.frame.util.PathUtils

class HomeMenuPopup(private val activity: BaseActivity): PopupWindow(), View.OnClickListener {

    init {
        contentView = LayoutInflater.from(activity).inflate(R.layout.pop_home_menu, null)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        isOutsideTouchable = true
        update()

        // A transparent drawable leaves only the inflated layout visible.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        update()

        ViewUtils.applyStyle(contentView.findViewById<LinearLayout>(R.id.ll_share))
        ViewUtils.applyStyle(contentView.findViewById<LinearLayout>(R.id.ll_Feedback))
        ViewUtils.applyStyle(contentView.findViewById<LinearLayout>(R.id.ll_rate))
        ViewUtils.applyStyle(contentView.findViewById<LinearLayout>(R.id.ll_about))

        contentView.findViewById<LinearLayout>(R.id.ll_share).setOnClickListener(this)
        contentView.findViewById<LinearLayout>(R.id.ll_Feedback).setOnClickListener(this)
        contentView.findViewById<LinearLayout>(R.id.ll_rate).setOnClickListener(this)
        contentView.findViewById<LinearLayout>(R.id.ll_about).setOnClickListener(this)
    }

    private fun shareApp() {
        // The version name is read from the package manager for the app's own package.
        val versionName = FTApplication.application.packageManager
                .getPackageInfo(FTApplication.application.packageName, 0).versionName

        val title = activity.getString(R.string.domo_share_message_title)
        val message = activity.getString(R.string.domo_share_message)
        val appLabel = activity.getString(R.string.app_name)
        // The arguments are filled in this order: app label, version, package name, then app label
        // again. The message string's placeholders must follow the same order.
        val content = String.format(message, appLabel, versionName, FTApplication.application.packageName, appLabel)
        PathUtils.share(activity, title, content)
    }

    /**
     * A single shared instance that runs with the application context, so it does not depend on
     * the activity that showed the popup.
     */
    private class FeedbackRunnable: Runnable {
        companion object {
            val instance: FeedbackRunnable = FeedbackRunnable()
        }

        override fun run() {
            PathUtils.sendFeedback(FTApplication.application, null)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_share -> {
                shareApp()
                activity.trackEvent("侧栏_分享", null)
            }
            R.id.ll_Feedback -> {
                activity.trackEvent("侧栏_反馈", null)
                // Feedback runs 300 ms later on the application handler, by which time dismiss()
                // below has already closed the popup.
                FTApplication.application.handler.postDelayed(FeedbackRunnable.instance, 300)
            }
            R.id.ll_rate -> {
                activity.trackEvent("侧栏_评分", null)
                // Any exception thrown by rateApp is caught and ignored, so the popup is still
                // dismissed.
                try {
                    PathUtils.rateApp(FTApplication.application)
                } catch (e: Exception) {

                }
            }
            R.id.ll_about -> {
                activity.trackEvent("侧栏_关于", null)
                AgentActivity.launch(activity, 55)
            }
        }

        // This runs for every click, including ids that match no row.
        dismiss()
    }
}
