/*
 * setResource builds equal-width tabs whose clicks go through selectTab. selectTab asks the
 * listener and then marks exactly one tab selected. currentIndex survives a rebuild and is applied
 * again to the new tabs.
 */
package com.belvatia.activity.widget.bottombar

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.belvatia.activity.utils.DensityUtils

/**
 * Bottom tab bar: one icon-and-text tab per [BottomTabItem]. The selected tab is shown through the
 * selected state of its views (setSelected reaches the children), so the icon drawables and text colours are state selectors.
 */
class BottomBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface OnTabClickListener {
        /** Returns false to refuse the switch. `current` is -1 before the first selection. */
        fun onTabClick(index: Int, current: Int): Boolean
    }

    private var listener: OnTabClickListener? = null

    /**
     * Stays at -1 until a tab is selected, and is unchanged when the listener refuses a switch.
     */
    var currentIndex = -1
        private set

    init {
        orientation = HORIZONTAL
    }

    fun setResource(vararg items: BottomTabItem) {
        removeAllViews()
        items.forEachIndexed { index, item ->
            addView(createTab(item).apply { setOnClickListener { selectTab(index) } },
                LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        // Rebuilding with fewer tabs than currentIndex needs leaves no tab selected but keeps the
        // index.
        if (currentIndex in 0 until childCount) getChildAt(currentIndex).isSelected = true
    }

    fun setOnTabClickListener(listener: OnTabClickListener?) {
        this.listener = listener
    }

    fun selectTab(index: Int) {
        // Indexes out of range are ignored, for example 5 when there are four tabs.
        if (index !in 0 until childCount) return
        // With no listener the switch always happens; selecting the current tab again still asks
        // the listener.
        if (listener?.onTabClick(index, currentIndex) == false) return
        currentIndex = index
        for (i in 0 until childCount) {
            getChildAt(i).isSelected = i == index
        }
    }

    private fun createTab(item: BottomTabItem): LinearLayout {
        return LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            addView(ImageView(context).apply {
                // A 24 dp icon above 11 sp text, both centred in the tab's column.
                setImageResource(item.icon)
            }, LayoutParams(DensityUtils.dpToPx(24f), DensityUtils.dpToPx(24f)))
            addView(TextView(context).apply {
                setText(item.text)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                setTextColor(ContextCompat.getColorStateList(context, item.textColor))
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
    }
}
