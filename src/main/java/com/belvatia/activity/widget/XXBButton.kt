/*
 * A centred text button that starts activated. setEnable and getEnable change and read only the
 * activated state, never isEnabled, so clicks keep arriving.
 */
package com.belvatia.activity.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/**
 * A button whose enabled look is its own flag: it still receives clicks while "disabled", so the
 * click handler can tell the user why nothing happens. The look is the activated state of its
 * background selector.
 */
class XXBButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
        isActivated = true
    }

    fun setEnable(enable: Boolean) {
        isActivated = enable
    }

    fun getEnable(): Boolean = isActivated
}
