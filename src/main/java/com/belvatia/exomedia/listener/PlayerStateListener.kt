/*
 * Receives the player's prepared and playback-start events.
 */
package com.belvatia.exomedia.listener

interface PlayerStateListener {
    /** Playback has (re)started. */
    fun onStart()

    /** The source is loaded and its duration known. */
    fun onPrepared()
}
