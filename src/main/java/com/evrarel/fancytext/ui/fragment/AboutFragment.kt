/*
 * An about screen. onCreateView inflates the layout, and onViewCreated then runs initViews.
 * initViews shows the installed version, gives the link rows ripple backgrounds and registers this
 * fragment as their click listener. onClick picks an action by view id: it can start the email
 * app, open a web page or launch another screen through AgentActivity. The synthetic view
 * properties point at the inflated layout, so initViews can only run after onCreateView has
 * returned that view.
 */
package com.evrarel.fancytext.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.base.AgentActivity
import com.evrarel.fancytext.base.BaseFragment
import com.evrarel.fancytext.util.ViewUtils
import com.evrarel.frame.util.PathUtils
import com.evrarel.graphics.drawables.LollipopDrawablesCompat
import kotlinx.android.synthetic.main.fragment_about_us.*

class AboutFragment : BaseFragment(), View.OnClickListener {

    @SuppressLint("SetTextI18n")
    private fun initViews(rootView: View) {
        val pm = rootView.context.packageManager
        // Flags 0 asks for basic package info about this app itself, and versionName comes from
        // it; a versionName of 1.2 is shown as "v1.2".
        val versionName = pm.getPackageInfo(rootView.context.packageName, 0).versionName

        tv_app_version.text = "v" + versionName
        LollipopDrawablesCompat.setBackground(tv_official_website, R.drawable.ripple_btn_color, null)
        LollipopDrawablesCompat.setBackground(tv_domo_email, R.drawable.ripple_btn_color, null)
        LollipopDrawablesCompat.setBackground(tv_terms_of_service, R.drawable.ripple_btn_color, null)

        // The back arrow has no ripple; ViewUtils styles it and it calls handleBack directly, not
        // the shared onClick.
        ViewUtils.applyStyle(iv_back)
        iv_back.setOnClickListener { handleBack() }
        ll_email.setOnClickListener(this)
        ll_official_website.setOnClickListener(this)
        ll_terms_of_service.setOnClickListener(this)
        rl_support_facebook.setOnClickListener(this)
        rl_support_google.setOnClickListener(this)
        rl_support_twitter.setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Runs before super so the keyboard stays hidden on this screen while the activity
        // attaches it.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED)
        super.onActivityCreated(savedInstanceState)
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Posted on the application-wide handler and run 300 ms later by the stateless
            // EmailLauncher, so the call does not touch this fragment or its views.
            R.id.ll_email -> FTApplication.application.handler.postDelayed(EmailLauncher, 300)
            R.id.ll_official_website -> PathUtils.openWebsite(FTApplication.application, "http://www.company.example")
            // If hostActivity is null the tap does nothing, because let skips the launch.
            R.id.ll_terms_of_service -> hostActivity?.let { AgentActivity.launch(it, 75) }
            R.id.rl_support_facebook -> PathUtils.openUrl(hostActivity, "https://www.facebook.com/example-page/")
            R.id.rl_support_google -> PathUtils.openWebsite(hostActivity, "https://plus.google.com/u/0/communities/100000000000000000000")
            R.id.rl_support_twitter -> PathUtils.openWebsite(hostActivity, "https://twitter.com/example_app")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about_us, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    // A singleton object, so every delayed post reuses one Runnable and none of them keeps a
    // reference to the fragment.
    private object EmailLauncher: Runnable {
        override fun run() {
            PathUtils.sendEmail(FTApplication.application, null)
        }
    }

}
