/*
 * Converts dp to pixels with the system display density, adding 0.5 so the result rounds to the
 * nearest pixel.
 */
package com.belvatia.activity.utils

import android.content.res.Resources

object DensityUtils {

    @JvmStatic
    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun dp2px(dp: Float): Int = dpToPx(dp)
}
