/*
 * Formats a count of seconds as zero-padded minutes and seconds. 3725 gives "62:05", and Locale.US
 * keeps the digits ASCII.
 */
package com.belvatia.activity.utils

import java.util.Locale

object DurationFormatter {

    /**
     * Seconds as "mm:ss"; minutes are not wrapped into hours, negative values show as "00:00".
     */
    @JvmStatic
    fun formatTime(seconds: Long): String {
        val s = if (seconds < 0) 0 else seconds
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
    }
}
