package com.belvatia.activity.event.message

/** Study time after an upload, in seconds; canReceiveScholar once today's time earns the scholarship. */
data class LearnTimeEvent(val canReceiveScholar: Boolean, val today: Int, val total: Int)
