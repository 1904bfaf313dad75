/*
 * Shares one countdown across screens: start runs it, reset cancels it and reports the end at
 * once, and every tick goes to whichever listener is set at that moment.
 */
package com.belvatia.activity.utils

/**
 * The 60 s wait before another verification code may be requested. It lives outside the screen,
 * so leaving and reopening the code screen does not restart the wait.
 */
class VerifyCodeTimer private constructor() {

    interface Listener {
        fun onTick(secondsLeft: Int)
        fun onFinish()
    }

    /**
     * Setting a listener pushes the current state at once, so a reopened screen shows the seconds
     * left, or the finished state, without waiting for the next tick.
     */
    var listener: Listener? = null
        set(value) {
            field = value
            if (timer.isRunning) value?.onTick(secondsLeft) else value?.onFinish()
        }

    private val timer = object : CountDownTimer(TOTAL_MILLIS, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Rounds up, so 59 001 ms left shows as 60 and 1 ms shows as 1; secondsLeft rounds the
            // same way.
            listener?.onTick(((millisUntilFinished + 999) / 1000).toInt())
        }

        override fun onFinish() {
            listener?.onFinish()
        }
    }

    val secondsLeft: Int
        get() = ((timer.remainingMillis + 999) / 1000).toInt()

    fun start() {
        timer.start()
    }

    fun reset() {
        timer.cancel()
        listener?.onFinish()
    }

    companion object {
        const val TOTAL_MILLIS = 60_000L

        private val timerInstance by lazy { VerifyCodeTimer() }

        @JvmStatic
        fun getInstance(): VerifyCodeTimer = timerInstance
    }
}
