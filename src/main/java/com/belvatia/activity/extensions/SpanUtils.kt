/*
 * Small helpers for building coloured Spannable text.
 */
package com.belvatia.activity.extensions

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

object SpanUtils {

    fun toSpannable(text: String): Spannable = SpannableString(text)

    /** Colours start..end (clamped to the text) with a colour like "#3BA1FF". */
    fun setColor(span: Spannable, color: String, start: Int, end: Int) {
        // On a 5-character text, start -2 and end 10 become 0..5. Start 4 with end 2 gives an
        // empty range, which is skipped.
        val from = start.coerceIn(0, span.length)
        val to = end.coerceIn(from, span.length)
        if (from == to) return
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot read.
        span.setSpan(ForegroundColorSpan(Color.parseColor(color)), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
