/*
 * Makes smooth scrolls in a RecyclerView end with the target item centered in the visible area.
 * smoothScrollToPosition builds a new CenterSmoothScroller for each call, holding the position and
 * whatever listener is set at that moment. The scroller works out the final offset, tells the
 * listener whether the target view was bigger than the visible area, and takes its scroll speed
 * from that listener.
 */
package com.belvatia.activity.ui.setting.about

import android.content.Context
import android.util.DisplayMetrics

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class LrcCenterLayoutManager(context: Context?) : LinearLayoutManager(context) {

    private class CenterSmoothScroller(context: Context, private val position: Int, private val listener: ScrollListener?) : LinearSmoothScroller(context) {

        // Centers the target view in the box; a view larger than the box gets a smaller offset instead.
        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
            val viewLargerThanBox = viewEnd - viewStart > boxEnd - boxStart
            // For example, with a box of 0..1000 and a view of 200..400, the box center 500 minus
            // the view center 300 gives dt 200. With a larger view of 100..1600, the offset is
            // (1600-1000-100)/3+100 = 266, so dt is 500-266 = 234.
            val dt = if (viewLargerThanBox) {
                (((boxEnd - boxStart) / 2) + boxStart) - ((viewEnd - boxEnd - viewStart) / 3 + viewStart)
            } else {
                (((boxEnd - boxStart) / 2) + boxStart) - (((viewEnd - viewStart) / 2) + viewStart)
            }
            // The listener is told from inside the offset calculation, before dt is returned to
            // LinearSmoothScroller.
            listener?.onScrolled(position, viewLargerThanBox)
            return dt
        }

        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
            // The value is milliseconds per pixel, and displayMetrics is ignored, so the speed
            // does not scale with screen density. It is 0.8 when no listener is set.
            return listener?.getSpeedPerPixel() ?: 0.8f
        }
    }

    private var listener: ScrollListener? = null

    fun setListener(listener: ScrollListener?) {
        this.listener = listener
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        // The listener is captured here, so calling setListener later does not change a scroll
        // that has already started. The state argument is unused.
        val linearSmoothScroller: LinearSmoothScroller = CenterSmoothScroller(recyclerView.context, position, listener)
        linearSmoothScroller.targetPosition = position
        startSmoothScroll(linearSmoothScroller)
    }

    interface ScrollListener {
        fun onScrolled(position: Int, viewLargerThanBox: Boolean)

        fun getSpeedPerPixel(): Float = 0.8f
    }
}
