/*
 * Small helpers that build and stop property animations on views.
 */
package com.belvatia.activity.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.LinearInterpolator

object AnimatorUtils {

    /**
     * An endless turn of the view, one full circle per durationMs; not started.
     */
    @JvmStatic
    fun rotate(view: View, durationMs: Long): ObjectAnimator =
        ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 360f).apply {
            // The linear interpolator keeps the turning speed even, and RESTART jumps from 360
            // back to 0, so the spin never pauses or reverses.
            duration = durationMs
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
        }

    @JvmStatic
    fun cancel(animator: Animator?) {
        // A null animator is ignored.
        animator?.cancel()
    }
}
