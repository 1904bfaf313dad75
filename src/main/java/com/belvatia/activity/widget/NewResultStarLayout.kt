/*
 * Rebuilds the row on every showStars call, so repeated calls replace the stars rather than add to
 * them.
 */
package com.belvatia.activity.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.belvatia.activity.utils.DensityUtils
import com.belvatia.xxb.english.R

/**
 * A row of three result stars; showStars lights the first ones and pops them in one after another.
 */
class NewResultStarLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    fun showStars(count: Int) {
        removeAllViews()
        val size = DensityUtils.dp2px(40f)
        // All three stars pop in, lit or not. A count of 2 gives two lit stars and one unlit star,
        // starting 0, 200 and 400 ms apart, each growing for 300 ms.
        for (i in 0 until MAX_STARS) {
            val star = ImageView(context)
            star.setImageResource(if (i < count) R.mipmap.ic_result_star_on else R.mipmap.ic_result_star_off)
            val params = LayoutParams(size, size)
            // Each margin is a quarter of the 40 dp star size, so 10 dp on each side.
            params.leftMargin = size / 4
            params.rightMargin = size / 4
            addView(star, params)
            star.scaleX = 0f
            star.scaleY = 0f
            star.animate().scaleX(1f).scaleY(1f).setStartDelay(i * 200L).setDuration(300L).start()
        }
    }

    companion object {
        private const val MAX_STARS = 3
    }
}
