/*
 * Plays a timed clock in place of decoded video. load() probes the URL on a worker thread and
 * posts the result to the main looper, moving state from BUFFERING to READY or IDLE. While
 * playWhenReady is set and state is READY, a main-looper runnable adds the elapsed real time,
 * times speed, to positionMs every 250 ms. At durationMs it sets ENDED and calls onCompletion.
 * setState is the one place that cancels and restarts the clock and tells the listener. loadId
 * tags each load, so a probe answer that arrives after stop, release or a newer load is dropped.
 * onDraw paints a bottom bar showing progress, with tick marks.
 */
package com.belvatia.activity.widget.video

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import com.google.android.exoplayer2.Player
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Stand-in for the video player surface: decoding video needs a device, which can't be had here.
 * It checks that the URL answers, then runs a playback clock over the given duration, reporting
 * the position, the state (ExoPlayer's Player.STATE_* values) and the end, and draws the progress
 * line with the question ticks.
 */
class VideoPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    interface Listener {
        fun onStateChanged(playWhenReady: Boolean, state: Int)
        fun onPosition(positionMs: Long)
        fun onCompletion()
        fun onError(positionMs: Long, e: Exception)
    }

    var listener: Listener? = null

    var url: String? = null
        private set

    var durationMs = 0L
        private set

    var positionMs = 0L
        private set

    var playWhenReady = false
        private set

    /**
     * Holds Player.STATE_* values and changes only through setState, except in release.
     */
    var state = Player.STATE_IDLE
        private set

    /**
     * Read on each tick, so a new speed also scales the time since the previous tick.
     */
    var speed = 1f

    /**
     * The clock runs only while this is true.
     */
    val isPlaying: Boolean
        get() = playWhenReady && state == Player.STATE_READY

    /**
     * Marker positions in milliseconds, on the same scale as durationMs.
     */
    private var ticks: List<Int> = emptyList()
    /**
     * elapsedRealtime at the last tick or clock start. setState resets it, so paused time is never
     * counted.
     */
    private var lastClock = 0L
    /**
     * Raised by load, stop and release. A probe answer is applied only if the value it captured
     * still matches.
     */
    private var loadId = 0
    private val mainHandler = Handler(Looper.getMainLooper())
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val clock = object : Runnable {
        override fun run() {
            // A tick posted before a pause does nothing.
            if (!isPlaying) return
            val now = SystemClock.elapsedRealtime()
            // Example: 250 ms elapsed at speed 1.5 adds 375 ms, capped at durationMs.
            positionMs = minOf(durationMs, positionMs + ((now - lastClock) * speed).toLong())
            lastClock = now
            listener?.onPosition(positionMs)
            invalidate()
            if (positionMs >= durationMs) {
                setState(Player.STATE_ENDED)
                listener?.onCompletion()
            } else {
                mainHandler.postDelayed(this, TICK_MS)
            }
        }
    }

    /**
     * Rewinds to 0 but keeps playWhenReady, so a player that was playing resumes once the probe
     * reports READY.
     */
    fun load(url: String, durationMs: Long) {
        this.url = url
        this.durationMs = durationMs
        positionMs = 0
        val id = ++loadId
        mainHandler.removeCallbacks(clock)
        setState(Player.STATE_BUFFERING)
        thread(name = "video-stand-in") {
            val error = check(url)
            mainHandler.post {
                // Drops the result if stop, release or another load came after this probe started.
                if (id != loadId) return@post
                if (error == null) {
                    setState(Player.STATE_READY)
                } else {
                    setState(Player.STATE_IDLE)
                    // The position reported is 0 unless a seek happened while the probe was
                    // running.
                    listener?.onError(positionMs, error)
                }
            }
        }
    }

    /**
     * Returns the failure instead of throwing. HTTP answers of 400 or above become an IOException,
     * and other URL schemes only need their stream to open. Connect and read each wait at most 10
     * s.
     */
    private fun check(url: String): Exception? = try {
        val connection = URL(url).openConnection()
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        if (connection is HttpURLConnection) {
            val code = connection.responseCode
            connection.disconnect()
            if (code >= 400) IOException("HTTP $code: $url") else null
        } else {
            connection.getInputStream().close()
            null
        }
    } catch (e: Exception) {
        e
    }

    /**
     * From BUFFERING this only sets playWhenReady, and the clock starts when the probe answers.
     * From IDLE nothing runs.
     */
    fun play() {
        if (state == Player.STATE_ENDED) positionMs = 0
        playWhenReady = true
        // state is still ENDED here because the line above changed only the position, so a replay
        // restarts at 0 in READY.
        setState(if (state == Player.STATE_ENDED) Player.STATE_READY else state)
    }

    fun pause() {
        playWhenReady = false
        // Goes through setState with the unchanged state, to cancel the clock and notify the
        // listener.
        setState(state)
    }

    fun stop() {
        playWhenReady = false
        // Makes any probe still running be ignored. The position is kept.
        loadId++
        setState(Player.STATE_IDLE)
    }

    fun seekTo(ms: Long) {
        // Example: duration 60000 and seek 70000 gives 60000, and -5 gives 0. maxOf keeps the
        // range valid when durationMs is negative.
        positionMs = ms.coerceIn(0, maxOf(durationMs, 0))
        // Seeking back from the end returns to READY, and the clock restarts if playWhenReady is
        // still set. Seeking exactly to the end stays ENDED.
        if (state == Player.STATE_ENDED && positionMs < durationMs) setState(Player.STATE_READY)
        listener?.onPosition(positionMs)
        invalidate()
    }

    fun setTicks(ticks: List<Int>) {
        this.ticks = ticks
        invalidate()
    }

    fun release() {
        loadId++
        playWhenReady = false
        mainHandler.removeCallbacks(clock)
        // Assigned directly rather than through setState, so the listener hears nothing.
        state = Player.STATE_IDLE
    }

    private fun setState(newState: Int) {
        state = newState
        mainHandler.removeCallbacks(clock)
        // Every state change cancels the clock first, so at most one clock runnable is ever
        // queued.
        if (isPlaying) {
            lastClock = SystemClock.elapsedRealtime()
            mainHandler.postDelayed(clock, TICK_MS)
        }
        listener?.onStateChanged(playWhenReady, newState)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.BLACK)
        // The bar fills the bottom LINE_HEIGHT pixels of the view.
        val lineY = height - LINE_HEIGHT
        paint.color = Color.DKGRAY
        canvas.drawRect(0f, lineY, width.toFloat(), height.toFloat(), paint)
        // The guard avoids dividing by zero before a duration is known.
        if (durationMs > 0) {
            paint.color = Color.rgb(0x3B, 0xA1, 0xFF)
            // Example: width 400 and position 15000 of 60000 fills 100 px.
            canvas.drawRect(0f, lineY, width * positionMs.toFloat() / durationMs, height.toFloat(), paint)
            paint.color = Color.YELLOW
            ticks.forEach {
                val x = width * it.toFloat() / durationMs
                // Each tick is a 4 px yellow mark centred on its position. A tick beyond
                // durationMs falls past the right edge.
                canvas.drawRect(x - 2f, lineY, x + 2f, height.toFloat(), paint)
            }
        }
    }

    companion object {
        private const val TICK_MS = 250L
        private const val TIMEOUT_MS = 10_000
        private const val LINE_HEIGHT = 8f
    }
}
