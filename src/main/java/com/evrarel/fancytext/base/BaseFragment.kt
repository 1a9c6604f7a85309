/*
 * Base fragment that keeps its host when that host is a BaseActivity. It caches view lookups by id
 * against its own view, and onDestroyView clears the cache so views from a destroyed hierarchy are
 * not returned. Back handling finishes the host by default, and getContext always returns the
 * application object.
 */
package com.evrarel.fancytext.base

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.ui.activity.BaseActivity

/**
 * Fragment 的基类
 */
open class BaseFragment : Fragment() {
    /**
     * Set in onCreate only when the activity is a BaseActivity. Otherwise it stays null, and
     * closeHost and handleBack do nothing.
     */
    var hostActivity: BaseActivity? = null
        private set

    private val viewCache: HashMap<Int, View?> = HashMap() // 界面控件的缓存（加快对控件的查询速度）

    open fun findViewCached(vId: Int) : View? {
        var ret = viewCache[vId]
        if (ret == null) {
            // Before a view exists or after it is destroyed this yields null, which is looked up
            // again on the next call.
            ret = view?.findViewById(vId)
            viewCache[vId] = ret
        }

        return ret
    }

    /**
     * 关闭宿主
     */
    fun closeHost() {
        hostActivity?.finish()
    }

    /**
     * 让用户决定如何处理返回按钮的回调事件
     * 默认的实现是直接调用宿主 activity 的 finish 方法
     */
    open fun handleBack() {
        // 关闭宿主
        hostActivity?.finish()
    }

    /**
     * 清除缓存的界面控件
     */
    open fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * 返回上下文对象
     */
    override fun getContext(): Context? {
        return FTApplication.application
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity != null && activity is BaseActivity) {
            this.hostActivity = activity as BaseActivity
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 清空标控件
        clearViewCache()
    }
}
