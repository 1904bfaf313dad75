package com.belvatia.activity.event.subject

/** A class content (or one of its videos, by videoUniqueId) got a new score. */
data class ScoreUpdateEvent(
    val contentId: Int,
    val score: Int,
    val videoUniqueId: Int? = null,
    val subTitle: String? = null
)
