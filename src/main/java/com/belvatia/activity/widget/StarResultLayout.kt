/*
 * Keeps three star images built once in init. Both animation methods relight the stars and pop in
 * the lit ones; they differ only in the delay between stars.
 */
package com.belvatia.activity.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import com.belvatia.xxb.english.R

/**
 * Three stars of a result screen; the lit ones pop in one after another.
 */
class StarResultLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val starViews = List(3) { ImageView(context) }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        val size = (48 * resources.displayMetrics.density).toInt()
        val margin = (6 * resources.displayMetrics.density).toInt()
        starViews.forEach {
            it.setImageResource(R.mipmap.ic_result_star_off)
            addView(it, LayoutParams(size, size).apply { setMargins(margin, 0, margin, 0) })
        }
    }

    fun startStarAnimation(stars: Int) {
        // Delays of 0, 300 and 600 ms, so three stars appear one after another.
        animateStars(stars, 300L)
    }

    // Speaking results light all their stars together.
    fun startVoiceStarAnimation(stars: Int) {
        animateStars(stars, 0L)
    }

    private fun animateStars(stars: Int, step: Long) {
        starViews.forEachIndexed { index, star ->
            val lit = index < stars
            star.setImageResource(if (lit) R.mipmap.ic_result_star_on else R.mipmap.ic_result_star_off)
            // Unlit stars are not scaled. Only the lit stars grow from 0, overshooting full size
            // slightly before they settle.
            if (lit) {
                star.scaleX = 0f
                star.scaleY = 0f
                star.animate().scaleX(1f).scaleY(1f).setStartDelay(index * step).setDuration(300)
                    .setInterpolator(OvershootInterpolator()).start()
            }
        }
    }
}
