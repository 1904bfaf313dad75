/*
 * Builds its views once in the constructor. The setters fill the title, message and button texts,
 * and a button click always dismisses the dialog before any listener runs.
 */
package com.belvatia.activity.widget.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.TextView
import com.belvatia.xxb.english.R

/** A message with an optional title and two buttons; either button closes it, then runs its listener. */
class ConfirmDialog(context: Context) : Dialog(context) {

    private val titleTv: TextView
    private val messageTv: TextView
    private val negativeTv: TextView
    private val positiveTv: TextView

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_confirm)
        // A transparent window background, so only the layout's own shape shows.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        titleTv = findViewById<TextView>(R.id.confirm_title_tv)!!
        messageTv = findViewById<TextView>(R.id.confirm_message_tv)!!
        negativeTv = findViewById<TextView>(R.id.confirm_negative_tv)!!
        positiveTv = findViewById<TextView>(R.id.confirm_positive_tv)!!
        // The default clicks only close the dialog, so a button whose setter is never called still
        // dismisses it.
        negativeTv.setOnClickListener { dismiss() }
        positiveTv.setOnClickListener { dismiss() }
    }

    override fun setTitle(title: CharSequence?) {
        // A null or empty title hides the title view, leaving only the message.
        titleTv.text = title
        titleTv.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * A shortcut that takes a String and calls setTitle with it.
     */
    fun setTitleText(title: String) = setTitle(title)

    fun setMessage(message: String) {
        messageTv.text = message
    }

    fun setNegativeButton(text: String, listener: View.OnClickListener?) = setButton(negativeTv, text, listener)

    fun setPositiveButton(text: String, listener: View.OnClickListener?) = setButton(positiveTv, text, listener)

    private fun setButton(button: TextView, text: String, listener: View.OnClickListener?) {
        button.text = text
        button.setOnClickListener {
            // Dismisses first, so the listener runs while the dialog is closing and may open
            // another one.
            dismiss()
            listener?.onClick(it)
        }
    }
}
