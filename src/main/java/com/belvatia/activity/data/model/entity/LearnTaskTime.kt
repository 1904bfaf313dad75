package com.belvatia.activity.data.model.entity

import com.google.gson.annotations.SerializedName

/**
 * A study-time record kept on the device until it is uploaded: seconds spent in module type
 * (the SyncTimeHelper key) on date (yyyy-MM-dd). Stored by LearnTaskTimeDao.
 */
data class LearnTaskTime(
    @Transient
    var id: Long? = null,
    var type: Int = 0,
    var seconds: Int = 0,
    var date: String? = null,
    @SerializedName("create_time")
    var createTime: Long = 0
)
