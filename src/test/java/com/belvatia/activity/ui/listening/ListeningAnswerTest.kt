/*
 * Drives the listening answer screen for a three-question content through its timer, its quit
 * dialog, a full round of answers, the result screen and the empty and error states. The timer has
 * to stop while the activity is paused and carry on after resume. Back asks for confirmation
 * before the session is given up. The answer screen reaches the result screen only through the
 * intent it starts for a result, and the result screen's reply is handed back through
 * receiveResult. That reply decides whether the answer screen starts the questions again or
 * finishes.
 */
package com.belvatia.activity.ui.listening

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.belvatia.activity.AppTest
import com.belvatia.activity.R
import com.belvatia.activity.ui.listening.answer.ListeningAnswerActivity
import com.belvatia.activity.ui.result.listen.HomeListenResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class ListeningAnswerTest : AppTest() {

    /**
     * The screen is opened through ListeningAnswerActivity.start, so it gets exactly the extras
     * that method writes rather than a hand-built intent.
     */
    private fun launch(contentId: Int) = startedBy<ListeningAnswerActivity> { ListeningAnswerActivity.start(it, contentId) }

    private fun Activity.choose(option: String) {
        // The options load after the screen starts, so this waits until an option with the text is
        // shown before tapping it; the asserted wait fails the test if the text never appears.
        assertTrue(idleUntil { shownText(findViewById(R.id.listeningOptionsLl), option) != null })
        shownText(findViewById(R.id.listeningOptionsLl), option)!!.performClick()
    }

    // 111104: the type-4 content of class 1111, with three questions.
    @Test
    fun answersAllToTheResultAndComesBackForAgainAndNext() {
        val controller = launch(111104)
        val activity = controller.get()
        val timer = activity.findViewById<TextView>(R.id.timer)
        assertTrue(idleUntil { timer.text.toString() == "00:02" })
        // While the activity is paused, three seconds of main-looper time must leave the timer at
        // 00:02; after resume it goes on to 00:03.
        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("00:02", timer.text.toString())
        controller.resume()
        assertTrue(idleUntil { timer.text.toString() == "00:03" })
        // Back does not leave the screen but shows a confirmation dialog; dismissing it keeps the
        // session and its progress.
        activity.onBackPressed()
        val confirm = ShadowDialog.getLatestDialog()
        assertTrue(confirm.isShowing && visibleTexts(confirm.window!!.decorView).contains("确认放弃本次练习吗？"))
        confirm.dismiss()

        activity.choose("a dog")
        assertEquals("2/3", activity.findViewById<TextView>(R.id.indexTv).text.toString())
        activity.choose("blue")
        activity.choose("seven")
        // The third answer starts the result screen for a result with request code 1. Its extras
        // carry 2 right out of 3 and a score of 66, so two thirds is cut down to 66 rather than
        // rounded up to 67.
        val result = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, result.requestCode)
        assertEquals(HomeListenResultActivity::class.java.name, result.intent.component?.className)
        assertEquals(listOf(2, 3, 66), listOf("right", "total", "score").map { result.intent.getIntExtra(it, -1) })

        val resultScreen = Robolectric.buildActivity(HomeListenResultActivity::class.java, result.intent).setup().get()
        assertTrue(visibleTexts(resultScreen).containsAll(listOf("答对 2/3 题", "得分：66")))
        // The again button sets RESULT_OK with the result screen's own intent, and handing that
        // back resets the answer screen to the first question.
        resultScreen.findViewById<View>(R.id.listenResultAgainTv).performClick()
        val back = shadowOf(resultScreen)
        assertEquals(Activity.RESULT_OK, back.resultCode)
        shadowOf(activity).receiveResult(result.intent, back.resultCode, back.resultIntent)
        assertEquals("1/3", activity.findViewById<TextView>(R.id.indexTv).text.toString())
        listOf("a dog", "blue", "eight").forEach { activity.choose(it) }
        val second = shadowOf(activity).nextStartedActivityForResult
        // With all three answers right the second round scores 100.
        assertEquals(100, second.intent.getIntExtra("score", -1))

        // A reply that carries next=true finishes the answer screen instead of starting another
        // round.
        shadowOf(activity).receiveResult(second.intent, Activity.RESULT_OK, Intent().putExtra("next", true))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showsEmptyAndErrorStates() {
        // 111106 is not a listening content: the server answers with an error.
        val failed = launch(111106).get()
        assertTrue(idleUntil { visibleTexts(failed).contains("加载失败，请重试") })
        assertTrue(failed.findViewById<View>(R.id.loading_retry).isShown)
        // Class 6222 has no listening questions.
        val empty = launch(622204).get()
        assertTrue(idleUntil { visibleTexts(empty).contains("暂无内容") })
    }
}
