// Stand-in for SVGAPlayer (com.opensource.svgaplayer): draws one frame of the entity, each sprite's
// image (or a solid block where it has none) at its layout and alpha, scaled to fit the bounds.
package com.opensource.svgaplayer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class SVGADrawable(val videoItem: SVGAVideoEntity) : Drawable() {

    var currentFrame = 0
        internal set(value) {
            if (field != value) {
                field = value
                invalidateSelf()
            }
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { color = Color.parseColor("#3D9AFF") }
    private val target = RectF()

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty || videoItem.videoWidth <= 0f || videoItem.videoHeight <= 0f) return
        val scale = minOf(b.width() / videoItem.videoWidth, b.height() / videoItem.videoHeight)
        val dx = b.left + (b.width() - videoItem.videoWidth * scale) / 2
        val dy = b.top + (b.height() - videoItem.videoHeight * scale) / 2
        videoItem.sprites.forEach { sprite ->
            val frame = sprite.frames.getOrNull(currentFrame) ?: return@forEach
            if (frame.alpha <= 0f || frame.layout.isEmpty) return@forEach
            target.set(
                dx + frame.layout.left * scale, dy + frame.layout.top * scale,
                dx + frame.layout.right * scale, dy + frame.layout.bottom * scale
            )
            paint.alpha = (frame.alpha.coerceAtMost(1f) * 255).toInt()
            val image = sprite.imageKey?.let { videoItem.images[it] }
            // This stub fills a sprite with no image as a solid colour block. SVGAPlayer draws no
            // bitmap for such a sprite.
            if (image != null) canvas.drawBitmap(image, null, target, paint) else canvas.drawRect(target, paint)
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = videoItem.videoWidth.toInt()

    override fun getIntrinsicHeight(): Int = videoItem.videoHeight.toInt()
}
