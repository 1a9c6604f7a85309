/*
 * When it receives an intent, submits a task that loops until this app's input method is enabled.
 * The task then opens AgentActivity with a fragment extra and posts an event that finishes the
 * add-fancy tip. The work runs on TaskExecutor rather than the service's own worker thread, so
 * onHandleIntent returns at once.
 */
package com.evrarel.fancytext.service

import android.app.IntentService
import android.content.Intent
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.base.AgentActivity
import com.evrarel.fancytext.event.FinishAddFancyTipEvent
import com.evrarel.fancytext.task.TaskExecutor
import com.evrarel.fancytext.util.InputMethodUtils
import com.evrarel.frame.util.Logger
import org.greenrobot.eventbus.EventBus

class AddFancyService(private val name: String = "AddFancyService") : IntentService(name) {
    override fun onCreate() {
        super.onCreate()
        Logger.debug("AddFancyService onCreate ====")
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.debug("AddFancyService onDestroy ====")
    }

    override fun onHandleIntent(intent: Intent?) {
        TaskExecutor.getInstance().submit(TaskExecutor.Task<Unit> {
            while (!InputMethodUtils.isInputMethodEnabled()) {}
            val intent = Intent(FTApplication.application, AgentActivity::class.java)
            intent.putExtra("extra_fragment", 65)
            // Required because the activity is started from a service, which has no activity task
            // to join.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            // Posted only after the loop ends and the activity start has been requested.
            EventBus.getDefault().post(FinishAddFancyTipEvent())
            Logger.debug("AddFancyService onHandleIntent ====")
        })
    }

}
