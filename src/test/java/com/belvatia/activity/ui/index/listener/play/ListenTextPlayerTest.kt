/*
 * Opens ListenTextDetailActivity for content 111113 and checks playback against StubServer. The
 * shared ListPlayerHelper is released before each test. The shadow media player is given fixed
 * durations for the lesson audio: 12 s, 10 s and 9 s. Each test taps controls or seeks, then polls
 * the helper's state, what is visible on screen, toasts or AppStore. Activities started by a test
 * are recorded in opened, so close can pause, stop and destroy them after the test.
 * LessonCompleteCounter counts the lesson-complete events posted while it is registered.
 */
package com.belvatia.activity.ui.index.listener.play

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.belvatia.activity.AppTest
import com.belvatia.activity.data.model.tools.ListenTextListBean
import com.belvatia.activity.data.store.AppStore
import com.belvatia.activity.eventbus.events.LessonCompleteEvent
import com.belvatia.activity.ui.index.listener.ListenerTextResultActivity
import com.belvatia.activity.ui.index.listener.NewPlayLrcAdapter
import com.belvatia.activity.ui.story.play.base.ListPlayerHelper
import com.belvatia.activity.ui.story.play.base.PlayerConfig
import com.belvatia.xxb.english.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import server.StubServer
import java.net.URL

/**
 * Counts LessonCompleteEvent deliveries while it is registered on the EventBus.
 */
class LessonCompleteCounter {
    var count = 0

    @Subscribe
    fun on(event: LessonCompleteEvent) {
        count++
    }
}

/** The listen-text player from a class's type-12 row (content 111113), against the server stand-in. */
class ListenTextPlayerTest : AppTest() {

    private val opened = arrayListOf<ActivityController<out Activity>>()
    private val helper get() = ListPlayerHelper.getInstance()
    private lateinit var a: ListenTextDetailActivity

