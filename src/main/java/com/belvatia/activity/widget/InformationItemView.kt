/*
 * A vertically centred text row whose title is its own text, with an optional icon drawn on the
 * right.
 */
package com.belvatia.activity.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView

/**
 * A settings row: its title is the view's text (android:text), with an icon on the right.
 */
class InformationItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    init {
        gravity = Gravity.CENTER_VERTICAL
    }

    fun setRightIconRes(@DrawableRes res: Int) {
        // The zeros leave the other sides without a drawable, and the icon keeps its intrinsic
        // size.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, res, 0)
    }
}
