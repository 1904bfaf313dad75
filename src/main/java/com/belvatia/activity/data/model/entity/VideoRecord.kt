package com.belvatia.activity.data.model.entity

/**
 * The last playback position (seconds) of a video and the seconds actually watched, kept by
 * VideoRecordDao.
 */
data class VideoRecord(
    var videoId: Long? = null,
    var seconds: Int = 0,
    var actualSeconds: Int = 0,
    var updateTime: Long = 0
)
