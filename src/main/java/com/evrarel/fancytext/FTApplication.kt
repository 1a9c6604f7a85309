/*
 * Sets up process-wide state when the app starts: a static handle to the application, the display
 * size in pixels, a main-thread Handler and the ContextHolder. Code that reads
 * FTApplication.application, such as FancyDBUtil's helper, must run after onCreate.
 */
package com.evrarel.fancytext

import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.support.multidex.MultiDexApplication
import android.view.WindowManager
import com.evrarel.fancytext.util.ContextHolder

class FTApplication : MultiDexApplication() {

    lateinit var handler: Handler

    override fun onCreate() {
        super.onCreate()
        application = this

        val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getSize(screenSize)
        handler = Handler(Looper.getMainLooper())
        ContextHolder.getInstance().init(this)
    }

    companion object {

        lateinit var application: FTApplication
            private set

        val screenSize: Point = Point()
    }
}
