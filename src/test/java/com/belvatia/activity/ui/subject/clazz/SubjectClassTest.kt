/*
 * Tests SubjectClassActivity for class 1111 of book 311 on the stub server, in a 400x3000dp
 * window. open builds the activity and waits until the last content row is visible. The controller
 * is kept in a field so that close tears down the activity. The tests cover reaching the class
 * from the course tab, the screen and extras each content row starts, score events updating rows
 * and producing ClassProgressEvent, guest sign-in and VIP gating, the chosen video card surviving
 * a reload, and the offline state with retry.
 */
package com.belvatia.activity.ui.subject.clazz

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvatia.activity.AppLike
import com.belvatia.activity.AppTest
import com.belvatia.activity.R
import com.belvatia.activity.UserInfo
import com.belvatia.activity.event.subject.ClassProgressEvent
import com.belvatia.activity.event.subject.ScoreUpdateEvent
import com.belvatia.activity.ui.arithmetic.answer.ArithmeticAnswerActivity
import com.belvatia.activity.ui.browser.BrowserActivity
import com.belvatia.activity.ui.dictation.select.DictationSelectActivity
import com.belvatia.activity.ui.index.character.select.SelectCharacterActivity
import com.belvatia.activity.ui.index.listener.play.ListenTextDetailActivity
import com.belvatia.activity.ui.listening.answer.ListeningAnswerActivity
import com.belvatia.activity.ui.main.MainActivity
import com.belvatia.activity.ui.main.course.examres.ExamResourceActivity
import com.belvatia.activity.ui.result.subjectexam.SubjectExamResultActivity
import com.belvatia.activity.ui.speaking.answer.SpeakingAnswerActivity
import com.belvatia.activity.ui.subject.exam.SubjectExamStartActivity
import com.belvatia.activity.ui.subject.exercise.SubjectExerciseActivity
import com.belvatia.activity.ui.subject.video.SubjectVideoActivity
import com.belvatia.activity.ui.word.learn.LearnWordActivity
import com.belvatia.activity.web.VipUrlBuilder
import com.belvatia.activity.widget.ArithmeticStars
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StubServer

/** Class 1111 ("Let's talk") of the first English book; its contents are 111101.. in data.json's class_contents order. */
@Config(qualifiers = "w400dp-h3000dp")
class SubjectClassTest : AppTest() {

    /**
     * Set by open and by the offline test, and null when neither ran. The MainActivity built in
     * the first test is not kept, so close does not tear it down.
     */
    private var controller: ActivityController<SubjectClassActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun classIntent() = Intent(RuntimeEnvironment.getApplication(), SubjectClassActivity::class.java)
        .putExtra("subject", 3).putExtra("bookId", 311).putExtra("classId", 1111)
        .putExtra("classTitle", "Let's talk").putExtra("subTitle", "第1课时")

    private fun open(intent: Intent = classIntent()): SubjectClassActivity {
        controller = Robolectric.buildActivity(SubjectClassActivity::class.java, intent).setup()
        val activity = controller!!.get()
        // The last row's text is awaited so the whole list is known to have loaded before the test
        // reads it.
        assertTrue(idleUntil { visibleTexts(activity).contains("口语交际") })
        return activity
    }

    /**
     * Signs in with id 10000 and nickname only. The user has no VIP state here, so VIP rows stay
     * locked.
     */
    private fun login() = AppLike.instance.updateUser(UserInfo(id = 10000, nickname = "test"))

    private fun row(activity: Activity, text: String) = row(activity.window.decorView, text)

    /**
     * Cards are stacked in the holder, and the last child is the one drawn on top.
     */
    private fun topCard(activity: Activity): View =
        activity.findViewById<FrameLayout>(R.id.video_hold_cl).let { it.getChildAt(it.childCount - 1) }

