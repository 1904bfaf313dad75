// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc.pdfviewer), with the members the app
// calls: fromFile returns the configurator, whose load() shows the file. It opens the file, counts its pages (android.graphics.pdf.PdfRenderer where it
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
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener
import com.github.barteksc.pdfviewer.listener.OnTapListener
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
    private var onPageChange: OnPageChangeListener? = null
    private var onPageScroll: OnPageScrollListener? = null
    private var onTap: OnTapListener? = null
    private val main = Handler(Looper.getMainLooper())

    private val pageImage = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setBackgroundColor(Color.WHITE)
    }

    /**
     * Gestures here only turn pages by fling and pass single taps on. Unlike AndroidPdfViewer,
     * this stub has no double-tap or pinch zoom.
     */
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = onTap?.onTap(e) ?: false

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

    fun fromFile(file: File): Configurator = Configurator(file)

    fun jumpTo(page: Int) {
        if (pageCount <= 0) return
        val target = page.coerceIn(0, pageCount - 1)
        if (target == currentPage && pageImage.drawable != null) return
        currentPage = target
        showPage(target)
        onPageChange?.onPageChanged(target, pageCount)
        val position = if (pageCount > 1) target.toFloat() / (pageCount - 1) else 0f
        onPageScroll?.onPageScrolled(target, 0f, position)
    }

    fun recycle() {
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
        recycle()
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
        private var pageChange: OnPageChangeListener? = null
        private var loadComplete: OnLoadCompleteListener? = null
        private var pageError: OnPageErrorListener? = null
        private var pageScroll: OnPageScrollListener? = null
        private var tap: OnTapListener? = null

        fun defaultPage(page: Int): Configurator = apply { defaultPage = page }

        fun onPageChange(listener: OnPageChangeListener?): Configurator = apply { pageChange = listener }

        fun onLoad(listener: OnLoadCompleteListener?): Configurator = apply { loadComplete = listener }

        fun onPageError(listener: OnPageErrorListener?): Configurator = apply { pageError = listener }

        fun onPageScroll(listener: OnPageScrollListener?): Configurator = apply { pageScroll = listener }

        fun onTap(listener: OnTapListener?): Configurator = apply { tap = listener }

        fun swipeHorizontal(horizontal: Boolean): Configurator = apply { swipeHorizontal = horizontal }

        fun enableSwipe(enableSwipe: Boolean): Configurator = apply { swipe = enableSwipe }

        /**
         * This stub ignores the flag and never draws annotations, while AndroidPdfViewer renders
         * them when it is true.
         */
        @Suppress("UNUSED_PARAMETER")
        fun enableAnnotationRendering(enableAnnotationRendering: Boolean): Configurator = this

        fun spacing(spacingDp: Int): Configurator = apply { spacing = spacingDp }

        fun load() {
            recycle()
            isSwipeHorizontal = swipeHorizontal
            swipeEnabled = swipe
            // In this stub, spacing only pads the bottom of the one page shown, whereas
            // AndroidPdfViewer puts it between pages in its continuous view.
            pageImage.setPadding(0, 0, 0, (spacing * resources.displayMetrics.density).toInt())
            onPageChange = pageChange
            onPageScroll = pageScroll
            onTap = tap
            // This stub opens the file on the calling thread, whereas AndroidPdfViewer decodes it
            // in the background. Listeners still run from a posted main-thread message, so none of
            // them fires inside load().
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
                    loadComplete?.loadComplete(pages)
                    onPageChange?.onPageChanged(currentPage, pages)
                }.onFailure { pageError?.onPageError(defaultPage, it) }
            }
        }
    }
}
