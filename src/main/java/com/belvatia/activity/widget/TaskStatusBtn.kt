/*
 * A bold, centered button whose text, text color and background follow an integer status code,
 * with a fixed 44 dp height. Setting status reapplies the look at once, and codes other than 0, 1,
 * 2, 10 and 11 keep the previous look. When enable is false touches are refused, and a click first
 * reports the status to clickListener.
 */
package com.belvatia.activity.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.belvatia.activity.utils.DensityUtils
import com.belvatia.xxb.english.R

/**
 *Description: 任务状态Button
 */
class TaskStatusBtn(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {
    var enable: Boolean = true
    var clickListener : OnStatusClickListener? = null

    /**
     * Declared before init, so both colors already hold their values when init calls
     * applyStatus().
     */
    private val primaryTextColor = Color.WHITE
    private val disabledTextColor = Color.parseColor("#A9AFB3")

    /**
     * The initial 0 is stored without going through the setter, and init applies it.
     */
    var status: Int = 0
        set(value) {
            field = value
            applyStatus()
        }

    init {
        gravity = android.view.Gravity.CENTER_HORIZONTAL
        applyStatus()
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
        paint.typeface = Typeface.DEFAULT_BOLD
        // Runs after applyStatus(), so the initial text color is white whichever color status 0
        // chose.
        setTextColor(ContextCompat.getColor(context, R.color.white))
    }

    private fun applyStatus() {
        // 设置状态文字字体颜色、背景
        when (status) {
            0 -> {
                text = "去完成"
                setTextColor(primaryTextColor)
                setBackgroundResource(R.drawable.bg_task_status_unfinished)
            }
            1 -> {
                text = "领取"
                setTextColor(primaryTextColor)
                setBackgroundResource(R.drawable.bg_task_status_available)
            }
            2 -> {
                text = "已完成"
                setTextColor(disabledTextColor)
                setBackgroundResource(R.drawable.bg_task_status_unavailable)
            }
            10 -> {
                text = "去学习"
                setTextColor(primaryTextColor)
                setBackgroundResource(R.drawable.bg_task_status_unfinished)
            }
            11 -> {
                text = "领取"
                setTextColor(primaryTextColor)
                setBackgroundResource(R.drawable.bg_task_status_available)
            }
        }
        // Applied on every status change; the 10 dp top padding together with the fixed 44 dp
        // height sets where the text sits vertically.
        setPadding(0, DensityUtils.dp2px(10f), 0, 0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Height is forced to 44 dp whatever the content or the height spec, and width takes the
        // spec's size.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), DensityUtils.dp2px(44f))
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning false when disabled skips press and click handling and lets the parent receive
        // the gesture.
        return if (enable) super.onTouchEvent(event) else false
    }

    override fun performClick(): Boolean {
        // The listener sees the status before any OnClickListener run by super.
        clickListener?.onStatusClick(status)
        return super.performClick()
    }

    interface OnStatusClickListener {
        fun onStatusClick(status: Int)
    }
}
