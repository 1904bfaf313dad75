// Stand-in for FlycoDialog's BaseDialog (com.flyco.dialog.widget.base.BaseDialog), under the
// obfuscated names the app uses: a() = onCreateView, b() = setUiBeforShow, b_4 = mContext,
// c(Float) = widthScale (the share of the screen width the dialog takes).
package com.flyco.dialog.d.b

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window

abstract class a_2<T : a_2<T>>(context: Context) : Dialog(context) {

    @JvmField
    protected val b_4: Context = context

    private var widthScale = 1f

    abstract fun a(): View

    abstract fun b()

    @Suppress("UNCHECKED_CAST")
    fun c(widthScale: Float): T {
        this.widthScale = widthScale
        return this as T
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(a())
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        b()
    }

    override fun onStart() {
        super.onStart()
        val screenWidth = b_4.resources.displayMetrics.widthPixels
        window?.setLayout((screenWidth * widthScale).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
