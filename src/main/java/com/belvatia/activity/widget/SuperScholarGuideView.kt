/*
 * Dims a parent ViewGroup with a full-size mask and cuts rounded transparent holes over one target
 * view or several item views, drawing optional arrow, frame and content bitmaps around them.
 * Callers configure it through the chaining setters and then call show(), which adds the view to
 * the parent and computes the hole rectangles after a post. In single mode a global-layout
 * listener recomputes the hole whenever the target's tree lays out again. Every touch is consumed:
 * an ACTION_UP goes to the item, target or outside callback, and then dismiss() removes the view,
 * whose detach stops the audio player and cancels pending work.
 */
package com.belvatia.activity.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import com.belvatia.activity.rxexoaudio.RxExoAudio
import com.belvatia.activity.utils.DensityUtils

import io.reactivex.disposables.Disposable

import kotlinx.coroutines.Deferred

class SuperScholarGuideView : View {

    /**
     * When true, each layoutSingleHighlight() pass also asks guideHelper to show its tip next to
     * targetView.
     */
    private var showGuideTip = false
    /**
     * Selects between the itemRects holes (true) and the single highlightRect hole (false);
     * computeItemRects() switches it back to false when only one item was given.
     */
    private var multiMode = false
    private var onItemClickListener: ((Int) -> Unit)? = null
    private var isTopAligned = false
    private var highlightPadding = 0

    /**
     * Set by setTarget(), or by computeItemRects() for a single item; it must be set before show()
     * in single mode, and onDetachedFromWindow() reads it whenever multiMode is false.
     */
    private lateinit var targetView: View
    /**
     * Assigned only in show(), so dismiss() needs show() to have run first.
     */
    private lateinit var parentGroup: ViewGroup

    private var onTargetClickListener: OnClickListener? = null
    private var onOutsideClickListener: OnClickListener? = null
    private var dismissListener: OnDismissListener? = null

    private var contentBitmap: Bitmap? = null
    private var frameBitmap: Bitmap? = null
    private var arrowBitmap: Bitmap? = null

    /**
     * These grow the frame and content bitmap rectangles outward past the hole and push the arrow
     * further away from it.
     */
    private var leftOffset: Int = 0
    private var topOffset: Int = 0
    private var rightOffset: Int = 0
    private var bottomOffset: Int = 0

    /**
     * The parent's y position in the window; it is subtracted from window coordinates so that
     * rectangles are in this view's space, which fills the parent.
     */
    private var windowOffsetY: Int = 0

    private var disposable: Disposable? = null
    private var job: Deferred<Unit>? = null

    private var guideHelper = GuideTipHelper()

    /**
     * Passed unchanged to guideHelper.show().
     */
    private var tipPosition = 1

    /**
     * When not -1, a last item clipped at the bottom limit is raised a further 20 dp.
     */
    private var activeIndex = -1

    /**
     * 1 puts the arrow above the hole; onDraw() reads the other values differently in each
     * alignment mode.
     */
    private var arrowDirection: Int = 1

    private var arrowSpacing: Int = DensityUtils.dp2px(10f)

    private var maskColor: Int = Color.parseColor("#B8000000")

    /**
     * All drawing in onDraw() shares this paint, and its xfermode switches between CLEAR and null,
     * so each step must set the mode it needs.
     */
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var highlightRect = RectF()
    private val contentRect = Rect()
    private val frameRect = Rect()

    private var cornerRadius = DensityUtils.dp2px(10f).toFloat()

    private val clearXfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

    private val exoAudio = RxExoAudio.getInstance()

    /**
     * Insertion-ordered, so "first", "second" and "last" in the getters follow the order of the
     * map passed to setItems().
     */
    private var itemRects = LinkedHashMap<Int, RectF>()

    private var itemViews = LinkedHashMap<Int, View>()

    /**
     * The (0,0) default means no location was supplied; see isWindowLocationSet().
     */
    private var windowLocation = intArrayOf(0, 0)