    @Test
    fun courseTabClassRowOpensTheClassWithItsRows() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(idleUntil { visibleTexts(main).contains("Let's talk") })
        row(main, "Let's talk").performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SubjectClassActivity::class.java.name, intent.component?.className)
        assertEquals(1111, intent.getIntExtra("classId", -1))
        assertEquals(311, intent.getIntExtra("bookId", -1))

        val activity = open(intent)
        val texts = visibleTexts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("Let's talk", "第1课时", "2个精品视频，已观看0个",
            "单词听写", "听音写词", "口算练习", "单元小测", "认字", "试卷资源", "同步作文", "口语交际")))
        // Video contents are shown as cards, not as rows, so their title must not be among the row
        // texts.
        assertFalse("videos are not rows", texts.contains("课文讲解"))
        // The VIP badge shows on a VIP-only row and is GONE on a free one.
        assertEquals(View.VISIBLE, row(activity, "书写练习").findViewById<View>(R.id.vip_iv).visibility)
        assertEquals(View.GONE, row(activity, "口算练习").findViewById<View>(R.id.vip_iv).visibility)
    }

    @Test
    fun eachContentTypeOpensItsScreen() {
        login()
        val activity = open()
        val expected = listOf(
            Triple("单词听写", DictationSelectActivity::class.java, mapOf("contentId" to 111101)),
            Triple("口算练习", ArithmeticAnswerActivity::class.java, mapOf("contentId" to 111102, "title" to "Let's talk")),
            Triple("写单词", LearnWordActivity::class.java, mapOf("contentId" to 111103, "title" to "Let's talk")),
            Triple("听力练习", ListeningAnswerActivity::class.java, mapOf("contentId" to 111104)),
            Triple("口语跟读", SpeakingAnswerActivity::class.java, mapOf("contentId" to 111105)),
            Triple("课后练习", SubjectExerciseActivity::class.java, mapOf("contentId" to 111106, "title" to "Let's talk", "subject" to 3)),
            Triple("单元小测", SubjectExamStartActivity::class.java,
                mapOf("contentId" to 111107, "examTime" to 600, "questionCount" to 4, "name" to "单元小测", "subject" to 3)),
            Triple("认字", SelectCharacterActivity::class.java, mapOf("index" to -1, "contentId" to 111111)),
            Triple("课文听读", ListenTextDetailActivity::class.java, mapOf("contentId" to 111113, "subject" to 3, "fromType" to 5)),
            Triple("试卷资源", ExamResourceActivity::class.java, mapOf("contentId" to "111114", "title" to "Let's talk")),
            Triple("同步作文", BrowserActivity::class.java, mapOf()),
            Triple("口语交际", BrowserActivity::class.java, mapOf())
        )
        // Each row must start exactly one activity with the listed extras. Note that the
        // exam-resource contentId is the String "111114", and an Int would not match. Browser rows
        // are checked through the content_id and type in their URL.
        for ((name, screen, extras) in expected) {
            row(activity, name).performClick()
            val intent = shadowOf(activity).nextStartedActivity ?: throw AssertionError("$name opened nothing")
            assertEquals(name, screen.name, intent.component?.className)
            extras.forEach { (key, value) -> assertEquals("$name $key", value, intent.extras?.get(key)) }
            if (screen == BrowserActivity::class.java) {
                val query = if (name == "同步作文") "content_id=111115&type=3" else "content_id=111116&type=4"
                assertTrue(intent.getStringExtra("url"), intent.getStringExtra("url")!!.contains("h5/class/content?$query"))
            }
        }
        // This row's content has no screen in the app, so it shows an update toast and starts
        // nothing.
        row(activity, "课文朗读").performClick()
        assertEquals("请更新到最新版本", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // Opening the two browser rows leads the server to record a score of 100 for both
        // contents. This happens after the clicks, so it is polled.
        assertTrue(idleUntil { serverScore(111115) == 100 && serverScore(111116) == 100 })
    }

    /**
     * Events may arrive on whichever thread posts them. The copy-on-write list and the volatile
     * flag let the test thread read what the subscriber wrote.
     */
    class Progress {
        val events = java.util.concurrent.CopyOnWriteArrayList<ClassProgressEvent>()
        @Volatile var offMain = false

        @Subscribe
        fun on(event: ClassProgressEvent) {
            events.add(event)
            offMain = offMain || Looper.myLooper() != Looper.getMainLooper()
        }
    }

    @Test
    fun scoreUpdateChangesTheRowAndReportsClassProgress() {
        login()
        val activity = open()
        val progress = Progress()
        EventBus.getDefault().register(progress)
        try {
            // A score of 100 on the arithmetic content shows as 3 of 3 stars.
            EventBus.getDefault().post(ScoreUpdateEvent(111102, 100))
            assertTrue(idleUntil { row(activity, "口算练习").findViewById<ArithmeticStars>(R.id.star).let { it.isShown && it.contentDescription == "3/3" } })
            EventBus.getDefault().post(ScoreUpdateEvent(111107, 85))
            assertTrue(idleUntil { visibleTexts(activity).contains("85分") })
            // Other contents are still unscored, so no class progress has been posted yet.
            assertTrue(progress.events.isEmpty())

            // Once the exam has a score, its row opens the result screen with examId equal to the
            // content id, instead of the start screen.
            row(activity, "单元小测").performClick()
            assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
            val report = shadowOf(activity).nextStartedActivity
            assertEquals(SubjectExamResultActivity::class.java.name, report.component?.className)
            assertEquals(111107, report.getIntExtra("examId", -1))

            // These are every content except the two videos, 111108 and 111109. Scoring them
            // completes the contents, which gives progress 1 for book 311, class 1111.
            listOf(111101, 111103, 111104, 111105, 111106, 111110, 111111, 111112, 111113, 111114, 111115, 111116)
                .forEach { EventBus.getDefault().post(ScoreUpdateEvent(it, 60)) }
            assertTrue(idleUntil { progress.events.isNotEmpty() })
            assertEquals(ClassProgressEvent(311, 1111, 1), progress.events.last())
            // The class screen takes score updates on the main thread, where its list and views live.
            assertFalse(progress.offMain)
            // Scores sent with a videoUniqueId count as watched videos. With both at 100, progress
            // reaches 2 and the card shows 2 watched.
            EventBus.getDefault().post(ScoreUpdateEvent(111108, 100, 111108))
            EventBus.getDefault().post(ScoreUpdateEvent(111109, 100, 111109))
            assertTrue(idleUntil { progress.events.last().progress == 2 })
            assertTrue(idleUntil { visibleTexts(activity).contains("2个精品视频，已观看2个") })
            assertFalse(visibleTexts(activity).toString(), visibleTexts(activity).contains("2个精品视频，已观看0个"))
        } finally {
            EventBus.getDefault().unregister(progress)
        }
    }

    @Test
    fun guestSignsInFromARowAndVipContentAsksNonVip() {
        // No login here: the row click below is expected to start the phone sign-in flow, which
        // the AppTest helpers complete.
        val activity = open()
        row(activity, "口算练习").performClick()
        phoneStep("13800000001")!!.run {
            signIn(StubServer.issuedCode("13800000001")!!)
            assertTrue(idleUntil { isFinishing })
        }
        // Pausing and resuming lets the screen pick up the new sign-in, after which the row opens
        // its screen directly.
        controller!!.pause().resume()
        row(activity, "口算练习").performClick()
        assertEquals(ArithmeticAnswerActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)

        // A VIP row for a non-VIP user opens a confirm dialog, and its positive button opens
        // VipUrlBuilder's page in BrowserActivity.
        row(activity, "书写练习").performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("开通学宝VIP\n解锁内容", dialog.findViewById<TextView>(R.id.confirm_message_tv).text.toString())
        dialog.findViewById<View>(R.id.confirm_positive_tv).performClick()
        val vip = shadowOf(activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, vip.component?.className)
        assertEquals(VipUrlBuilder.build(), vip.getStringExtra("url"))

        // The top card opens the first video, 9001.
        activity.findViewById<View>(R.id.sync_class_video_cl).performClick()
        val first = shadowOf(activity).nextStartedActivity
        assertEquals(SubjectVideoActivity::class.java.name, first.component?.className)
        assertEquals(9001, first.getIntExtra("videoId", -1))

        // Back from the player the screen reloads: the card on top must still be the chosen video.
        activity.findViewById<RecyclerView>(R.id.videosRv).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The card's view object is kept so that a reload can be detected when the top child is
        // replaced. Afterwards exactly one card must remain, and it must still be video 9002 with
        // content 111109.
        val chosen = topCard(activity)
        controller!!.pause().resume()
        assertTrue(idleUntil { topCard(activity) !== chosen })
        assertEquals(1, activity.findViewById<FrameLayout>(R.id.video_hold_cl).childCount)
        topCard(activity).findViewById<View>(R.id.sync_class_video_cl).performClick()
        val second = shadowOf(activity).nextStartedActivity
        assertEquals(9002, second.getIntExtra("videoId", -1))
        assertEquals(111109, second.getIntExtra("contentId", -1))
    }

    @Test
    fun offlineShowsNoNetworkAndRetryLoadsTheClass() {
        // The current network info is kept so it can be restored. Setting null makes the app see
        // no connection.
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val connected = manager.activeNetworkInfo
        val network = shadowOf(manager)
        network.setActiveNetworkInfo(null)
        // The activity is built directly rather than through open, because open would wait for
        // rows that never load while offline.
        controller = Robolectric.buildActivity(SubjectClassActivity::class.java, classIntent()).setup()
        val activity = controller!!.get()
        assertEquals("无网络", ShadowToast.getTextOfLatestToast())
        assertTrue(visibleTexts(activity).contains("网络不可用，请检查网络设置"))
        assertFalse(visibleTexts(activity).contains("单词听写"))

        network.setActiveNetworkInfo(connected)
        // Retry is clicked only after the network is restored, and it must load the rows and
        // remove the no-network text.
        activity.findViewById<View>(R.id.loading_retry).performClick()
        assertTrue(idleUntil { visibleTexts(activity).contains("单词听写") })
        assertFalse(visibleTexts(activity).contains("网络不可用，请检查网络设置"))
    }
}
