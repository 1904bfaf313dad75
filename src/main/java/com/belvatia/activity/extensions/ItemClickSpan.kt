/*
 * Makes a span report its own start and end to a listener set later. Before setClickListener is
 * called, a click does nothing.
 */
package com.belvatia.activity.extensions

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/** A clickable stretch start..end of a text that keeps the text's own colour and has no underline. */
class ItemClickSpan(private val start: Int, private val end: Int) : ClickableSpan() {

    private var listener: ((Int, Int) -> Unit)? = null

    fun setClickListener(listener: (start: Int, end: Int) -> Unit) {
        this.listener = listener
    }

    override fun onClick(widget: View) {
        listener?.invoke(start, end)
    }

    /**
     * super is not called, so the link colour is never applied; only the underline is switched
     * off.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }
}
