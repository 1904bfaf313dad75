/*
 * Playback callbacks a video screen sends; WatchTimeTracker implements them.
 */
package com.belvatia.activity.sensors

interface VideoListener {
    fun onPlay()
    fun onPause()
    fun onCompletion()
    fun onDestroy()
}
