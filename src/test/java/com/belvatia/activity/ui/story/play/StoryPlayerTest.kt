/*
 * Launches StoryPlayActivity through StoryPlayActivity.start with a StoryDetailBean whose audio is
 * a 12-second stub registered with ShadowMediaPlayer. It then drives the ListPlayerHelper
 * singleton through the screen's controls. Covered are auto-play, the cover rotating while playing
 * and frozen while paused, resuming from the paused position, the seek bar taken as a percentage,
 * the previous button going back to the start, and picking a speed from the bottom sheet. Sticky
 * events and the helper are cleared first, because the singleton keeps its state between tests.
 */
package com.belvatia.activity.ui.story.play

import android.os.Looper
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.belvatia.activity.AppTest
import com.belvatia.activity.data.model.tools.StoryDetailBean
import com.belvatia.activity.ui.story.play.base.ListPlayerHelper
import com.belvatia.xxb.english.R
import com.chad.library.adapter.base.BaseQuickAdapter
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import server.StubServer
import java.time.Duration

/** The story player (StoryPlayActivity over BasePlayerActivity) from the Intent its start writes. */
class StoryPlayerTest : AppTest() {

    private val helper get() = ListPlayerHelper.getInstance()

    @Test
    fun playsTheStoryOfItsIntent() {
        // Frames run only as the clock is advanced; else the cover's endless rotation drives the clock on.
        ShadowChoreographer.setPaused(true)
        EventBus.getDefault().removeAllStickyEvents()
        helper.release()
        val url = StubServer.baseUrl() + "files/audio/lesson_1.wav?ms=12000"
        // ShadowMediaPlayer plays only sources registered through addMediaInfo. This one lasts
        // 12000 ms and has no preparation delay. The query string is part of the source key, so
        // the url must match exactly.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(12_000, 0))
        val story = StoryDetailBean(StoryDetailBean.Data(-1, -1, 0, true, StoryDetailBean.Detail(
            7001, "The Lion and the Mouse", url, "[00:00]Once upon a time.\n[00:06]The end.", null, 12, 1)))
        val controller = startedBy<StoryPlayActivity> { StoryPlayActivity.start(it, story) }
        val a = controller.get()
        fun <T : View> v(id: Int): T = a.findViewById(id)
        assertTrue(idleUntil { helper.isPlaying() })
        assertTrue(idleUntil { visibleTexts(a).containsAll(listOf("The Lion and the Mouse", "00:12")) })

        val cover = v<View>(R.id.cover)
        v<View>(R.id.lrc_play_iv).performClick()
        // With the choreographer paused, frames advance only by this one second of clock time, and
        // a rotation above 10 degrees shows the cover is turning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue("${cover.rotation}", cover.rotation > 10f)
        v<View>(R.id.play).performClick()
        assertTrue(idleUntil { !helper.isPlaying() })
        val stopped = cover.rotation
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // An unchanged rotation after another second shows the animation stopped together with
        // playback.
        assertEquals(stopped, cover.rotation)
        val pausedAt = helper.getCurrentPosition()
        v<View>(R.id.play).performClick()
        assertTrue(idleUntil { helper.isPlaying() })
        // Playback ran about one second before the pause, so the position is above 900. After
        // resuming, the position stays within 500 ms of it, which shows playback continued rather
        // than restarting.
        assertTrue("$pausedAt", pausedAt > 900 && helper.getCurrentPosition() in pausedAt..pausedAt + 500)

        val seek = v<SeekBar>(R.id.seekbar)
        // Progress 50 followed by stop-tracking seeks to half of 12000 ms, which is 6000, hence
        // the 6000..6500 window.
        seek.progress = 50
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        assertTrue(idleUntil { helper.getCurrentPosition() in 6000..6500 })
        v<View>(R.id.play_pre_iv).performClick()
        assertTrue(idleUntil { helper.getCurrentPosition() < 500 })

        v<View>(R.id.lrc_speed_iv).performClick()
        idleUntil { true }
        val rv = a.supportFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.timerRv)
        val adapter = rv.adapter as BaseQuickAdapter<*, *>
        // This clicks item 2 of the sheet's list through the adapter's own listener, and expects
        // speed 1.25.
        adapter.getOnItemClickListener()!!.onItemClick(adapter, View(a), 2)
        assertEquals(1.25f, helper.getSpeed())
        // The activity is torn down so the next test does not inherit its player callbacks.
        controller.pause().stop().destroy()
    }
}
