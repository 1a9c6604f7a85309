package com.evrarel.fancytext.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Holds a content view and an empty-state view over it, and switches between them.
 */
open class BlankLayout : FrameLayout {
    private var contentView: View? = null
    private var emptyView: View? = null
    private val viewCache: HashMap<Int, View?> = HashMap()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setContentView(view: View) {
        contentView?.let { removeView(it) }
        contentView = view
        // Added beneath the empty view, which is hidden until showEmpty.
        addView(view, 0)
    }

    fun addEmptyLayout(view: View?) {
        emptyView?.let { removeView(it) }
        emptyView = view
        view?.let {
            it.visibility = View.GONE
            addView(it)
        }
    }

    fun showEmpty() {
        emptyView?.visibility = View.VISIBLE
    }

    fun hideEmpty() {
        emptyView?.visibility = View.GONE
    }

    fun showContent() {
        contentView?.visibility = View.VISIBLE
    }

    fun hideContent() {
        contentView?.visibility = View.GONE
    }

    open fun findCachedView(id: Int): View? {
        var ret = viewCache[id]
        if (ret == null) {
            ret = findViewById(id)
            viewCache[id] = ret
        }
        return ret
    }
}
