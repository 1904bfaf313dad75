// Stand-in for SVGAPlayer (com.opensource.svgaplayer): an ImageView that plays an SVGADrawable.
// startAnimation() loops the frames at the movie's fps until the view is
// detached or stopAnimation() is called.
package com.opensource.svgaplayer

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.ImageView

/**
 * A linear ValueAnimator over frame indices 0..frames-1 writes each value into the drawable's
 * currentFrame, and starting again cancels the running one.
 */
open class SVGAImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    private var animator: ValueAnimator? = null

    fun startAnimation() {
        val drawable = drawable as? SVGADrawable ?: return
        val entity = drawable.videoItem
        if (entity.frames <= 0) return
        animator?.cancel()
        animator = ValueAnimator.ofInt(0, entity.frames - 1).apply {
            duration = entity.frames * 1000L / entity.FPS.coerceAtLeast(1)
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { drawable.currentFrame = it.animatedValue as Int }
            start()
        }
    }

    fun stopAnimation() {
        animator?.cancel()
        animator = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimation()
    }
}
