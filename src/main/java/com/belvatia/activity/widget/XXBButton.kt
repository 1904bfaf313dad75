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

    private var enabledLook = true

    init {
        gravity = Gravity.CENTER
        isActivated = enabledLook
    }

    fun setEnable(enable: Boolean) {
        enabledLook = enable
        isActivated = enabledLook
    }

    fun getEnable(): Boolean = enabledLook
}
