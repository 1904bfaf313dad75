/*
 * onInterceptTouchEvent decides when a vertical drag is taken from the child; onTouchEvent then
 * moves the child by translationY and reports the offset. The offset field is shared with the
 * spring-back animator, which drives it back to 0 after release.
 */
package com.belvatia.activity.widget

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Holds one scrolling child. Dragging past its top (or bottom) moves the child with a damped
 * offset and reports it: the distance is negative when pulled down from the top and positive when
 * pulled up from the bottom. On release the child springs back.
 */
class OverScrollLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface OverScrollCallback {
        fun onOverScroll(distance: Float)
        fun onOverScrollReleased(offset: Int)
    }

    private var callback: OverScrollCallback? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f
    private var lastY = 0f
    /**
     * The child's current translation: at least 0 when pulled from the top, at most 0 when pulled
     * from the bottom.
     */
    private var offset = 0f
    private var dragging = false
    private var fromTop = true
    private var backAnimator: ValueAnimator? = null

    fun setScrollListener(callback: OverScrollCallback?) {
        this.callback = callback
    }

    private val target: View?
        get() = if (childCount > 0) getChildAt(0) else null

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val child = target ?: return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                lastY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - downY
                // The drag is taken over only past the touch slop, and only when the child cannot
                // scroll that way any more: down at its top, up at its bottom.
                if (abs(dy) > touchSlop &&
                    ((dy > 0 && !child.canScrollVertically(-1)) || (dy < 0 && !child.canScrollVertically(1)))
                ) {
                    // Stops a running spring-back so the new drag continues from the offset the
                    // animation had reached.
                    backAnimator?.cancel()
                    dragging = true
                    fromTop = dy > 0
                    // lastY restarts here, so the slop distance is not added to the offset.
                    lastY = ev.y
                }
            }
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val child = target ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return dragging
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return false
                // Uses half the finger's movement: a 40 px move changes the offset by 20 px, which
                // is reported as -20 when pulled from the top.
                offset += (event.y - lastY) / 2
                // Clamped, so moving back past the starting point stops at 0 instead of pulling
                // the other way.
                offset = if (fromTop) offset.coerceAtLeast(0f) else offset.coerceAtMost(0f)
                lastY = event.y
                child.translationY = offset
                callback?.onOverScroll(-offset)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) return false
                dragging = false
                callback?.onOverScrollReleased(offset.toInt())
                springBack(child)
            }
        }
        return true
    }

    private fun springBack(child: View) {
        // Each frame writes the offset field as well as the translation, which lets a new drag
        // pick up where the animation is.
        backAnimator = ValueAnimator.ofFloat(offset, 0f).apply {
            duration = 300
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                offset = it.animatedValue as Float
                child.translationY = offset
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the animator so it no longer moves a child that has left the window.
        backAnimator?.cancel()
        super.onDetachedFromWindow()
    }
}
