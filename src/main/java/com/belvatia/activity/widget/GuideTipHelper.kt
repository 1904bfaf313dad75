/*
 * Keeps one popup bubble per helper. show makes it on first use, places it above or below the
 * anchor in window coordinates, and only moves it on later calls. hide dismisses it and drops it,
 * so the next show builds a fresh bubble.
 */
package com.belvatia.activity.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.belvatia.activity.utils.DensityUtils

/**
 * The tip bubble of a guide mask, shown next to the highlighted view: position 1 above it, any
 * other value below it. Showing again while shown only moves the bubble.
 */
class GuideTipHelper {

    var text: String = "点这里开始学习吧"

    private var popup: PopupWindow? = null

    fun show(context: Context, anchor: View, position: Int, onClick: () -> Unit) {
        // An anchor that is not attached to a window has no token to show a popup against, so
        // nothing happens.
        if (anchor.windowToken == null) return
        val window = popup ?: PopupWindow(createTip(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
            it.isOutsideTouchable = false
            popup = it
        }
        // Set on every call, so the latest onClick is the one that runs; a tap hides the bubble
        // before running it.
        window.contentView.setOnClickListener {
            hide()
            onClick()
        }
        // Measured by hand because the popup may not be laid out yet, and its height is needed to
        // place it above the anchor.
        window.contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val tipHeight = window.contentView.measuredHeight
        val gap = DensityUtils.dp2px(8f)
        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        val x = location[0]
        // For example, with the anchor top at 500 px, a 60 px tip and a 16 px gap, the bubble
        // above sits at y = 424; below a 100 px anchor it sits at 616.
        val y = if (position == 1) location[1] - tipHeight - gap else location[1] + anchor.height + gap
        if (window.isShowing) {
            window.update(x, y, -1, -1)
        } else {
            window.showAtLocation(anchor, Gravity.START or Gravity.TOP, x, y)
        }
    }

    fun hide() {
        popup?.dismiss()
        popup = null
    }

    private fun createTip(context: Context): TextView = TextView(context).apply {
        // Copied when the bubble is made, so changing text while the bubble is shown has no effect
        // until after hide.
        text = this@GuideTipHelper.text
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        val h = DensityUtils.dp2px(12f)
        val v = DensityUtils.dp2px(6f)
        setPadding(h, v, h, v)
        background = GradientDrawable().apply {
            setColor(Color.parseColor("#FF8A00"))
            cornerRadius = DensityUtils.dp2px(14f).toFloat()
        }
    }
}
