// Stand-in for AndroidPdfViewer's OnPageChangeListener.
package com.github.barteksc.pdfviewer.listener

interface OnPageChangeListener {
    fun onPageChanged(page: Int, pageCount: Int)
}
