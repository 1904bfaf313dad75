/*
 * Tests the class video screen against StubServer. The cases are: resuming from a saved record,
 * saving position and watch time on leaving, the 30-second trial of a VIP course for a non-member,
 * a question at a time tick, and the fallback after playback errors. Before each test, wifi()
 * makes a connected Wi-Fi network active. Each test then calls open(), which starts the screen the
 * way a video card does and asserts that playback is running, so every check begins from a playing
 * video. The player is looked up by id on each access, so it is null whenever the view is not in
 * the window.
 */
package com.belvatia.activity.ui.video

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import com.belvatia.activity.AppTest
import com.belvatia.activity.data.db.VideoRecordDao
import com.belvatia.activity.ui.subject.video.SubjectVideoActivity
import com.belvatia.activity.widget.video.VideoPlayerView
import com.belvatia.xxb.english.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import server.StubServer
import java.io.IOException

/** The class video screen from its start, against the server stand-in. */
class SubjectVideoTest : AppTest() {

    /**
     * Set only by open(). Touching activity or player before open() throws, because the lateinit
     * is not yet initialised.
     */
    private lateinit var controller: ActivityController<SubjectVideoActivity>
    private val activity get() = controller.get()
    private val player: VideoPlayerView? get() = activity.window.decorView.findViewById(R.id.videoPlayer)

    @Before
    fun wifi() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    /** As a class's video card does: SubjectVideoActivity.start, then the started Intent. */
    private fun open(videoId: Int, contentId: Int) {
        controller = startedBy<SubjectVideoActivity> { SubjectVideoActivity.start(it, videoId, contentId, contentId, true) }
        // A test fails here if the video never starts playing.
        assertTrue(idleUntil { player?.isPlaying == true })
    }

    private fun shown(id: Int) = activity.findViewById<View>(id).isShown

    @Test
    fun openResumesFromSavedRecord() {
        // A saved position of 125 s is 2 min 5 s. That explains both the 02:05 in the expected
        // notice and the position of at least 125000 ms.
        VideoRecordDao.saveRecord(9001, 125, 20)
        open(9001, 111108)
        // The hd file must be chosen first, with an auth_key query that begins 0-0-0-.
        assertTrue(player!!.url!!.startsWith(StubServer.baseUrl() + "files/video/9001_hd.mp4?auth_key=0-0-0-"))
        assertTrue(player!!.positionMs >= 125_000)
        val texts = visibleTexts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("课文讲解", "已为您定位至 02:05")))
        assertFalse(shown(R.id.videoVipTip))
    }

    @Test
    fun leavingSavesPositionAndWatchTime() {
        open(9001, 111108)
        // Plays until at least 3 s have passed, so there is watch time to save. The wait's result
        // is not asserted here.
        idleUntil { player!!.positionMs >= 3000 }
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(listOf("离开", "继续学习"), visibleTexts(dialog.window!!.decorView).takeLast(2))
        // Clicking tv_left in the leave dialog must finish the activity.
        dialog.findViewById<View>(R.id.tv_left).performClick()
        assertTrue(activity.isFinishing)
        // The record is read only after the pause step of the lifecycle, and the test idles until
        // at least 3 saved seconds show up.
        controller.pause()
        assertTrue(idleUntil { (VideoRecordDao.getRecord(9001)?.seconds ?: 0) >= 3 })
        assertTrue(VideoRecordDao.getRecord(9001)!!.actualSeconds >= 3)
    }

    @Test
    fun vipCourseForNonVipIsTrialWithoutSavedPosition() {
        // A saved record of 100 s exists, yet in trial mode playback must start below 10 s. After
        // pausing, the record must still say 100, so trial playback neither uses nor overwrites
        // it.
        VideoRecordDao.saveRecord(9002, 100, 0)
        open(9002, 111109)
        assertTrue(player!!.positionMs < 10_000)
        assertTrue(visibleTexts(activity).contains("视频为VIP会员专享，非会员用户可免费试看30秒"))
        // 29500 ms is half a second before the 30 s trial limit. Playback must stop by itself
        // somewhere between 30000 and 31000 ms.
        player!!.seekTo(29_500)
        assertTrue(idleUntil { !player!!.playWhenReady })
        assertTrue(player!!.positionMs in 30_000..31_000)
        controller.pause()
        assertEquals(100, VideoRecordDao.getRecord(9002)!!.seconds)
    }

    @Test
    fun reachingAQuestionTickShowsAndAnswersIt() {
        open(9001, 111108)
        // 29000 ms reaches a question tick. The question layout must show and playback must pause.
        player!!.seekTo(29_000)
        assertTrue(idleUntil { shown(R.id.videoQuestionLayout) })
        assertFalse(player!!.playWhenReady)
        val texts = visibleTexts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("How do you say hello?", "Hello!", "Goodbye!")))
        val options = activity.findViewById<android.view.ViewGroup>(R.id.videoQuestionOptions)
        // The first option is answered as correct. The layout then hides and playback resumes at
        // 45000 ms or later.
        options.getChildAt(0).performClick()
        assertEquals("回答正确", ShadowToast.getTextOfLatestToast())
        assertFalse(shown(R.id.videoQuestionLayout))
        assertTrue(player!!.positionMs >= 45_000 && player!!.playWhenReady)
    }

    @Test
    fun playbackErrorsRetryTwiceThenShowTheErrorView() {
        open(9001, 111108)
        // The errors are raised through the player's listener. The first, at 5000 ms, must replay
        // the same hd file from that point. The second must switch to the sd file. The third must
        // give up and show the error layout.
        player!!.listener!!.onError(5000, IOException("broken"))
        assertTrue(idleUntil { player!!.isPlaying })
        assertTrue(player!!.url!!.contains("9001_hd.mp4") && player!!.positionMs >= 5000)
        player!!.listener!!.onError(6000, IOException("broken"))
        assertTrue(idleUntil { player!!.isPlaying })
        assertTrue(player!!.url!!.contains("9001_sd.mp4"))
        player!!.listener!!.onError(7000, IOException("broken"))
        assertTrue(shown(R.id.videoErrorLayout))
        assertTrue(visibleTexts(activity).contains("视频播放出错了"))
    }
}
