/*
 * Builds a page from fragment_title_base, which has a title bar and a content area; subclasses
 * supply layoutId and titleText. onCreateView inflates the base layout and, when layoutId is
 * positive, adds the subclass layout into rl_content, filling it both ways. onViewCreated then
 * sets the title and makes the back icon finish the host. A separate view cache replaces the
 * parent's, and it is cleared when the view is destroyed.
 */
package com.evrarel.fancytext.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.evrarel.fancytext.R
import com.evrarel.fancytext.util.ViewUtils

abstract class BaseTitleFragment : BaseFragment() {
    lateinit var rootView: View
    lateinit var tvTitle: TextView

    private val viewCache2 = HashMap<Int, View?>()

    private var customContent: View? = null // 外部填充的内容

    abstract val layoutId : Int // 需要填充的自定义内容的布局 ID

    val customContentView: View?
        get() = customContent

    protected abstract val titleText: String

    private fun inflateCustomContent(): View? {
        val contentLayoutId = layoutId
        // A layoutId of 0 or less means no custom content, so customContentView stays null.
        if (contentLayoutId <= 0) {
            return null
        }
        val rl =  rootView.findViewById<LinearLayout>(R.id.rl_content)
        // Requires hostActivity to be set, because a null result cannot be cast to LayoutInflater.
        val inflater = hostActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The layout is inflated with no parent, so its root layout params are dropped and lp
        // supplies them.
        val ret = inflater.inflate(contentLayoutId, null)
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        rl.addView(ret, lp) // 填充内容

        return ret
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_title_base, container, false)
        customContent = inflateCustomContent()
        return rootView
    }

    /**
     * Lookups go through viewCache2. Because clearViewCache is overridden, the parent's
     * onDestroyView also clears this cache.
     */
    override fun findViewCached(vId: Int): View? {
        var ret = viewCache2[vId]
        if (ret == null) {
            ret = view?.findViewById<View>(vId)
            viewCache2[vId] = ret
        }

        return ret
    }

    override fun clearViewCache() {
        viewCache2.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 清空标控件
        clearViewCache()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // rootView was assigned in onCreateView, which runs before this.
        tvTitle = rootView.findViewById<TextView>(R.id.tv_title)
        tvTitle.text = titleText

        val ivBack = rootView.findViewById<View>(R.id.iv_back)
        ViewUtils.applyStyle(ivBack)
        // The back icon finishes the host directly, without calling handleBack.
        ivBack.setOnClickListener { hostActivity?.finish() }
    }
}
