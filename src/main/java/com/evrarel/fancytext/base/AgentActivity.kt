/*
 * Hosts one fragment chosen from the launch intent. A fixed integer index picks one of four
 * built-in fragments; any other index falls back to a class name, which is loaded by reflection.
 * The chosen fragment gets the activity's intent extras as its arguments and replaces the content
 * of R.id.base. If no fragment can be built, the activity finishes. After that, currentFragment
 * receives back presses, activity results and options menu creation.
 */
package com.evrarel.fancytext.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.text.TextUtils
import android.view.Menu
import android.view.View
import com.evrarel.fancytext.R
import com.evrarel.fancytext.ui.activity.BaseActivity
import com.evrarel.fancytext.ui.fragment.AboutFragment
import com.evrarel.fancytext.ui.fragment.FavoriteFragment
import com.evrarel.fancytext.ui.fragment.OpenKeyboardFragment
import com.evrarel.fancytext.ui.fragment.UserAgreementFragment
import com.evrarel.frame.util.Logger

/**
 * 通用的宿主
 */

class AgentActivity : BaseActivity() {
    /**
     * Views found by id. A null lookup is stored, but it counts as a miss, so findViewById runs
     * again on the next call.
     */
    private val viewCache: HashMap<Int, View?> = HashMap()

    /**
     * Set from the intent in initFragment. When true, onStop finishes the activity.
     */
    private var launchedExternally = false

    /**
     * Set only by showFragment. It stays null if initFragment found nothing to show.
     */
    private var currentFragment: BaseFragment? = null

    private fun initFragment(intent: Intent) {
        val fragment: BaseFragment?
        val className = intent.getStringExtra("extra_fragment_classname")
        // A missing index gives -1, which matches no fixed fragment and goes to the class-name
        // branch.
        val index = intent.getIntExtra("extra_fragment", -1)
        launchedExternally = intent.getBooleanExtra("extra_launch_from_external", false)
        // The arguments come from the activity's own intent, not the parameter. onCreate passes
        // that same intent.
        val extras = this.intent.extras
        when (index) {
            55 -> {
                fragment = AboutFragment()
            }
            65 -> {
                fragment = OpenKeyboardFragment()
            }
            75 -> {
                fragment = UserAgreementFragment()
            }
            85 -> {
                fragment = FavoriteFragment()
            }
            else -> {
                // Any exception from loading or creating the class, such as a missing class or no
                // accessible no-argument constructor, yields null.
                fragment = try {
                    if (!TextUtils.isEmpty(className)) {
                        val fragmentClass = Class.forName(className, false, classLoader)
                        // A class that is not a BaseFragment gives null instead of failing on the
                        // cast.
                        if (BaseFragment::class.java.isAssignableFrom(fragmentClass)) {
                            fragmentClass.newInstance() as BaseFragment
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } catch (e : Exception) {
                    null
                }
            }
        }

        if (fragment != null) {
            fragment.arguments = extras
            showFragment(fragment)
        } else {
            // 没有传递参数，无法处理，直接结束该 activity
            finish()
        }
    }

    /**
     * 显示新的 fragment
     *
     * @param fragment fragment
     */
    private fun showFragment(fragment: BaseFragment) {
        val ft = supportFragmentManager.beginTransaction()
        currentFragment = fragment
        ft.replace(R.id.base, fragment)
        // The commit still runs after state has been saved. The change may then be lost if the
        // activity is later restored.
        ft.commitAllowingStateLoss()
    }

    override fun findViewCached(vId: Int): View? {
        var ret = viewCache[vId]
        if (ret == null) {
            ret = findViewById(vId)
            viewCache[vId] = ret
        }

        return ret
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            // The result goes to the shown fragment after super. Exceptions from either are only
            // logged.
            currentFragment?.onActivityResult(requestCode, resultCode, data)
        } catch (e : Exception) {
            Logger.debug(e)
        }
    }

    override fun onBackPressed() {
        // super is not called, so the fragment decides what happens. BaseFragment's default
        // finishes the host, and with no fragment a back press does nothing.
        currentFragment?.handleBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        try {
            intent?.run {
                initFragment(this)
            }
        } catch (e : Exception) {
            Logger.debug(e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        // This overload calls super only when both bundles are non-null.
        if (savedInstanceState != null && persistentState != null) {
            super.onCreate(savedInstanceState, persistentState)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Requires a fragment to have been shown. Menu creation is left to it, and the menu is
        // always reported as shown.
        currentFragment!!.onCreateOptionsMenu(menu, menuInflater)
        return true
    }

    override fun onStop() {
        super.onStop()
        // 只有外部启动时才需要
        if (launchedExternally) {
            // An externally launched host ends as soon as it leaves the screen.
            finish()
        }
    }

    companion object {
        /**
         * Only the index is sent, so no class name is given and launchedExternally stays false. An
         * index other than 55, 65, 75 or 85 makes the activity finish at once.
         */
        fun launch(activity: Activity, fragment: Int) {
            val i = Intent(activity, AgentActivity::class.java)
            i.putExtra("extra_fragment", fragment)
            activity.startActivity(i)
        }
    }
}
