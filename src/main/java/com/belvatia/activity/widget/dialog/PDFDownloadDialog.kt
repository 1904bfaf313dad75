/*
 * A plain dialog with no controls of its own. Its layout is set on creation, and the window
 * background is cleared so only the layout's shape shows.
 */
package com.belvatia.activity.widget.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import com.belvatia.xxb.english.R

/**
 * The "downloading" box shown while a learning material is fetched.
 */
class PDFDownloadDialog(context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_pdf_download)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
