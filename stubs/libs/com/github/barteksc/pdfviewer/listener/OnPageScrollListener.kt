// Stand-in for AndroidPdfViewer's OnPageScrollListener, in the form the app overrides it: the page,
// its offset and the position offset (0..1 through the document).
package com.github.barteksc.pdfviewer.listener

interface OnPageScrollListener {
    fun onPageScrolled(page: Int, pageOffset: Float, positionOffset: Float)
}