    @Before
    fun media() {
        // Frames run only as the clock is advanced; else the screen's animations drive the clock on past the play-position windows.
        ShadowChoreographer.setPaused(true)
        EventBus.getDefault().removeAllStickyEvents()
        // Releases any player left from the previous test, so isPlaying and positions start fresh.
        helper.release()
        // The ms value in each file name matches the duration given to the shadow player. For
        // example, lesson_1 lasts 12 000 ms, which shows as 00:12.
        mapOf("lesson_1.wav?ms=12000" to 12000, "lesson_2.wav?ms=10000" to 10000, "text_501.wav?ms=9000" to 9000)
            .forEach { (file, ms) ->
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StubServer.baseUrl() + "files/audio/" + file),
                    ShadowMediaPlayer.MediaInfo(ms, 0))
            }
    }

    @After
    fun close() = opened.forEach { c -> runCatching { c.pause() }; runCatching { c.stop() }; c.destroy() }

    private fun open(section: ListenTextListBean.Unit.Section? = null) {
        val c = startedBy<ListenTextDetailActivity> { ListenTextDetailActivity.start(it, section, 3, 5, 111113) }
        opened += c
        a = c.get()
        // Each open waits until playback has started, so the tests begin from a playing lesson.
        assertTrue(idleUntil { helper.isPlaying() })
    }

    private fun <T : View> v(id: Int): T = a.findViewById(id)

    private fun shows(vararg texts: String) {
        // Each text only needs to appear inside some visible text. On failure, the message lists
        // everything that was visible.
        val ok = idleUntil { visibleTexts(a).let { t -> texts.all { s -> t.any { it.contains(s) } } } }
        assertTrue(visibleTexts(a).toString(), ok)
    }

    /** The control bar's icon (the lyric rows reuse the id lrc_play_iv). */
    private fun shownIcon(id: Int, res: Int) =
        ((v<View>(R.id.lrc_speed_iv).parent as View).findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap.sameAs((a.resources.getDrawable(res, null) as BitmapDrawable).bitmap)

    private fun lrcAdapter() = v<RecyclerView>(R.id.lrcRv).adapter as NewPlayLrcAdapter

    /** Picks row [position] of the bottom dialog's list; the looper is not run after the tap, so what the pick set still shows. */
    private fun pickDialogRow(position: Int) {
        // Runs the looper once so that the dialog fragment is attached before it is searched.
        idleUntil { true }
        val rv = a.supportFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.timerRv)
        // The list is measured and laid out by hand at 1000 px wide and up to 3000 px tall, so
        // view holders exist for the rows to be clicked.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1000, rv.measuredHeight)
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun playsLessonsWithControls() {
        open()
        shows("Let's talk", "00:12")
        val seek = v<SeekBar>(R.id.seekbar)
        // Progress 50 followed by the end of the touch seeks to about 6 s of the 12 s lesson.
        seek.progress = 50
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        assertTrue(idleUntil { helper.getCurrentPosition() in 6000..6500 })
        // The previous control restarts the current lesson from near 0 rather than changing
        // lesson.
        v<View>(R.id.previous).performClick()
        assertTrue(idleUntil { helper.getCurrentPosition() < 500 })
        v<View>(R.id.play_next_iv).performClick()
        shows("Let's learn", "00:10")
        // The second lesson plays with a duration of 10 000 ms.
        assertTrue(idleUntil { helper.isPlaying() && helper.getDuration() == 10_000L })
        v<View>(R.id.play_next_iv).performClick()
        // Next on the last lesson and previous on the first lesson only show a toast.
        assertEquals("已经到最后一篇啦~", ShadowToast.getTextOfLatestToast())
        v<View>(R.id.play_pre_iv).performClick()
        shows("Let's talk")
        v<View>(R.id.play_pre_iv).performClick()
        assertEquals("已经是第一篇啦~", ShadowToast.getTextOfLatestToast())
        v<View>(R.id.play).performClick()
        assertTrue(idleUntil { !helper.isPlaying() })
        v<View>(R.id.play).performClick()
        assertTrue(helper.isPlaying())
    }

    @Test
    fun oldFormatShowsTimedLyricsCoverAndSavesProgress() {
        // Opening with a section uses the older layout, which has timed lyric lines and a coloured
        // cover.
        open(ListenTextListBean.Unit.Section(0, 501, "Hello!", 9, 1, false, null, false))
        shows("Hello!", "Hello! I'm Mike.", "Hi! I'm Sarah.", "Goodbye!")
        assertTrue((v<ImageView>(R.id.cover).drawable as ColorDrawable).color != Color.TRANSPARENT)
        helper.seekTo(5000L)
        assertTrue(idleUntil { helper.getCurrentPosition() >= 5000 })
        v<View>(R.id.previous).performClick()
        assertTrue(idleUntil { helper.getCurrentPosition() < 500 })
        assertEquals(501, PlayerConfig.getInstance().getLastListenTextSectionId())
        // The server's detail for section 501 comes to hold skip 5, the 5 000 ms position reached
        // before the restart.
        assertTrue(idleUntil { URL(StubServer.baseUrl() + "api/listen_text/detail?section_id=501").readText().contains("\"skip\":5") })
    }

    @Test
    fun lyricsFollowProgressSeekOnTapAndTranslate() {
        open()
        // In the new layout each lyric row shows the sentence with its reply joined on.
        shows("Hello! I'm Mike.Hi! I'm Sarah.", "Goodbye!Bye, Miss White.")
        assertTrue(v<View>(R.id.new_cl).isShown && !v<View>(R.id.old_cl).isShown)
        val adapter = lrcAdapter()
        // Tapping the sentence at index 2 seeks to about 6 s. The adapter then marks "Goodbye!" as
        // current at index 1.
        adapter.sentenceClickListener!!.invoke(adapter.sentences[2])
        assertTrue(idleUntil { helper.getCurrentPosition() in 6000..6500 })
        assertTrue(idleUntil { lrcAdapter().currentSentence?.sentenceText == "Goodbye!" && lrcAdapter().currentIndex == 1 })
        assertTrue(v<View>(R.id.lrc_yi_iv).isShown)
        // The translate control adds the Chinese lines to the rows.
        v<View>(R.id.lrc_yi_iv).performClick()
        shows("你好！我是迈克。", "再见！")
    }

    @Test
    fun playModeIsStoredWithItsIconAndOneLoopReplays() {
        open()
        // Each tap moves the play mode on by one step. The mode goes to 3 and then to 2, and
        // AppStore and the icon change with it.
        assertTrue(shownIcon(R.id.lrc_play_iv, R.mipmap.lrc_list_play_iv))
        (v<View>(R.id.lrc_speed_iv).parent as View).findViewById<View>(R.id.lrc_play_iv).performClick()
        assertEquals("本节课文单次播放", ShadowToast.getTextOfLatestToast())
        assertEquals(3, AppStore.getPlayMode())
        assertTrue(shownIcon(R.id.lrc_play_iv, R.mipmap.lrc_one_play_iv))
        (v<View>(R.id.lrc_speed_iv).parent as View).findViewById<View>(R.id.lrc_play_iv).performClick()
        assertEquals("本节课文重复播放", ShadowToast.getTextOfLatestToast())
        assertEquals(2, AppStore.getPlayMode())
        assertTrue(shownIcon(R.id.lrc_play_iv, R.mipmap.lrc_one_loop_play_iv))
        // In mode 2, reaching the end at 11.5 s of 12 s plays the same lesson again from the start
        // instead of moving to the next one.
        helper.seekTo(11_500L)
        assertTrue(idleUntil { helper.getCurrentPosition() in 1..3000 && helper.isPlaying() })
        shows("Let's talk")
        assertEquals(12_000L, helper.getDuration())
    }

    @Test
    fun speedAndSleepTimer() {
        open()
        v<View>(R.id.lrc_speed_iv).performClick()
        // Row 3 of the speed dialog sets 1.5× and swaps the speed icon. The timer control is shown
        // after that.
        pickDialogRow(3)
        assertEquals(1.5f, helper.getSpeed())
        assertTrue(shownIcon(R.id.lrc_speed_iv, R.mipmap.lrc_speed_150_ic))
        assertTrue(v<View>(R.id.lrc_time_fl).isShown)
        v<View>(R.id.lrc_time_fl).performClick()
        // Row 1 of the timer dialog sets 300 000 ms. The label then counts down from 05:00 into
        // the 04:5x range.
        pickDialogRow(1)
        assertTrue(visibleTexts(a).toString(), visibleTexts(a).contains("05:00"))
        assertEquals(300_000L, helper.getRemainingTime())
        shows("04:5")
        assertTrue(helper.getRemainingTime() < 300_000L)
    }

    @Test
    fun lastLessonEndsOnTheResultScreen() {
        val counter = LessonCompleteCounter().also { EventBus.getDefault().register(it) }
        try {
            open()
            // Seeking near the end of lesson 1 moves playback to lesson 2. Seeking near the end of
            // lesson 2 finishes the screen and posts one LessonCompleteEvent.
            helper.seekTo(11_800L)
            assertTrue(idleUntil { helper.getCurrentPosition() >= 11_800 })
            shows("Let's learn")
            assertTrue(idleUntil { helper.getDuration() == 10_000L })
            helper.seekTo(9_800L)
            assertTrue(idleUntil { a.isFinishing })
            assertEquals(1, counter.count)
        } finally {
            // Unregistered in finally, so a failed assertion cannot leave the counter subscribed
            // for later tests.
            EventBus.getDefault().unregister(counter)
        }
        // The result screen is built from the intent the finished player started.
        val intent = shadowOf(a).nextStartedActivity
        val c = Robolectric.buildActivity(ListenerTextResultActivity::class.java, intent).setup()
        opened += c
        val result = c.get()
        val texts = visibleTexts(result)
        assertTrue(texts.toString(), texts.contains("听完2篇完整的课文，你真棒！") && texts.any { it.startsWith("（共用时 00:0") })
        assertEquals(3, result.findViewById<android.view.ViewGroup>(R.id.starResultLl).childCount)
        // The again button starts the player once more for content 111113 and finishes the result
        // screen.
        result.findViewById<View>(R.id.again).performClick()
        val again = shadowOf(result).nextStartedActivity
        assertEquals(ListenTextDetailActivity::class.java.name, again.component!!.className)
        assertEquals(111113, again.getIntExtra("contentId", -1))
        assertTrue(result.isFinishing)
    }
}
