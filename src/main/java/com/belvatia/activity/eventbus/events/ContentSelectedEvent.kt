package com.belvatia.activity.eventbus.events

/** The listen-text section with this id became the current one. */
data class ContentSelectedEvent(val id: Int)
