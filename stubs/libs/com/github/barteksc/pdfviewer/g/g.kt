// Stand-in for AndroidPdfViewer's OnPageScrollListener, under the obfuscated names the app uses:
// the page, its offset and the position offset (0..1 through the document).
package com.github.barteksc.pdfviewer.g

interface g {
    fun a(page: Int, pageOffset: Float, positionOffset: Float)
}
