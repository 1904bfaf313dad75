/*
 * Reads the display width from the system resources and keeps one process-wide video index that
 * starts at 0.
 */
package com.belvatia.activity.utils

import android.content.res.Resources

object ScreenHelper {

    private var videoIndex = 0

    @JvmStatic
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    /**
     * The index of the class video last chosen in the class screen's video row.
     */
    @JvmStatic
    fun getVideoIndex(): Int = videoIndex

    @JvmStatic
    fun setVideoIndex(index: Int) {
        // Not persisted, so a new process reads 0 again.
        videoIndex = index
    }
}
