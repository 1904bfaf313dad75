/*
 * Checks the ListPlayerHelper singleton on ShadowMediaPlayer with two stub media of 10 s and 20 s.
 * The helper is released before and after each test. The tests show that playAudio returns true
 * only when it loads a new id, that seekTo takes a percentage, and that a countdown pauses
 * playback and resets to -1. A last test covers the parsing of lyric time marks by
 * StoryLrcTransformer, StoryTextAdapter.findIndexAt and ListenerPlayLrcFragment.parseTimeMark.
 */
package com.belvatia.activity.ui.story.play.base

import android.os.Looper
import com.belvatia.activity.AppTest
import com.belvatia.activity.data.model.tools.StoryLrcTransformer
import com.belvatia.activity.ui.index.listentext.play.ListenerPlayLrcFragment
import com.belvatia.activity.ui.story.play.StoryTextAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The rules of the players' shared ListPlayerHelper, and the parsing of lyric time marks. */
class ListPlayerHelperTest : AppTest() {

    private val helper get() = ListPlayerHelper.getInstance()
    private val first = "http://audio.test/first.wav"
    private val second = "http://audio.test/second.wav"

    @Before
    fun media() {
        helper.release()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), ShadowMediaPlayer.MediaInfo(10_000, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), ShadowMediaPlayer.MediaInfo(20_000, 0))
        helper.setState(1)
    }

    @After
    fun release() = helper.release()

    @Test
    fun sameIdResumesOrRestartsNewIdPreparesSeekIsPercent() {
        assertTrue(helper.playAudio(1, first, false))
        assertTrue(idleUntil { helper.isPlaying() })
        // 50 percent of 10000 ms is 5000, checked within 5000..5400.
        helper.seekTo(50)
        assertTrue(idleUntil { helper.getCurrentPosition() in 5000..5400 })
        helper.pause()
        // The same id after a pause returns false and resumes from at least 5000. With the third
        // argument true, the same id still returns false but restarts near 0.
        assertFalse(helper.playAudio(1, first, false))
        assertTrue(idleUntil { helper.isPlaying() })
        assertTrue(helper.getCurrentPosition() >= 5000)
        assertFalse(helper.playAudio(1, first, true))
        assertTrue(idleUntil { helper.getCurrentPosition() < 500 && helper.isPlaying() })
        // A new id returns true and loads the second source, whose duration is 20000.
        assertTrue(helper.playAudio(2, second, false))
        assertTrue(idleUntil { helper.isPlaying() && helper.getDuration() == 20_000L })
    }

    @Test
    fun countdownEndPausesPlayback() {
        helper.playAudio(1, first, false)
        assertTrue(idleUntil { helper.isPlaying() })
        // The countdown is 2000 ms. After 1000 ms playback continues with 1..1000 ms left. After
        // 2200 ms in total, playback is paused and the remaining time reads -1.
        helper.startCountdown(2000)
        assertEquals(2000L, helper.getRemainingTime())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(helper.isPlaying() && helper.getRemainingTime() in 1..1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertFalse(helper.isPlaying())
        assertEquals(-1L, helper.getRemainingTime())
    }

    @Test
    fun lyricTimeMarksParse() {
        val lines = StoryLrcTransformer().getList("[00:06]Goodbye!\n[00:00.50]Hello!\n[01:03][00:03]Hi!\nno mark")
        // Lines come out sorted by time. A line with two marks appears once per mark, the fraction
        // is dropped from the shown time, and the unmarked line is discarded.
        assertEquals(listOf("00:00" to "Hello!", "00:03" to "Hi!", "00:06" to "Goodbye!", "01:03" to "Hi!"), lines.map { it.time to it.text })
        val adapter = StoryTextAdapter(lines, 1, true)
        // Arguments are seconds, and each maps to the last line starting at or before it. So 5
        // gives index 1 (the 00:03 line), and 99 gives 3, the last line.
        assertEquals(listOf(0, 1, 1, 2, 3), listOf(0, 3, 5, 6, 99).map { adapter.findIndexAt(it) })
        val fragment = ListenerPlayLrcFragment()
        // The result is in seconds: 01:23 gives 60+23=83. Single-digit fields and non-digits give
        // -1.
        assertEquals(listOf(3, 83, -1, -1), listOf("[00:03.00]", "[01:23]", "[0:3]", "[ab:cd].").map { fragment.parseTimeMark(it) })
    }
}