    constructor(context: Context) : super(context) {
        // A software layer gives the view its own offscreen bitmap, so the CLEAR draws in onDraw()
        // erase only this view's mask pixels and the views beneath show through the holes.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * One highlighted view. padding widens the hole; location, when given, is used instead of
     * measuring the target; showTip adds the tip bubble at tipPosition (1 above, else below).
     */
    fun setTarget(target: View, padding: Int = 0, location: IntArray? = null, showTip: Boolean = false, tipPosition: Int = 1) = apply {
        targetView = target
        multiMode = false
        highlightPadding = padding
        // A null location keeps the previous windowLocation, so layoutSingleHighlight() measures
        // the target unless an earlier call set one.
        location?.let { windowLocation = it }
        showGuideTip = showTip
        this.tipPosition = tipPosition
    }

    /**
     * Several highlighted views keyed by the index reported to onItemClick; activeIndex, when not
     * -1, keeps the last hole clear of the bottom bar.
     */
    fun setItems(items: Map<Int, View>, activeIndex: Int = -1, onItemClick: ((Int) -> Unit)? = null) = apply {
        // Copied so that later changes to the caller's map do not alter the items; itemRects is
        // not cleared here.
        itemViews = LinkedHashMap(items)
        multiMode = true
        this.activeIndex = activeIndex
        onItemClickListener = onItemClick
    }

    fun setBitmaps(content: Bitmap?, frame: Bitmap? = null, arrow: Bitmap? = null, arrowDirection: Int = 1, topAligned: Boolean = false) = apply {
        contentBitmap = content
        frameBitmap = frame
        arrowBitmap = arrow
        this.arrowDirection = arrowDirection
        isTopAligned = topAligned
    }

    fun setOffsets(left: Int, top: Int, right: Int, bottom: Int) = apply {
        leftOffset = left
        topOffset = top
        rightOffset = right
        bottomOffset = bottom
    }

    fun setMaskColor(color: Int) = apply { maskColor = color }

    fun setOnTargetClickListener(listener: OnClickListener?) = apply { onTargetClickListener = listener }

    fun setOnOutsideClickListener(listener: OnClickListener?) = apply { onOutsideClickListener = listener }

    fun setOnDismissListener(listener: OnDismissListener?) = apply { dismissListener = listener }

    /**
     * Covers parent with the mask; the holes follow the targets while it is shown.
     */
    fun show(parent: ViewGroup) {
        parentGroup = parent
        val location = intArrayOf(0, 0)
        // The parent's window y captured here is used by every later rectangle computation.
        parent.getLocationInWindow(location)
        windowOffsetY = location[1]
        parent.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        if (multiMode) {
            // Posting waits for the pending layout pass, so the targets have their window
            // positions and sizes before rectangles are computed.
            post {
                computeItemRects()
                invalidate()
            }
        } else {
            // Later layout changes in the target's tree move the hole through this listener;
            // onDetachedFromWindow() removes it.
            targetView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            post {
                layoutSingleHighlight()
                invalidate()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detach happens through the removeView in dismiss(), so this is where the audio player
        // and any pending Rx or coroutine work are released.
        exoAudio.stop()
        exoAudio.release()
        disposable?.dispose()
        job?.cancel()
        // Only single mode registers the listener, and isAlive is checked because a dead
        // ViewTreeObserver throws on removal.
        if (!multiMode && targetView.viewTreeObserver.isAlive) {
            (targetView.viewTreeObserver).removeOnGlobalLayoutListener(layoutListener)
        }
    }

    /**
     * Runs on each global layout of targetView's tree, keeping the hole over the target as it
     * moves or resizes.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (multiMode) {
            computeItemRects()
        } else {
            layoutSingleHighlight()
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // This resets CLEAR left on the paint by a previous frame; drawColor does not use
        // maskPaint and always covers the whole view.
        maskPaint.xfermode = null
        canvas?.drawColor(maskColor)
        // Punch transparent holes into the mask over the highlighted areas
        maskPaint.xfermode = clearXfermode
        if (multiMode) {
            for ((_, r) in itemRects) {
                canvas?.drawRoundRect(r, cornerRadius, cornerRadius, maskPaint)
            }
        } else {
            canvas?.drawRoundRect(highlightRect, cornerRadius, cornerRadius, maskPaint)
        }
        // Top-aligned layouts anchor the arrow and frame to the first item rectangle rather than
        // to highlightRect.
        if (isTopAligned) {
            arrowBitmap?.let {
                maskPaint.xfermode = null
                val left = (width - it.width) / 2
                val rect = getItemRect(true)
                // Example: with a hole top of 300, arrowSpacing 30, arrow height 40 and topOffset
                // 0, top is 230, so the arrow's bottom sits 30 px above the hole.
                val top = if (arrowDirection == 1) {
                    (rect.top - arrowSpacing - it.height) - topOffset
                } else {
                    (rect.bottom + arrowSpacing) + bottomOffset
                }
                canvas?.drawBitmap(it, left.toFloat(), top, maskPaint)
            }
        } else {
            arrowBitmap?.let {
                maskPaint.xfermode = null
                var left = (width - it.width) / 2f
                var top = (highlightRect.bottom + arrowSpacing) + bottomOffset
                // The arrow starts below the hole and centered; 1 moves it above, 3 keeps it below
                // but lines its left edge up with the hole's left minus leftOffset, and any other
                // value keeps the default.
                when (arrowDirection) {
                    1 -> top = (highlightRect.top - arrowSpacing - it.height) - topOffset
                    2 -> top = (highlightRect.bottom + arrowSpacing) + bottomOffset
                    3 -> {
                        top = (highlightRect.bottom + arrowSpacing) + bottomOffset
                        left = highlightRect.left - leftOffset
                    }
                }
                canvas?.drawBitmap(it, left, top, maskPaint)
            }
        }

        if (isTopAligned) {
            // Without an arrow the paint still holds CLEAR, which would erase the mask.
            maskPaint.xfermode = null
            frameBitmap?.let {
                // The frame is stretched over the first item's hole, grown by the four offsets.
                frameRect.apply {
                    val rect = getItemRect(true)
                    left = (rect.left - leftOffset).toInt()
                    top = (rect.top - topOffset).toInt()
                    right = (rect.right + rightOffset).toInt()
                    bottom = (rect.bottom + bottomOffset).toInt()
                }
                canvas?.drawBitmap(it, null, frameRect, maskPaint)
            }
            contentBitmap?.let {
                contentRect.apply {
                    // The content spans from the second item's top-left to the last item's
                    // bottom-right; with fewer than two items the second rectangle is an empty
                    // RectF at 0,0.
                    val first = getSecondItemRect()
                    val last = getItemRect(false)
                    left = (first.left - leftOffset).toInt()
                    top = (first.top - topOffset).toInt()
                    right = (last.right + rightOffset).toInt()
                    bottom = (last.bottom + bottomOffset).toInt()
                }
                canvas?.drawBitmap(it, null, contentRect, maskPaint)
            }
        } else {
            contentBitmap?.let {
                maskPaint.xfermode = null
                // Single mode frames the content around highlightRect, and multi mode spans from
                // the first to the last item rectangle.
                if (!multiMode) {
                    contentRect.apply {
                        left = (highlightRect.left - leftOffset).toInt()
                        top = (highlightRect.top - topOffset).toInt()
                        right = (highlightRect.right + rightOffset).toInt()
                        bottom = (highlightRect.bottom + bottomOffset).toInt()
                    }
                } else {
                    contentRect.apply {
                        val first = getItemRect(true)
                        val last = getItemRect(false)
                        left = (first.left - leftOffset).toInt()
                        top = (first.top - topOffset).toInt()
                        right = (last.right + rightOffset).toInt()
                        bottom = (last.bottom + bottomOffset).toInt()
                    }
                }
                canvas?.drawBitmap(it, null, contentRect, maskPaint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The method always returns true, so no touch reaches the views under the mask, even
        // inside a hole.
        if (multiMode) {
            if (event?.action == MotionEvent.ACTION_UP) {
                // Yields the first item in insertion order whose rectangle contains the touch, or
                // -1.
                val clicked = findTouchedIndex(event)
                if (clicked >= 0) {
                    onItemClickListener?.invoke(clicked)
                } else {
                    onOutsideClickListener?.onClick(TextView(context))
                }
            }
        } else if (event?.action == MotionEvent.ACTION_UP) {
            if (isInsideHighlight(event)) {
                onTargetClickListener?.onClick(targetView)
            } else {
                onOutsideClickListener?.onClick(targetView)
            }
        }
        // Every ACTION_UP dismisses the view after its callback has run, whatever was hit.
        if (event?.action == MotionEvent.ACTION_UP) dismiss()
        return true
    }

    /**
     * True only when the view is at least as wide as the display; such targets get a fixed side
     * inset instead of their own bounds.
     */
    private fun isFullWidth(view: View) = view.width >= resources.displayMetrics.widthPixels

    /**
     * A location of exactly (0,0) counts as unset, so such a target is measured instead.
     */
    private fun isWindowLocationSet() = windowLocation.isNotEmpty() && (windowLocation[0] != 0 || windowLocation[1] != 0)

    /**
     * Returns the entry at position 1 in insertion order, or an empty RectF when there are fewer
     * than two items.
     */
    private fun getSecondItemRect(): RectF {
        var n = -1
        for (entry in itemRects.entries) {
            n++
            if (n == 1) {
                return entry.value
            }
        }
        return RectF()
    }

    private fun computeItemRects() {
        // With no items itemRects stays empty, so only the mask is drawn and every touch counts as
        // outside.
        if (itemViews.isEmpty()) return
        // A single item is drawn as a single highlight: multiMode becomes false, so onDraw() and
        // onTouchEvent() use highlightRect from then on.
        if (itemViews.size == 1) {
            for (entry in itemViews) {
                targetView = entry.value
            }
            layoutSingleHighlight()
            multiMode = false
        } else {
            var reachMax = false
            for (entry in itemViews.entries) {
                val location = intArrayOf(0, 0)
                val view = entry.value
                view.getLocationInWindow(location)
                // The limit is the display height minus 52 dp; for example, with a height of 2000
                // and a 156 px gap the limit is 1844, so an item ending at 1900 is cut to 1844, or
                // to 1844 minus 20 dp when activeIndex is set.
                val gap = DensityUtils.dp2px(52f)
                val screenBottom = resources.displayMetrics.heightPixels - gap
                val rect = RectF()
                rect.top = location[1].toFloat() - windowOffsetY
                rect.bottom = rect.top + view.height
                // Full-width items get a 9 dp inset on both sides.
                if (isFullWidth(view)) {
                    rect.left = DensityUtils.dp2px(9f).toFloat()
                    rect.right = (resources.displayMetrics.widthPixels - rect.left)
                } else {
                    rect.left = location[0].toFloat()
                    rect.right = rect.left + view.width
                }
                if (rect.bottom > screenBottom) {
                    rect.bottom = (screenBottom - if (activeIndex != -1) DensityUtils.dp2px(20f) else 0).toFloat()
                    reachMax = true
                }
                itemRects[entry.key] = rect
                // Items after the first clipped one get no rectangle and cannot be clicked.
                if (reachMax) break
            }
        }
    }

    private fun layoutSingleHighlight() {
        // Padding is subtracted from top and left and added back into bottom and right, so the
        // bottom and right edges stay on the target: top 100, height 50 and padding 10 give a span
        // of 90 to 150.
        if (isWindowLocationSet()) {
            highlightRect.top = windowLocation[1].toFloat() - windowOffsetY - highlightPadding
            highlightRect.bottom = highlightRect.top + targetView.height + highlightPadding.toFloat()
            if (isFullWidth(targetView)) {
                // Full-width targets use a 12 dp inset on both sides instead of their own
                // horizontal bounds.
                highlightRect.left = DensityUtils.dp2px(12f).toFloat()
                highlightRect.right = (resources.displayMetrics.widthPixels - highlightRect.left)
            } else {
                highlightRect.left = windowLocation[0].toFloat() - highlightPadding
                highlightRect.right = highlightRect.left + targetView.width + highlightPadding.toFloat()
            }
        } else {
            val location = intArrayOf(0, 0)
            targetView.getLocationInWindow(location)
            highlightRect.top = location[1].toFloat() - windowOffsetY - highlightPadding
            highlightRect.bottom = highlightRect.top + targetView.height + highlightPadding.toFloat()
            if (isFullWidth(targetView)) {
                highlightRect.left = DensityUtils.dp2px(12f).toFloat()
                highlightRect.right = (resources.displayMetrics.widthPixels - highlightRect.left)
            } else {
                highlightRect.left = location[0].toFloat() - highlightPadding
                highlightRect.right = highlightRect.left + targetView.width + highlightPadding.toFloat()
            }
        }
        // This runs on every layout pass, so guideHelper.show() is called again each time the
        // target's tree lays out; tapping the tip calls the target listener.
        if (showGuideTip) {
            guideHelper.show(context, targetView, tipPosition) {
                onTargetClickListener?.onClick(targetView)
            }
        }
    }

    private fun isInsideHighlight(event: MotionEvent?): Boolean {
        if (event == null) return false
        val touchX = event.x
        val touchY = event.y
        // The left and top edges count as inside, and the right and bottom edges do not.
        return touchX >= highlightRect.left && touchX < highlightRect.right && touchY >= highlightRect.top && touchY < highlightRect.bottom
    }

    fun dismiss() {
        // Removing the view triggers onDetachedFromWindow(), which releases the audio player and
        // cancels pending work.
        guideHelper.hide()
        dismissListener?.onDismiss()
        parentGroup.removeView(this)
    }

    private fun findTouchedIndex(event: MotionEvent?): Int {
        if (event == null) return -1
        val touchX = event.x
        val touchY = event.y
        for (entry in itemRects.entries) {
            val rect = entry.value
            if (touchX >= rect.left && touchX < rect.right && touchY >= rect.top && touchY < rect.bottom) {
                return entry.key
            }
        }
        return -1
    }

    /**
     * fromFirst returns the first entry and otherwise the last; an empty map gives an empty RectF
     * in both cases.
     */
    private fun getItemRect(fromFirst: Boolean): RectF {
        if (fromFirst) {
            for (obj in itemRects) {
                return obj.value
            }
        }
        var n = -1
        for (entry in itemRects.entries) {
            n++
            if (n == itemRects.size - 1) {
                return entry.value
            }
        }
        return RectF()
    }

    /**
     * Notified from dismiss() before the view leaves its parent.
     */
    interface OnDismissListener {
        fun onDismiss()
    }
}
