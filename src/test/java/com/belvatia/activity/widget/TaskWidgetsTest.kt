/*
 * Tests two widgets inside a bare Robolectric activity. For TaskStatusBtn, it steps through
 * statuses and records, after each click, the reported status, the text, whether the text is
 * white, and the background resource. For SuperScholarGuideView, it shows the guide over a placed
 * target and checks its tip popup. It then checks that a tap inside the target reports a target
 * click and dismisses the guide. A last case records the transfer modes of the bitmaps the guide
 * draws.
 */
package com.belvatia.activity.widget

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.belvatia.activity.AppTest
import com.belvatia.xxb.english.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class TaskWidgetsTest : AppTest() {

    /**
     * Lazy, so the activity is built only when a test first uses it.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Test
    fun taskStatusBtnShowsAndReportsEachStatus() {
        val btn = TaskStatusBtn(activity, Robolectric.buildAttributeSet().build())
        val seen = ArrayList<Any>()
        btn.clickListener = object : TaskStatusBtn.OnStatusClickListener {
            override fun onStatusClick(status: Int) { seen.add(status) }
        }
        // Statuses 0 and 10 expect the unfinished background. 1, 11 and the unknown 99 all expect
        // 领取 with the available background. Only 2 expects non-white text and the unavailable
        // background. The listener receives every status as set, including 2 and 99.
        listOf(0, 1, 2, 10, 11, 99).forEach {
            btn.status = it
            btn.performClick()
            seen.addAll(listOf(btn.text, btn.currentTextColor == Color.WHITE, shadowOf(btn.background).createdFromResId))
        }
        val (unfinished, available, done) = listOf(R.drawable.bg_task_status_unfinished, R.drawable.bg_task_status_available, R.drawable.bg_task_status_unavailable)
        // The map turns each CharSequence into a String, so the button texts compare equal to the
        // String literals.
        assertEquals(listOf(0, "去完成", true, unfinished, 1, "领取", true, available, 2, "已完成", false, done,
            10, "去学习", true, unfinished, 11, "领取", true, available, 99, "领取", true, available), seen.map { (it as? CharSequence)?.toString() ?: it })
    }

    @Test
    fun guideMasksTargetWithTipAndDismissesOnTouch() {
        val root = FrameLayout(activity).also { activity.setContentView(it) }
        val target = View(activity)
        // The target occupies x 50..250 and y 300..400 inside the root.
        root.addView(target, FrameLayout.LayoutParams(200, 100).apply { leftMargin = 50; topMargin = 300 })
        // Idling lets layout run, so the target has its position before the guide is set on it.
        shadowOf(Looper.getMainLooper()).idle()
        val seen = ArrayList<String>()
        val guide = SuperScholarGuideView(activity).setTarget(target, showTip = true)
            .setOnTargetClickListener { seen.add("target") }.setOnOutsideClickListener { seen.add("outside") }
            .setOnDismissListener(object : SuperScholarGuideView.OnDismissListener {
                override fun onDismiss() { seen.add("dismissed") }
            })
        guide.show(root)
        shadowOf(Looper.getMainLooper()).idle()
        val tip = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        seen.add("${guide.parent === root} ${(tip.contentView as TextView).text} ${tip.isShowing}")
        // (60, 310) lies inside the target's 50..250 by 300..400 rectangle. A down and up there
        // must report "target" and then "dismissed", leave the guide without a parent and close
        // the tip.
        guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60f, 310f, 0))
        guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60f, 310f, 0))
        seen.add("${guide.parent} ${tip.isShowing}")
        assertEquals(listOf("true 点这里开始学习吧 true", "target", "dismissed", "null false"), seen)
    }

    @Test
    fun topAlignedGuideDrawsItsBitmapsWithoutAnArrow() {
        val modes = ArrayList<Any?>()
        val canvas = object : Canvas() {
            // Only this drawBitmap overload is recorded, with the xfermode of each call's paint.
            // The expected two nulls mean two such calls, neither with a transfer mode.
            override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) { modes.add(paint?.xfermode) }
        }
        val bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        SuperScholarGuideView(activity).setBitmaps(bitmap, bitmap, topAligned = true).draw(canvas)
        assertEquals(listOf(null, null), modes)
    }
}
