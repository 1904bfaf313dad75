package com.belvatia.activity.eventbus.events

/** The audio player started (true) or stopped (false) playing. */
data class PlayStateEvent(val isPlaying: Boolean)
