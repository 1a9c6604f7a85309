package com.evrarel.fancytext.ui.activity

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View
import com.evrarel.fancytext.util.AppUtils
import com.evrarel.fancytext.util2.ActivityTracker

/**
 * Base of every screen: records itself in ActivityTracker while alive and sends analytics events.
 */
open class BaseActivity : FragmentActivity() {

    open fun findViewCached(vId: Int): View? {
        return findViewById(vId)
    }

    /**
     * A null value is sent as empty, so the event is logged without its parameter.
     */
    fun logEvent(eventId: String, paramName: String, paramValue: String?) {
        AppUtils.logEvent(eventId, paramName, paramValue ?: "")
    }

    /**
     * Same analytics as logEvent; the parameter is a name and value pair, or null for none.
     */
    fun trackEvent(eventId: String, param: Pair<String, String?>?) {
        logEvent(eventId, param?.first ?: "", param?.second)
    }

    /**
     * The screens show no loading view, so there is none to hide.
     */
    fun hideLoading() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityTracker.getInstance().recordActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityTracker.getInstance().removeActivity(this)
    }
}
