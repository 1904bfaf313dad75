// Stand-in for AndroidPdfViewer's OnTapListener, under the obfuscated names the app uses.
package com.github.barteksc.pdfviewer.g

import android.view.MotionEvent

interface h {
    fun a(e: MotionEvent): Boolean
}
