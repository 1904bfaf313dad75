// Stand-in for SmartShow toast (com.coder.zzq.smartshow.toast), kept under the obfuscated names
// the app calls: `o.a()` gives the classic toast's config (b = background colour, a(Int) = text
// colour resource, a(Float) = text size in sp); apply() returns the toast, which shows its text as
// an android Toast on the main thread.
package com.coder.zzq.smartshow.toast

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat

class o private constructor() : i {

    companion object {
        fun a(): o = o()

        internal fun appContext(): Context? = try {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Context
        } catch (e: Exception) {
            null
        }
    }

    private var backgroundColor: Int? = null
    private var textColorRes: Int? = null
    private var textSizeSp: Float? = null

    fun b(color: Int): o {
        backgroundColor = color
        return this
    }

    fun a(colorRes: Int): o {
        textColorRes = colorRes
        return this
    }

    fun a(sizeSp: Float): o {
        textSizeSp = sizeSp
        return this
    }

    fun apply(): i = this

    override fun a(msg: CharSequence?) {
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
