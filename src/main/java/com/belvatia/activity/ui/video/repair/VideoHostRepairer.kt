/*
 * Counts retries in attempts, which the caller reads through canRetry or canRepair before each
 * repair call; the counter only goes back to zero through reset.
 */
package com.belvatia.activity.ui.video.repair

/**
 * Retries a failed playback a limited number of times: the first retry reloads the same streams,
 * later ones fall back to the SD stream for both qualities. reset() after a video plays to its end.
 */
class VideoHostRepairer(private val maxRetries: Int = MAX_RETRIES) {

    var attempts = 0
        private set

    fun canRetry(): Boolean = attempts < maxRetries

    fun canRepair(e: Exception): Boolean = canRetry()

    /**
     * With the default limit of 2, the first call returns the request unchanged and the second
     * swaps url for sdUrl. After that canRetry is false. An empty sdUrl keeps the original url.
     */
    fun repair(request: PlaybackSeekRequest): PlaybackSeekRequest {
        attempts++
        return if (attempts > 1 && request.sdUrl.isNotEmpty()) {
            request.copy(url = request.sdUrl)
        } else {
            request
        }
    }

    fun reset() {
        attempts = 0
    }

    companion object {
        const val MAX_RETRIES = 2
    }
}
