package com.belvatia.activity.widget

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.belvatia.activity.AppTest
import com.belvatia.xxb.english.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The task button's statuses and the scholarship guide mask, hosted in a plain screen. */
class TaskWidgetsTest : AppTest() {

    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Test
    fun taskStatusBtnShowsAndReportsEachStatus() {
        val btn = TaskStatusBtn(activity, Robolectric.buildAttributeSet().build())
        val reported = ArrayList<Int>()
        btn.clickListener = object : TaskStatusBtn.OnStatusClickListener {
            override fun onStatusClick(status: Int) { reported.add(status) }
        }
        val grey = Color.parseColor("#A9AFB3")
        listOf(
            arrayOf(0, "去完成", Color.WHITE, R.drawable.bg_task_status_unfinished),
            arrayOf(1, "领取", Color.WHITE, R.drawable.bg_task_status_available),
            arrayOf(2, "已完成", grey, R.drawable.bg_task_status_unavailable),
            arrayOf(10, "去学习", Color.WHITE, R.drawable.bg_task_status_unfinished),
            arrayOf(11, "领取", Color.WHITE, R.drawable.bg_task_status_available)
        ).forEach { (status, text, color, bg) ->
            btn.status = status as Int
            assertEquals(listOf(text, color, bg), listOf(btn.text.toString(), btn.currentTextColor, shadowOf(btn.background).createdFromResId))
            btn.performClick()
        }
        btn.status = 2
        btn.status = 99
        assertEquals("已完成", btn.text.toString())
        assertEquals(listOf(0, 1, 2, 10, 11), reported)
    }

    @Test
    fun guideMasksTargetWithTipAndDismissesOnTouch() {
        val root = FrameLayout(activity)
        activity.setContentView(root)
        val target = View(activity)
        root.addView(target, FrameLayout.LayoutParams(200, 100).apply { leftMargin = 50; topMargin = 300 })
        shadowOf(Looper.getMainLooper()).idle()
        val seen = ArrayList<String>()
        val guide = SuperScholarGuideView(activity).setTarget(target, showTip = true)
            .setOnTargetClickListener { seen.add("target") }
            .setOnOutsideClickListener { seen.add("outside") }
            .setOnDismissListener(object : SuperScholarGuideView.OnDismissListener {
                override fun onDismiss() { seen.add("dismissed") }
            })
        guide.show(root)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(root, guide.parent)
        val tip = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertEquals("点这里开始学习吧", (tip.contentView as TextView).text)
        guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60f, 310f, 0))
        assertSame(root, guide.parent)
        guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60f, 310f, 0))
        assertEquals(listOf("target", "dismissed"), seen)
        assertNull(guide.parent)
        assertFalse(tip.isShowing)
    }
}
