/*
 * Runs a self-reposting Runnable on the main looper. isRunning is both the public flag and the
 * loop's guard, so stop() clears it and also removes any queued tick. A start() while running is
 * ignored, so only one chain of ticks exists at a time.
 */
package com.belvatia.exomedia.util

import android.os.Handler
import android.os.Looper

/**
 * Calls [Callback.onRepeat] every [repeaterDelay] ms on the main looper from start() until stop().
 * With no callback set there is nothing to tick, and the repeating ends until the next start().
 */
class ProgressRepeater(var repeaterDelay: Long = DEFAULT_DELAY_MS) {

    companion object {
        const val DEFAULT_DELAY_MS = 250L
    }

    interface Callback {
        fun onRepeat()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var callback: Callback? = null

    var isRunning = false
        private set

    private val tick = object : Runnable {
        override fun run() {
            val cb = callback
            // Clearing the flag here lets a later start() begin a new chain.
            if (!isRunning || cb == null) {
                isRunning = false
                return
            }
            cb.onRepeat()
            // Checked again because onRepeat may itself have called stop().
            if (isRunning) handler.postDelayed(this, repeaterDelay)
        }
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        // The first tick runs at once rather than after one delay.
        handler.post(tick)
    }

    fun stop() {
        isRunning = false
        handler.removeCallbacks(tick)
    }
}
