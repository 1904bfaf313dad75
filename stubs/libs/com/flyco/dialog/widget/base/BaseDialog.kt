// Stand-in for FlycoDialog's BaseDialog (com.flyco.dialog.widget.base.BaseDialog), with the members
// the app uses: onCreateView() gives the content, setUiBeforShow() binds it, widthScale(Float) sets
// the share of the screen width the dialog takes.
package com.flyco.dialog.widget.base

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window

abstract class BaseDialog<T : BaseDialog<T>>(context: Context) : Dialog(context) {

    @JvmField
    protected val mContext: Context = context

    private var widthScale = 1f

    abstract fun onCreateView(): View

    abstract fun setUiBeforShow()

    @Suppress("UNCHECKED_CAST")
    fun widthScale(widthScale: Float): T {
        this.widthScale = widthScale
        return this as T
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(onCreateView())
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setUiBeforShow()
    }

    override fun onStart() {
        super.onStart()
        val screenWidth = mContext.resources.displayMetrics.widthPixels
        window?.setLayout((screenWidth * widthScale).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
