// Stand-in for AndroidPdfViewer's OnPageChangeListener, under the obfuscated package the app uses.
package com.github.barteksc.pdfviewer.g

interface d_2 {
    fun onPageChanged(page: Int, pageCount: Int)
}
