// Stand-in for AndroidPdfViewer's OnPageErrorListener, under the obfuscated names the app uses.
package com.github.barteksc.pdfviewer.g

interface e_2 {
    fun a(page: Int, t: Throwable)
}
