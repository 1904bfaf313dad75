/*
 * Draws the stars itself. onMeasure sizes the row from the density-scaled star size and gap,
 * onDraw fills one star path per slot, and setLightStars picks how many slots use the lit colour
 * and then redraws.
 */
package com.belvatia.activity.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A row of three stars of which the first [lightStars] are lit.
 */
class ArithmeticStars @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val totalStars = 3
    /**
     * At density 2 a star is 32 px and the gap 6 px, so the row asks for 3*32 + 2*6 = 108 px plus
     * padding.
     */
    private val starSize = (16 * resources.displayMetrics.density).toInt()
    private val starGap = (3 * resources.displayMetrics.density).toInt()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    private var lightStars = 0

    fun setLightStars(count: Int) {
        // Clamped to 0..3, so 5 lights three stars and -1 lights none; the description then reads,
        // for example, "2/3".
        lightStars = count.coerceIn(0, totalStars)
        contentDescription = "$lightStars/$totalStars"
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = totalStars * starSize + (totalStars - 1) * starGap + paddingLeft + paddingRight
        val height = starSize + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Stars shrink to fit a view shorter than the star size, but their centres still step by
        // the full star size plus the gap.
        val size = min(starSize, height - paddingTop - paddingBottom).toFloat()
        val radius = size / 2
        val cy = paddingTop + radius
        for (i in 0 until totalStars) {
            val cx = paddingLeft + i * (starSize + starGap) + radius
            paint.color = if (i < lightStars) LIT else UNLIT
            buildStar(cx, cy, radius)
            canvas.drawPath(path, paint)
        }
    }

    /**
     * Ten points 36° apart, starting straight up at -90°, alternate between the outer radius and
     * an inner radius of 0.45 of it, which gives a five-pointed star. The shared path is reset
     * first so one star's points are not added to the last one's.
     */
    private fun buildStar(cx: Float, cy: Float, radius: Float) {
        path.reset()
        val inner = radius * 0.45f
        for (point in 0 until 10) {
            val r = if (point % 2 == 0) radius else inner
            val angle = Math.toRadians(-90.0 + point * 36.0)
            val x = cx + (r * cos(angle)).toFloat()
            val y = cy + (r * sin(angle)).toFloat()
            if (point == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
    }

    private companion object {
        val LIT = Color.parseColor("#FFC21A")
        val UNLIT = Color.parseColor("#E3E6EB")
    }
}
