/*
 * A swipe-to-reveal container that finds its content, leading and delete children by the resource
 * ids given as layout attributes. onMeasure records which child is which and sizes the container
 * to its largest visible child. onLayout then places the delete view just past the content's right
 * edge, so scrolling the container to the right reveals it. onInterceptTouchEvent moves the scroll
 * position with the finger, held between 0 and the delete view's width. On release, animateSlide
 * settles it fully open or closed, and computeScroll steps the Scroller frame by frame. The touch
 * code does nothing until a measure pass has set deleteView.
 */
package com.evrarel.fancytext.ui.view

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Scroller
import com.evrarel.fancytext.R
import com.evrarel.frame.util.Logger

class SwipeDeleteLayout(context: Context, attrs: AttributeSet) : ViewGroup(context, attrs) {

    /**
     * Ids come from the XML attributes, with -1 when an attribute is absent.
     */
    private var contentId = -1
    private var leadingId = -1
    private var deleteId = -1

    lateinit var firstPoint: Point
    lateinit var lastPoint: Point

    /**
     * These are assigned in onMeasure by matching child ids, so they stay null until the first
     * measure pass.
     */
    private var contentView: View? = null
    private var leadingView: View? = null
    private var deleteView: View? = null

    /**
     * The Scroller only computes positions. animateSlide starts it and computeScroll applies each
     * step.
     */
    private val scroller: Scroller = Scroller(context)

    private val viewConfiguration: ViewConfiguration

    init {
        viewConfiguration = ViewConfiguration.get(context)

        // Attribute indices within the SwipeDeleteLayout styleable
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SwipeDeleteLayout)
        contentId = typedArray.getResourceId(R.styleable.SwipeDeleteLayout_swipeMainView, -1)
        leadingId = typedArray.getResourceId(R.styleable.SwipeDeleteLayout_swipeLeadingView, -1)
        deleteId = typedArray.getResourceId(R.styleable.SwipeDeleteLayout_swipeTrailingDeleteView, -1)
        typedArray.recycle()
    }

    /** Animates the layout open to reveal the delete view, or back to its closed position. */
    fun animateSlide(deletePos: Boolean) {
        val startX = scrollX
        // Example: delete width 120 and scrollX 80 give dx 40 (ending at 120) when opening, or dx
        // -80 (ending at 0) when closing.
        val dx = if (deletePos) deleteView!!.width - scrollX else -scrollX

        scroller.startScroll(startX, 0, dx, 0)
        // startScroll moves nothing by itself. The redraw requested here is what makes
        // computeScroll run.
        invalidate()
    }

    override fun computeScroll() {
        // While the animation is running, each step scrolls and invalidates again, which schedules
        // the next frame until computeScrollOffset returns false.
        if (scroller.computeScrollOffset()) {
            var currentX = scroller.currX
            // The position is capped at the delete view's width, so it never scrolls past the
            // fully open position.
            currentX = if (currentX > deleteView!!.width) deleteView!!.width else currentX
            scrollTo(currentX, 0)
            invalidate()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // The gesture is tracked here, but the result from super is returned, so the layout does
        // not claim the events and its children still receive them.
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                firstPoint = Point(ev.x.toInt(), ev.y.toInt())
                lastPoint = Point(ev.x.toInt(), ev.y.toInt())
            }

            MotionEvent.ACTION_MOVE -> {
                // A finger moving left gives a positive difX, which raises scrollX. Example:
                // lastPoint.x 300 and ev.x 280 give difX 20, so scrollBy(20).
                val difX = lastPoint.x - ev.x.toInt()
                val difY = lastPoint.y - ev.y.toInt()

                Logger.debug(" ACTION_MOVE ====== ${ev.x.toInt()} difX==$difX")
                Logger.debug(" scrollX ====== $scrollX")
                if (deleteView != null) {
                    // Only moves that are more horizontal than vertical scroll the layout.
                    if (Math.abs(difX) > Math.abs(difY)) {
                        scrollBy(difX, 0)
                    }

                    // The position is held in the range 0 to the delete width. The parent is told
                    // not to intercept only for an in-range horizontal move, so the parent can
                    // still take vertical gestures.
                    if (scrollX < 0) {
                        scrollTo(0, 0)
                    } else if (scrollX > deleteView!!.width) {
                        scrollTo(deleteView!!.width, 0)
                    } else if (Math.abs(difX) > Math.abs(difY)) {
                        parent.requestDisallowInterceptTouchEvent(true)
                    }
                }
                // This point is updated on every move, so each delta is measured from the previous
                // event rather than from the touch-down point.
                lastPoint = Point(ev.x.toInt(), ev.y.toInt())
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (deleteView != null) {
                    // The layout snaps open only past half the delete width. With width 120,
                    // scrollX 61 opens and scrollX 60 closes.
                    animateSlide(scrollX > deleteView!!.width / 2)
                }
            }
        }

        return super.onInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            var left = 0

            val childId = childView.id
            when (childId) {
                // The content keeps its current left edge, and its top is kept further below.
                contentId -> left = childView.left
                leadingId -> {
                    val leadTop = childView.top
                    childView.isClickable = true
                    // The leading view is pinned to the left edge and made clickable. It is
                    // skipped by the shared layout call at the end of the loop.
                    childView.layout(0, 0, childView.measuredWidth, leadTop + childView.measuredHeight)
                    continue
                }
                // The delete view starts past the content's right edge, so a swipe reveals it. It is
                // not laid out until the content view is known.
                deleteId -> left = contentView?.let { it.left + it.measuredWidth } ?: continue
                else -> continue
            }
            val top = childView.top
            childView.layout(left, top, left + childView.measuredWidth, top + childView.measuredHeight)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The size set by super is replaced by setMeasuredDimension below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var measureWidth = 0
        var measureHeight = 0

        for (i in 0 until childCount) {
            val childView = getChildAt(i)

            val childId = childView.id
            // References are recorded before the GONE check, so a hidden child is still
            // registered.
            when (childId) {
                contentId -> contentView = childView
                leadingId -> leadingView = childView
                deleteId -> deleteView = childView
            }

            if (childView.visibility == View.GONE) continue

            measureChild(childView, widthMeasureSpec, heightMeasureSpec)
            measureWidth = Math.max(measureWidth, childView.measuredWidth)
            measureHeight = Math.max(measureHeight, childView.measuredHeight)
        }

        // The width is the widest visible child, so a delete view placed beyond the content stays
        // outside the bounds until it is scrolled in.
        setMeasuredDimension(measureWidth, measureHeight)
    }
}
