/*
 * Guides the user through enabling this app's input method and then making it the default, and
 * closes the host as soon as it is the default. Button states are refreshed in onResume and on
 * every system input-method-change broadcast; both paths go through updateButtons, and the
 * receiver is registered in onCreate and unregistered in onDestroy. The enable button starts
 * AddFancyService, opens input-method settings and posts a hint activity 300 ms later on the
 * shared application handler. That pending hint is cancelled by a FinishAddFancyTipEvent from
 * EventBus or by onDestroy. A footer turns two phrases into tappable links.
 */
package com.evrarel.fancytext.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.base.BaseFragment
import com.evrarel.fancytext.event.FinishAddFancyTipEvent
import com.evrarel.fancytext.service.AddFancyService
import com.evrarel.fancytext.ui.activity.TipShowAddKeyboardActivity
import com.evrarel.fancytext.ui.view.dialog.InputMethodDialog
import com.evrarel.fancytext.ui.view.dialog.PrivacyDialog
import com.evrarel.fancytext.util.AppUtils
import com.evrarel.fancytext.util.DisplayUtils
import com.evrarel.fancytext.util.InputMethodUtils
import com.evrarel.fancytext.util.PrefsUtils
import com.evrarel.fancytext.util.getColor
import com.evrarel.fancytext.util.hideKeyboard
import com.evrarel.fancytext.util.ViewUtils
import com.evrarel.fancytext.util2.AdLoader
import com.evrarel.frame.util.PathUtils
import com.evrarel.graphics.drawables.LollipopDrawablesCompat

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OpenKeyboardFragment : BaseFragment(), View.OnClickListener {
    /**
     * Read lazily on first access and then cached for the fragment's lifetime; it is true when the
     * preference is absent, and drives the "1"/"2" analytics labels.
     */
    private val isFirstLaunch: Boolean by lazy { PrefsUtils.getBoolean("KEY_FIRST_LAUNCH", true) }
    /**
     * Assigned in registerInputMethodReceiver, which onCreate calls, so onDestroy can unregister
     * the same instance.
     */
    private lateinit var inputMethodChangeReceiver: BroadcastReceiver

    // Shows the hint screen on top of the input method settings
    private val launchTipRunnable: Runnable = Runnable {
        // Calls the fragment's startActivity, so it runs correctly only while the fragment is
        // attached when the 300 ms delay ends.
        val i = Intent(FTApplication.application, TipShowAddKeyboardActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(i)
    }
    /**
     * Null until the switch button is first tapped; each later tap replaces it with a new dialog.
     */
    private var inputDialog: InputMethodDialog? = null


    /**
     * Each button stays enabled only while its step is still pending; for example, if the method
     * is enabled but not the default, enable turns grey and inactive while switch stays white and
     * tappable; once it is the default, both turn grey and the host closes.
     */
    private fun updateButtons() {
        val enabledColor = getColor(R.color.white)
        val disabledColor = getColor(R.color.text_btn_disable)

        val isEnabled = InputMethodUtils.isInputMethodEnabled()

        // Dereferences the view, so callers must have one: onResume always does, and the receiver
        // checks for it first.
        view!!.findViewById<TextView>(R.id.btn_enable).isEnabled = !isEnabled

        val isDefault = InputMethodUtils.isDefaultInputMethod
        view!!.findViewById<TextView>(R.id.btn_switch).isEnabled = !isDefault && isEnabled


        view!!.findViewById<TextView>(R.id.btn_enable).setTextColor(if (isEnabled) disabledColor else enabledColor)
        view!!.findViewById<TextView>(R.id.btn_switch)!!.setTextColor(if (isDefault || !isEnabled) disabledColor else enabledColor)

        if (isDefault) {
            closeHost()
        }
    }

    private fun registerInputMethodReceiver() {

        // Rechecks state whenever the system reports an input method change, so the screen can
        // follow switches made elsewhere. Without a view the buttons wait for onResume.
        inputMethodChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (view != null) updateButtons()

                // Checked separately from updateButtons so the host still closes when the
                // broadcast arrives without a view.
                val isDefault = InputMethodUtils.isDefaultInputMethod
                if (isDefault) {
                    // Reads the preference again rather than isFirstLaunch, so the value is current
                    // at broadcast time.
                    if (PrefsUtils.getBoolean("KEY_FIRST_LAUNCH", true)) {
                        hostActivity?.logEvent("首页_PV", "首页来源", "1")
                    }

                    closeHost()
                }

            }
        }

        val filter = IntentFilter()
        // Registered on the host activity; if hostActivity is null in onCreate, nothing is
        // registered.
        filter.addAction("android.intent.action.INPUT_METHOD_CHANGED")
        hostActivity?.registerReceiver(inputMethodChangeReceiver, filter)
    }


    private fun initViews() {
        // When the first-launch preference is true or absent, the back arrow is hidden, leaving
        // enable and switch as the only actions.
        view!!.findViewById<ImageView>(R.id.iv_back)!!.visibility = if (PrefsUtils.getBoolean("KEY_FIRST_LAUNCH", true)) View.GONE else View.VISIBLE

        LollipopDrawablesCompat.setBackground(view!!.findViewById<TextView>(R.id.btn_enable), R.drawable.ripple_btn_color, null)
        LollipopDrawablesCompat.setBackground(view!!.findViewById<TextView>(R.id.btn_switch), R.drawable.ripple_btn_color, null)

        ViewUtils.applyStyle(view!!.findViewById<ImageView>(R.id.iv_back)!!)

        view!!.findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.btn_enable).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.btn_switch).setOnClickListener(this)

        // Trailing spaces separate the joined phrases; for example, with lengths 5, 7 and 4 for
        // tip01 to tip03, start=5, end=12 and start2=16, and the second link runs from 16 to the
        // end.
        val tip01 = "${getString(R.string.privacy_policy_tip_01)} "
        val tip02 = "${getString(R.string.privacy_policy)} "
        val tip03 = "${getString(R.string.and)} "
        val tip04 = getString(R.string.privacy_term)
        val spannable = SpannableString("$tip01$tip02$tip03$tip04")
        val start = tip01.length
        val end = start + tip02.length
        val start2 = end + tip03.length

        val clickableSpan1 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The first link opens an external page through PathUtils.
                PathUtils.openUrl(hostActivity, "http://www.privacyhost.example/privacy.html")
            }
        }

        val clickableSpan2 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The second link shows the terms in-app through PrivacyDialog.
                PrivacyDialog(activity).show()
            }
        }

        spannable.setSpan(clickableSpan1, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(clickableSpan2, start2, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        spannable.setSpan(ForegroundColorSpan(getColor(R.color.blue)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(getColor(R.color.blue)), start2, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


        view!!.findViewById<TextView>(R.id.tv_privacy_tip).text = spannable
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        view!!.findViewById<TextView>(R.id.tv_privacy_tip).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Back handling from BaseFragment is replaced here with an empty body.
     */
    override fun handleBack() {}


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyFinishAddFancyTipEvent(event: FinishAddFancyTipEvent) {
        // Runs on the main thread and cancels the hint if the tip flow finishes before the delayed
        // runnable fires.
        FTApplication.application.handler.removeCallbacks(launchTipRunnable)
    }

    override fun onClick(view: View) {
        when (view.id) {

            R.id.iv_back -> {
                closeHost()
            }

            R.id.btn_enable -> {
                val service = Intent(FTApplication.application, AddFancyService::class.java)
                FTApplication.application.startService(service)

                // The label is "1" on first launch and "2" otherwise, matching the other
                // launch-page events.
                hostActivity?.logEvent("启动页_允许", "点击次数", if (isFirstLaunch) "1" else "2")

                // If no activity handles the input-method settings action, startActivity throws
                // and the general settings screen is tried instead; the hint is scheduled only
                // when the input-method settings screen opened.
                try {
                    val intent = Intent()
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.action = Settings.ACTION_INPUT_METHOD_SETTINGS
                    FTApplication.application.startActivity(intent)

                    FTApplication.application.handler.postDelayed(launchTipRunnable, 300)

                } catch (e: Exception) {
                    // fall back to the general settings screen
                    try {
                        val intent = Intent()
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.action = Settings.ACTION_SETTINGS
                        FTApplication.application.startActivity(intent)
                    } catch (e: Exception) {
                    }
                }
            }

            R.id.btn_switch -> {
                // Hides any dialog already shown before a new one takes its place.
                inputDialog?.hide()

                // Without an attached activity the tap stops here, with no logging and no dialog.
                val activity = hostActivity ?: return
                AppUtils.logEvent("启动页_切换", "点击次数", if (isFirstLaunch) "1" else "2")
                AppUtils.logEvent("启动页_切换")

                inputDialog = InputMethodDialog(activity)
                inputDialog?.show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideKeyboard()
        // Registered before any view exists, which is why onReceive checks the view first.
        registerInputMethodReceiver()
        hostActivity?.logEvent("启动页_PV", "展现次数", if (isFirstLaunch) "1" else "2")

        // The ad loader's storage check is delayed 300 ms after creation, and its result is ignored.
        FTApplication.application.handler.postDelayed(Runnable {
            AdLoader.getInstance().checkStoragePermission(FTApplication.application, object : AdLoader.AdCallback {
                override fun onResult(success: Boolean) {
                }
            })
        }, 300)
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.fragment_open_keyboard, container, false)


        // extra spacing on tall screens
        if (DisplayUtils.getScreenHeight() > 1920) {
            contentView.findViewById<View>(R.id.v_space).visibility = View.VISIBLE
        }

        return contentView
    }

    override fun onDestroy() {
        super.onDestroy()
        hostActivity?.unregisterReceiver(inputMethodChangeReceiver)
        FTApplication.application.handler.removeCallbacks(launchTipRunnable)
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        // Hides the picker when the fragment is paused, for example when settings come to the
        // front.
        inputDialog?.hide()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Picks up changes made in settings while the fragment was paused, and closes the host at
        // once if the method is already the default.
        updateButtons()
    }
}
