/*
 * Formats pure numbers. Whole seconds are truncated, not rounded, and Locale.US keeps ASCII digits
 * whatever the device locale.
 */
package com.belvatia.exomedia.util

import java.util.Locale

/** Milliseconds as "mm:ss", or "h:mm:ss" from one hour on; negative times show as "00:00". */
object TimeTextFormatter {

    @JvmStatic
    fun format(ms: Long): String {
        // Example: 3725999 ms gives 3725 s, which is 1 h, 2 min and 5 s, shown as "1:02:05". Hours
        // are not zero-padded.
        val totalSeconds = (ms.coerceAtLeast(0)) / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }
}
