/*
 * Keeps one Matrix as the whole zoom state of the view. fitToView resets it to the fitted, centred
 * position, while zoomBy and drags change it. Every change ends in applyMatrix, which clamps the
 * matrix to the view before handing it to the ImageView. Loading runs on a plain Thread that
 * decodes with a sample size and posts the bitmap back, where showBitmap swaps it in and refits. A
 * new setImage call or detaching from the window interrupts the previous load.
 */
package com.belvatia.activity.image.large

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import java.io.InputStream
import java.net.URL

/**
 * Shows one possibly large image (an http(s), file or content Uri), decoded down to at most
 * [MAX_SIDE] pixels a side off the main thread, fitted to the view; pinch or double tap zooms, a
 * drag pans.
 */
class LargeImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    /**
     * The only record of scale and offset; every gesture edits it in place, and applyMatrix pushes
     * it to the view.
     */
    private val zoomMatrix = Matrix()
    /**
     * The load in flight, if any, so a newer setImage call or detaching can interrupt it.
     */
    private var loading: Thread? = null

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            zoomMatrix.postTranslate(-distanceX, -distanceY)
            applyMatrix()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // The 1 percent margin absorbs float rounding. With a fit scale of 0.5, a scale of
            // 0.504 counts as fitted, so a double tap zooms to twice; a scale of 0.6 counts as
            // zoomed, so it resets to fit.
            if (currentScale() > fitScale() * 1.01f) fitToView() else zoomBy(2f, e.x, e.y)
            return true
        }
    })

    init {
        // MATRIX is needed for setImageMatrix in applyMatrix to take effect; other scale types
        // ignore the image matrix.
        scaleType = ScaleType.MATRIX
    }

    fun setImage(uri: Uri) {
        // Interrupting only sets a flag, so the old thread may still finish decoding. The
        // isInterrupted check below keeps it from posting its bitmap.
        loading?.interrupt()
        loading = Thread {
            val bitmap = try {
                decode(uri)
            } catch (e: Exception) {
                // Any failure to open or decode yields null, so showBitmap clears the view instead
                // of the thread throwing.
                null
            }
            if (!Thread.currentThread().isInterrupted) {
                // post runs showBitmap on the UI thread, the only thread that may change the view.
                post { showBitmap(bitmap) }
            }
        }.apply { start() }
    }

    private fun open(uri: Uri): InputStream? = when (uri.scheme) {
        "http", "https" -> URL(uri.toString()).openStream()
        // A Uri with no scheme is read as a plain file path.
        null -> uri.path?.let { java.io.File(it).inputStream() }
        else -> context.contentResolver.openInputStream(uri)
    }

    private fun decode(uri: Uri): Bitmap? {
        // Read once: a web image is fetched a single time for both passes.
        val bytes = open(uri)?.use { it.readBytes() } ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Doubles the sample until both sides fit. A 5000 by 3000 image gives 5000/2 = 2500, still
        // over 2048, so sample becomes 4 and the bitmap decodes at about 1250 by 750. If the
        // bounds could not be read, both sides are negative and sample stays 1.
        while (bounds.outWidth / sample > MAX_SIDE || bounds.outHeight / sample > MAX_SIDE) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    private fun showBitmap(bitmap: Bitmap?) {
        setImageBitmap(bitmap)
        fitToView()
    }

    /**
     * Refits on layout and resize, since fitScale depends on width and height, which are 0 before
     * layout.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitToView()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no image, normal ImageView touch handling applies and no gestures run.
        if (drawable == null) return super.onTouchEvent(event)
        scaleDetector.onTouchEvent(event)
        // Drags and double taps are skipped while a pinch is in progress, so the pinch does not
        // also pan the image. Returning true keeps the rest of the touch stream coming.
        if (!scaleDetector.isInProgress) gestureDetector.onTouchEvent(event)
        return true
    }

    override fun onDetachedFromWindow() {
        loading?.interrupt()
        super.onDetachedFromWindow()
    }

    private fun fitScale(): Float {
        val d = drawable ?: return 1f
        // Returns 1 before layout or for a drawable without an intrinsic size, which avoids
        // dividing by zero.
        if (d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0 || width == 0 || height == 0) return 1f
        // The smaller ratio keeps the whole image visible: a 4000 by 2000 image in a 1000 by 1000
        // view gives min(0.25, 0.5) = 0.25.
        return minOf(width.toFloat() / d.intrinsicWidth, height.toFloat() / d.intrinsicHeight)
    }

    private fun currentScale(): Float {
        val values = FloatArray(9)
        zoomMatrix.getValues(values)
        // The X scale stands for the zoom. The matrix is only ever scaled by the same amount on
        // both axes, so the Y scale matches.
        return values[Matrix.MSCALE_X]
    }

    private fun fitToView() {
        val d = drawable ?: return
        val scale = fitScale()
        zoomMatrix.reset()
        zoomMatrix.postScale(scale, scale)
        // Centres the scaled image. In the example above the image becomes 1000 by 500, so it is
        // shifted down by 250.
        zoomMatrix.postTranslate((width - d.intrinsicWidth * scale) / 2, (height - d.intrinsicHeight * scale) / 2)
        applyMatrix()
    }

    private fun zoomBy(factor: Float, focusX: Float, focusY: Float) {
        // Keeps the zoom between fit and MAX_ZOOM times fit, and the factor actually applied is
        // recomputed from the clamped target. With fit 0.25 and the scale already at 1 (the
        // maximum), a pinch of 1.5 applies 1, so nothing changes.
        val target = (currentScale() * factor).coerceIn(fitScale(), fitScale() * MAX_ZOOM)
        val applied = target / currentScale()
        zoomMatrix.postScale(applied, applied, focusX, focusY)
        applyMatrix()
    }

    /**
     * Keeps the image inside the view: centred along a side where it is smaller than the view,
     * edge to edge where it is larger.
     */
    private fun applyMatrix() {
        val d = drawable ?: return
        val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        zoomMatrix.mapRect(rect)
        val dx = when {
            // Smaller than the view: centre it. Larger: pull back whichever edge has come inside
            // the view. For example, a 1500-wide image with its left edge at 100 in a 1000-wide
            // view moves by -100.
            rect.width() <= width -> (width - rect.width()) / 2 - rect.left
            rect.left > 0 -> -rect.left
            rect.right < width -> width - rect.right
            else -> 0f
        }
        val dy = when {
            rect.height() <= height -> (height - rect.height()) / 2 - rect.top
            rect.top > 0 -> -rect.top
            rect.bottom < height -> height - rect.bottom
            else -> 0f
        }
        // The clamp is added after the gesture's own change, so a drag past an edge stops at that
        // edge.
        zoomMatrix.postTranslate(dx, dy)
        setImageMatrix(zoomMatrix)
    }

    private companion object {
        /**
         * MAX_SIDE bounds the decoded bitmap size to limit memory. MAX_ZOOM is relative to the fit
         * scale, not to pixel size.
         */
        const val MAX_SIDE = 2048
        const val MAX_ZOOM = 4f
    }
}
