// Stand-in for AndroidPdfViewer's OnPageErrorListener.
package com.github.barteksc.pdfviewer.listener

interface OnPageErrorListener {
    fun onPageError(page: Int, t: Throwable)
}
