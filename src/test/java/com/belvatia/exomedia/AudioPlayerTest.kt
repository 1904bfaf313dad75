/*
 * Tests the exomedia audio pieces on Robolectric's main looper, advancing time by hand with
 * idle(). ProgressRepeater must tick at its interval and stop ticking once stopped. AudioPlayer is
 * given a WAV URL from StubServer, with media info registered in ShadowMediaPlayer. It must report
 * prepared and start, seek, and then report completion after the end. The listeners append to one
 * events list, so the asserts check both which callbacks fired and their order.
 */
package com.belvatia.exomedia

import android.net.Uri
import android.os.Looper
import com.belvatia.activity.AppTest
import com.belvatia.exomedia.listener.CompletionListener
import com.belvatia.exomedia.listener.PlayerStateListener
import com.belvatia.exomedia.util.ProgressRepeater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import server.StubServer
import java.time.Duration

class AudioPlayerTest : AppTest() {

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun progressRepeaterTicksUntilStopped() {
        var ticks = 0
        val repeater = ProgressRepeater(100)
        repeater.setCallback(object : ProgressRepeater.Callback {
            override fun onRepeat() { ticks++ }
        })
        repeater.start()
        // With a 100 ms interval, 450 ms gives five ticks, which means one tick at 0 ms besides
        // those at 100 through 400.
        idle(450)
        assertEquals(5, ticks)
        repeater.stop()
        idle(1_000)
        assertEquals(5, ticks)
        assertFalse(repeater.isRunning)
    }

    @Test
    fun preparesPlaysSeeksAndCompletesServedWav() {
        val context = RuntimeEnvironment.getApplication()
        val uri = Uri.parse("${StubServer.baseUrl()}files/audio/a.wav?ms=3000")
        // ShadowMediaPlayer plays only sources registered with media info. Here that is a 3000 ms
        // duration and a 10 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), ShadowMediaPlayer.MediaInfo(3_000, 10))
        val events = ArrayList<String>()
        val player = AudioPlayer(context)
        player.setPlayerStateListener(object : PlayerStateListener {
            override fun onPrepared() { events.add("prepared") }
            override fun onStart() { events.add("start") }
        })
        player.setCompletionListener(object : CompletionListener {
            override fun onCompletion() { events.add("completed") }
        })
        player.setDataSource(uri)
        player.start()
        // 20 ms covers the 10 ms preparation delay, so prepared and then start have both fired.
        idle(20)
        assertEquals(listOf("prepared", "start"), events)
        assertEquals(3_000L, player.getDuration())
        player.seekTo(2_000)
        idle(10)
        assertTrue(player.getCurrentPosition() >= 2_000)
        assertTrue(player.isPlaying())
        // From 2000 ms, another 1100 ms passes the 3000 ms end, so completion fires and playback
        // stops.
        idle(1_100)
        assertEquals(listOf("prepared", "start", "completed"), events)
        assertFalse(player.isPlaying())
        player.release()
    }
}
