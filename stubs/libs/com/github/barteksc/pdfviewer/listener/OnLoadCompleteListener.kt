// Stand-in for AndroidPdfViewer's OnLoadCompleteListener.
package com.github.barteksc.pdfviewer.listener

interface OnLoadCompleteListener {
    fun loadComplete(nbPages: Int)
}
