// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc.pdfviewer), under the obfuscated
// names the app calls: `a(File)` is fromFile and returns the configurator, whose `a()` is load();
// `j()` is recycle(). It opens the file, counts its pages (android.graphics.pdf.PdfRenderer where it
// works, else the "/Type /Page" objects), shows one page at a time (rendered when PdfRenderer can),
// turns pages by fling, and reports load, page change, scroll, tap and errors.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.RelativeLayout
import com.github.barteksc.pdfviewer.g.c_2
import com.github.barteksc.pdfviewer.g.d_2
import com.github.barteksc.pdfviewer.g.e_2
import com.github.barteksc.pdfviewer.g.g
import com.github.barteksc.pdfviewer.g.h
import java.io.File
import java.io.IOException
import kotlin.math.abs

class PDFView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    var currentPage = 0
        private set

    var pageCount = 0
        private set

    var isSwipeHorizontal = false
        private set

    private var swipeEnabled = true
    private var renderer: PdfRenderer? = null
    private var descriptor: ParcelFileDescriptor? = null
    private var onPageChange: d_2? = null
    private var onPageScroll: g? = null
    private var onTap: h? = null
    private val main = Handler(Looper.getMainLooper())

    private val pageImage = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setBackgroundColor(Color.WHITE)
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = onTap?.a(e) ?: false

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (!swipeEnabled) return false
            val velocity = if (isSwipeHorizontal) velocityX else velocityY
            val other = if (isSwipeHorizontal) velocityY else velocityX
            if (abs(velocity) <= abs(other)) return false
            jumpTo(if (velocity < 0) currentPage + 1 else currentPage - 1)
            return true
        }
    })

    init {
        addView(pageImage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun a(file: File): Configurator = Configurator(file)

    fun jumpTo(page: Int) {
        if (pageCount <= 0) return
        val target = page.coerceIn(0, pageCount - 1)
        if (target == currentPage && pageImage.drawable != null) return
        currentPage = target
        showPage(target)
        onPageChange?.onPageChanged(target, pageCount)
        val position = if (pageCount > 1) target.toFloat() / (pageCount - 1) else 0f
        onPageScroll?.a(target, 0f, position)
    }

    fun j() {
        try {
            renderer?.close()
            descriptor?.close()
        } catch (e: Exception) {
        }
        renderer = null
        descriptor = null
        pageImage.setImageDrawable(null)
        pageCount = 0
        currentPage = 0
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = gestures.onTouchEvent(event) || super.onTouchEvent(event)

    override fun onDetachedFromWindow() {
        j()
        super.onDetachedFromWindow()
    }

    private fun showPage(index: Int) {
        val pdf = renderer ?: return
        try {
            pdf.openPage(index).use { page ->
                val width = if (width > 0) width else resources.displayMetrics.widthPixels
                if (page.width <= 0 || page.height <= 0 || width <= 0) return
                val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                pageImage.setImageBitmap(bitmap)
            }
        } catch (e: Throwable) {
            pageImage.setImageDrawable(null)
        }
    }

    private fun open(file: File): Int {
        if (!file.isFile) throw IOException("no such file: $file")
        val header = file.inputStream().use { input -> ByteArray(5).also { input.read(it) } }
        if (String(header, Charsets.ISO_8859_1) != "%PDF-") throw IOException("not a PDF: $file")
        val pages = try {
            val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            val pdf = PdfRenderer(fd)
            if (pdf.pageCount > 0) {
                descriptor = fd
                renderer = pdf
                pdf.pageCount
            } else {
                pdf.close()
                fd.close()
                0
            }
        } catch (e: Throwable) {
            0
        }
        return if (pages > 0) pages else countPageObjects(file)
    }

    private fun countPageObjects(file: File): Int {
        val text = String(file.readBytes(), Charsets.ISO_8859_1)
        val count = Regex("/Type\\s*/Page(?![a-zA-Z])").findAll(text).count()
        if (count == 0) throw IOException("no pages in $file")
        return count
    }

    inner class Configurator internal constructor(private val file: File) {
        private var defaultPage = 0
        private var swipeHorizontal = false
        private var swipe = true
        private var spacing = 0
        private var pageChange: d_2? = null
        private var loadComplete: c_2? = null
        private var pageError: e_2? = null
        private var pageScroll: g? = null
        private var tap: h? = null

        fun a(page: Int): Configurator = apply { defaultPage = page }

        fun a(listener: d_2?): Configurator = apply { pageChange = listener }

        fun a(listener: c_2?): Configurator = apply { loadComplete = listener }

        fun a(listener: e_2?): Configurator = apply { pageError = listener }

        fun a(listener: g?): Configurator = apply { pageScroll = listener }

        fun a(listener: h?): Configurator = apply { tap = listener }

        fun a(horizontal: Boolean): Configurator = apply { swipeHorizontal = horizontal }

        fun b(enableSwipe: Boolean): Configurator = apply { swipe = enableSwipe }

        @Suppress("UNUSED_PARAMETER")
        fun c(enableAnnotationRendering: Boolean): Configurator = this

        fun b(spacingDp: Int): Configurator = apply { spacing = spacingDp }

        fun a() {
            j()
            isSwipeHorizontal = swipeHorizontal
            swipeEnabled = swipe
            pageImage.setPadding(0, 0, 0, (spacing * resources.displayMetrics.density).toInt())
            onPageChange = pageChange
            onPageScroll = pageScroll
            onTap = tap
            val result = try {
                Result.success(open(file))
            } catch (e: Throwable) {
                Result.failure(e)
            }
            main.post {
                result.onSuccess { pages ->
                    pageCount = pages
                    currentPage = defaultPage.coerceIn(0, pages - 1)
                    showPage(currentPage)
                    loadComplete?.v(pages)
                    onPageChange?.onPageChanged(currentPage, pages)
                }.onFailure { pageError?.a(defaultPage, it) }
            }
        }
    }
}
