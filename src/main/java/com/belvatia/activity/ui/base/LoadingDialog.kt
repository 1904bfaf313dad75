/*
 * A bare ProgressBar on a transparent window; back dismisses it only when cancelable is true, and
 * a touch outside never does.
 */
package com.belvatia.activity.ui.base

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

/** The blocking loading dialog BaseActivity and BaseFragment show for showLoading. */
class LoadingDialog(context: Context, cancelable: Boolean) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(cancelable)
        setCanceledOnTouchOutside(false)
    }
}
