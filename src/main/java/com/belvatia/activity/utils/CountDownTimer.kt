/*
 * Counts down against SystemClock.elapsedRealtime through one Runnable on the main looper. start
 * and schedule set stopAt and post it, and each run works out the time left from stopAt, so late
 * handler posts do not add up. pause turns the time left into remaining, and resume schedules that
 * remaining time again. cancel and start drop any pending run first.
 */
package com.belvatia.activity.utils

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * A countdown on the main looper that can be paused and resumed, and restarted with a new length.
 */
abstract class CountDownTimer(private var millisInFuture: Long, private val interval: Long) {

    private val handler = Handler(Looper.getMainLooper())
    private var stopAt = 0L
    private var remaining = millisInFuture
    private var running = false
    private var paused = false

    private val tick = object : Runnable {
        override fun run() {
            // Covers a run that was already queued when the timer stopped.
            if (!running) return
            val left = stopAt - SystemClock.elapsedRealtime()
            if (left <= 0) {
                running = false
                remaining = 0
                onFinish()
            } else {
                remaining = left
                onTick(left)
                // The next run waits at most the time left. With interval 1000 and 400 ms left, it
                // fires at 400 ms so onFinish is not late.
                handler.postDelayed(this, minOf(left, interval))
            }
        }
    }

    abstract fun onTick(millisUntilFinished: Long)

    abstract fun onFinish()

    /**
     * Live while running; otherwise the time stored at pause, zero after finishing, or the full
     * length after cancel.
     */
    val remainingMillis: Long
        get() = if (running) maxOf(0, stopAt - SystemClock.elapsedRealtime()) else remaining

    val isRunning: Boolean
        get() = running

    val isPaused: Boolean
        get() = paused

    @Synchronized
    fun start(): CountDownTimer {
        handler.removeCallbacks(tick)
        paused = false
        // A zero or negative length calls onFinish right away, on the caller's thread.
        if (millisInFuture <= 0) {
            running = false
            remaining = 0
            onFinish()
            return this
        }
        schedule(millisInFuture)
        return this
    }

    fun restart(millis: Long) {
        millisInFuture = millis
        start()
    }

    @Synchronized
    fun cancel() {
        handler.removeCallbacks(tick)
        running = false
        paused = false
        // Back to the full length, so a later resume does nothing and start begins from the top.
        remaining = millisInFuture
    }

    @Synchronized
    fun pause() {
        if (!running) return
        // A 10,000 ms timer paused after 3,000 ms keeps 7,000, and resume schedules those 7,000.
        remaining = maxOf(0, stopAt - SystemClock.elapsedRealtime())
        handler.removeCallbacks(tick)
        running = false
        paused = true
    }

    @Synchronized
    fun resume() {
        if (!paused) return
        paused = false
        schedule(remaining)
    }

    private fun schedule(millis: Long) {
        remaining = millis
        stopAt = SystemClock.elapsedRealtime() + millis
        running = true
        // Posted with no delay, so the first onTick reports the full length at once.
        handler.post(tick)
    }
}
