/*
 * Checks how study time is counted and uploaded. SyncTimeHelper turns resume and pause spans,
 * measured on Robolectric's shadow clock, into rows in learnTaskTimeDao. LearnTimeRepository
 * uploads those rows and reports the server's totals as a sticky LearnTimeEvent. Every test first
 * uploads anything pending to get a baseline. It then adds time through a real
 * ListenTextDetailActivity or through SyncTimeHelper directly, and compares the new totals with
 * that baseline. Rows must stay in the table until an upload succeeds.
 */
package com.belvatia.activity.http.repository

import android.content.Intent
import com.belvatia.activity.AppLike
import com.belvatia.activity.AppTest
import com.belvatia.activity.UserInfo
import com.belvatia.activity.data.db.DaoManager
import com.belvatia.activity.data.model.tools.ListenTextListBean
import com.belvatia.activity.data.store.AppStore
import com.belvatia.activity.event.message.LearnTimeEvent
import com.belvatia.activity.ui.index.listener.play.ListenTextDetailActivity
import com.belvatia.activity.utils.SyncTimeHelper
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Study time: SyncTimeHelper's rows, their upload by LearnTimeRepository, and a real screen's pause. */
class StudyTimeTest : AppTest() {

    /**
     * Both properties are getters, so every read sees the current session and the latest sticky
     * event.
     */
    private val dao get() = DaoManager.instance.getDaoSession()!!.learnTaskTimeDao
    private val event get() = EventBus.getDefault().getStickyEvent(LearnTimeEvent::class.java)

    @Before
    fun signIn() {
        // Each test starts with no pending rows and signed in as user 10001.
        dao.deleteAll()
        AppLike.getInstance().updateUser(UserInfo(id = 10001))
    }

    /** Uploads what is pending and gives the server's answer, then clears the event. */
    private fun upload(): LearnTimeEvent {
        var uploaded = false
        LearnTimeRepository.instance.uploadPendingLearnTimes { uploaded = true }
        // Waits for both the completion callback and the event, because the event carries the
        // totals.
        assertTrue(idleUntil { uploaded && event != null })
        // Clears the sticky event so the next wait cannot return this answer again.
        return event.also { EventBus.getDefault().removeAllStickyEvents() }
    }

    private fun advance(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    @Test
    fun screenPauseUploadsItsStudyTime() {
        val before = upload()
        val section = ListenTextListBean.Unit.Section(0, 501, "Hello!", 9, 1, false, 0, false)
        val intent = Intent(RuntimeEnvironment.getApplication(), ListenTextDetailActivity::class.java).putExtra("data", section)
        val screen = Robolectric.buildActivity(ListenTextDetailActivity::class.java, intent).setup()
        // Moving the clock by 601 000 ms adds 601 seconds of study time to both today and total.
        advance(601_000)
        screen.pause()
        // After the pause, the rows are uploaded and deleted, and the event arrives.
        assertTrue(idleUntil { event != null && dao.count() == 0L })
        assertEquals(LearnTimeEvent(true, before.today + 601, before.total + 601), event)
        assertEquals(event.today to event.total, AppStore.getTodayLearnTime() to AppStore.getTotalLearnTime())
        EventBus.getDefault().removeAllStickyEvents()
        // Under user 10002 the upload reports a total of 0, so user 10001's seconds are not
        // counted for this user.
        AppLike.getInstance().updateUser(UserInfo(id = 10002))
        assertEquals(0, upload().total)
    }

    @Test
    fun rowsStayUntilAnUploadSucceeds() {
        val before = upload()
        val timing = SyncTimeHelper.instance
        // While the server refuses every request, rows are written but not deleted, and no event
        // is posted.
        withServerAnswering("refused") {
            timing.resumeTiming(5); advance(500); timing.pauseTiming(5)
            // A pause with no resume before it adds no time.
            timing.pauseTiming(5)
            // The spans of 500, 3 000 and 2 400 ms are stored as rows of 3 and 2 seconds, 5
            // seconds in all.
            timing.resumeTiming(5); advance(3_000); timing.syncTime(5)
            advance(2_400); timing.onPause(5)
            // Gives the failing background upload time to finish before the rows are checked.
            Thread.sleep(1_000)
            idleUntil { true }
            assertEquals(listOf(3, 2), dao.loadAll().map { it.seconds })
            assertEquals(null, event)
        }
        // Once the server answers normally, one upload adds those 5 seconds and empties the table.
        assertEquals(before.total + 5, upload().total)
        assertEquals(0L, dao.count())
    }
}
