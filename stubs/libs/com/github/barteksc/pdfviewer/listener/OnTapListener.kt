// Stand-in for AndroidPdfViewer's OnTapListener.
package com.github.barteksc.pdfviewer.listener

import android.view.MotionEvent

interface OnTapListener {
    fun onTap(e: MotionEvent): Boolean
}
