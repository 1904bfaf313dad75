/*
 * Checks that a paused CountDownTimer neither ticks nor finishes, and that it finishes on time
 * after resume. It runs 3000 ms with a 1000 ms interval and pauses after 1000 ms, leaving 2000 ms.
 * Ten idle seconds while paused change nothing. After resume, the finish must come later than 1900
 * ms and no later than 2100 ms. The expected ticks contain 2000 twice, one on each side of the
 * pause.
 */
package com.belvatia.activity.utils

import android.os.Looper
import com.belvatia.activity.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class CountDownTimerTest : AppTest() {

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun pausedTimeDoesNotCountAndResumeFinishes() {
        var finished = 0
        val ticks = ArrayList<Long>()
        val timer = object : CountDownTimer(3_000, 1_000) {
            override fun onTick(millisUntilFinished: Long) { ticks.add(millisUntilFinished) }
            override fun onFinish() { finished++ }
        }.start()
        idle(1_000)
        timer.pause()
        assertTrue(timer.isPaused)
        assertEquals(2_000, timer.remainingMillis)
        val ticked = ticks.size
        idle(10_000)
        assertEquals(ticked, ticks.size)
        assertEquals(0, finished)
        timer.resume()
        idle(1_900)
        assertEquals(0, finished)
        idle(200)
        assertEquals(1, finished)
        assertFalse(timer.isRunning)
        assertEquals(listOf(3_000L, 2_000L, 2_000L, 1_000L), ticks)
    }
}
