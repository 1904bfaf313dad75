package com.belvatia.activity.ui.video.repair

/**
 * A reload of the video: the two stream URLs and the position (ms) to go back to.
 */
data class PlaybackSeekRequest(val url: String, val sdUrl: String, val positionMs: Long)
