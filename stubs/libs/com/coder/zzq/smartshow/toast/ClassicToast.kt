// Stand-in for SmartShow toast (com.coder.zzq.smartshow.toast): config() gives the classic toast's
// config (background colour, text colour resource, text size in sp); apply() returns the toast,
// which shows its text as an android Toast on the main thread. The library isn't served here, so
// its names are taken from their use in the app.
package com.coder.zzq.smartshow.toast

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat

class ClassicToast private constructor() : IClassicToast {

    companion object {
        fun config(): ClassicToast = ClassicToast()

        internal fun appContext(): Context? = try {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Context
        } catch (e: Exception) {
            null
        }
    }

    private var backgroundColor: Int? = null
    private var textColorRes: Int? = null
    private var textSizeSp: Float? = null

    fun backgroundColor(color: Int): ClassicToast {
        backgroundColor = color
        return this
    }

    fun textColorRes(colorRes: Int): ClassicToast {
        textColorRes = colorRes
        return this
    }

    fun textSizeSp(sizeSp: Float): ClassicToast {
        textSizeSp = sizeSp
        return this
    }

    fun apply(): IClassicToast = this

    override fun show(msg: CharSequence?) {
        if (msg.isNullOrEmpty()) return
        val context = appContext() ?: return
        val main = Looper.getMainLooper()
        if (Looper.myLooper() == main) show(context, msg) else Handler(main).post { show(context, msg) }
    }

    private fun show(context: Context, msg: CharSequence) {
        val toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
        @Suppress("DEPRECATION")
        (toast.view?.findViewById<TextView>(android.R.id.message))?.let { tv ->
            textColorRes?.let { tv.setTextColor(ContextCompat.getColor(context, it)) }
            textSizeSp?.let { tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, it) }
            backgroundColor?.let { color ->
                toast.view?.background = GradientDrawable().apply {
                    setColor(color)
                    cornerRadius = 8 * context.resources.displayMetrics.density
                }
            }
        }
        toast.show()
    }
}
