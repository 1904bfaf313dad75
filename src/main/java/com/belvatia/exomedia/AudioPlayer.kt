/*
 * Wraps one MediaPlayer with flags for what MediaPlayer itself forbids. prepared gates the calls
 * that are valid only after preparation. pendingSeek and playWhenReady hold requests made earlier,
 * and the prepared listener applies them in the order seek, onPrepared, play. After release, every
 * public call does nothing. Errors from MediaPlayer or setDataSource go to the ErrorListener, and
 * its answer goes back to MediaPlayer as whether the error was handled.
 */
package com.belvatia.exomedia

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import com.belvatia.exomedia.listener.CompletionListener
import com.belvatia.exomedia.listener.ErrorListener
import com.belvatia.exomedia.listener.PlayerStateListener

/**
 * Audio player over android.media.MediaPlayer. setDataSource prepares the source asynchronously;
 * start() before it is prepared plays as soon as it is; seeks and speed asked for early are
 * applied then. Callbacks arrive on the thread that created the player (the main thread).
 */
class AudioPlayer(context: Context) {

    /**
     * Holding the application context keeps the player from pinning an Activity.
     */
    private val context = context.applicationContext ?: context
    private val player = MediaPlayer()
    private var stateListener: PlayerStateListener? = null
    private var completionListener: CompletionListener? = null
    private var errorListener: ErrorListener? = null
    private var hasSource = false
    private var prepared = false
    private var released = false
    private var playWhenReady = false
    /**
     * -1 means no seek is waiting.
     */
    private var pendingSeek = -1L
    private var speed = 1f

    init {
        player.setOnPreparedListener {
            prepared = true
            if (pendingSeek >= 0) {
                // The seek runs before onPrepared, so the listener already sees the new position.
                player.seekTo(pendingSeek.toInt())
                pendingSeek = -1
            }
            stateListener?.onPrepared()
            // Honours a start() that came before preparation finished.
            if (playWhenReady) play()
        }
        player.setOnCompletionListener {
            // After an error, a listener that returns false lets MediaPlayer go on to completion.
            // prepared is then false, so no completion is reported.
            if (prepared) completionListener?.onCompletion()
        }
        player.setOnErrorListener { _, what, extra ->
            prepared = false
            playWhenReady = false
            report(IllegalStateException("MediaPlayer error what=$what extra=$extra"))
        }
    }

    fun setPlayerStateListener(listener: PlayerStateListener?) {
        stateListener = listener
    }

    fun setCompletionListener(listener: CompletionListener?) {
        completionListener = listener
    }

    fun setErrorListener(listener: ErrorListener?) {
        errorListener = listener
    }

    /** A null uri only clears the current source. */
    fun setDataSource(uri: Uri?) {
        if (released) return
        // reset returns MediaPlayer to idle so it accepts a new source, and every request for the
        // previous source is dropped.
        player.reset()
        hasSource = false
        prepared = false
        playWhenReady = false
        pendingSeek = -1
        if (uri == null) return
        try {
            player.setDataSource(context, uri)
            hasSource = true
            player.prepareAsync()
        } catch (e: Exception) {
            // Without a source, start and restart do nothing until the next setDataSource.
            hasSource = false
            report(e)
        }
    }

    fun start() {
        // With no source the request is not even remembered.
        if (released || !hasSource) return
        playWhenReady = true
        if (prepared) play()
    }

    fun pause() {
        playWhenReady = false
        // Before preparation, clearing playWhenReady cancels a start that was waiting.
        if (prepared && player.isPlaying) player.pause()
    }

    /** Plays the current source again from the beginning; false when there is none. */
    fun restart(): Boolean {
        if (released || !hasSource) return false
        // Before preparation this becomes the pending seek, applied when the source is ready.
        seekTo(0)
        start()
        return true
    }

    fun seekTo(ms: Long) {
        if (released) return
        if (prepared) player.seekTo(ms.coerceAtLeast(0).toInt()) else pendingSeek = ms.coerceAtLeast(0)
    }

    fun isPlaying(): Boolean = prepared && !released && player.isPlaying

    fun getCurrentPosition(): Long = if (prepared && !released) player.currentPosition.toLong() else 0L

    /**
     * A negative duration from MediaPlayer reads as 0.
     */
    fun getDuration(): Long = if (prepared && !released) player.duration.toLong().coerceAtLeast(0) else 0L

    /** Speeds above 0 are kept and applied while playing; returns false for a speed that can't be used. */
    fun setPlaybackSpeed(speed: Float): Boolean {
        if (speed <= 0f || released) return false
        this.speed = speed
        // When not playing, the speed is only stored and play() applies it later. The true result
        // does not check that it will work.
        return if (isPlaying()) applySpeed() else true
    }

    fun release() {
        if (released) return
        released = true
        prepared = false
        hasSource = false
        player.release()
    }

    private fun play() {
        // Starts only if not already playing, so repeated starts don't restart the source.
        if (!player.isPlaying) player.start()
        // Speed 1 is skipped, leaving MediaPlayer's default.
        if (speed != 1f) applySpeed()
        stateListener?.onStart()
    }

    /**
     * Returns false if the platform rejects the parameters. LinkageError covers platforms without
     * PlaybackParams.
     */
    private fun applySpeed(): Boolean = try {
        player.playbackParams = PlaybackParams().setSpeed(speed)
        true
    } catch (e: Exception) {
        false
    } catch (e: LinkageError) {
        false
    }

    /**
     * With no listener the error counts as unhandled.
     */
    private fun report(e: Exception): Boolean = errorListener?.onError(e) ?: false
}
