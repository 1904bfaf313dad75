// Stand-in for AndroidPdfViewer's OnLoadCompleteListener, under the obfuscated names the app uses.
package com.github.barteksc.pdfviewer.g

interface c_2 {
    fun v(nbPages: Int)
}
