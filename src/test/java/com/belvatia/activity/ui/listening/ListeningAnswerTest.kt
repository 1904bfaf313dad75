package com.belvatia.activity.ui.listening

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import org.robolectric.RuntimeEnvironment
import com.belvatia.activity.AppTest
import com.belvatia.activity.R
import com.belvatia.activity.ui.listening.answer.ListeningAnswerActivity
import com.belvatia.activity.ui.result.listen.HomeListenResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ListeningAnswerTest : AppTest() {

    private fun open(contentId: Int): ListeningAnswerActivity {
        val app = RuntimeEnvironment.getApplication()
        ListeningAnswerActivity.start4(app, contentId)
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(ListeningAnswerActivity::class.java, intent).setup().get()
    }

    private fun options(activity: Activity) = activity.findViewById<LinearLayout>(R.id.listeningOptionsLl)

    private fun choose(activity: Activity, option: String) {
        assertTrue(idleUntil { options(activity)?.let { o -> (0 until o.childCount).any { visibleTexts(o.getChildAt(it)) == listOf(option) } } == true })
        val o = options(activity)
        (0 until o.childCount).map { o.getChildAt(it) }.first { visibleTexts(it) == listOf(option) }.performClick()
    }

    // Class content 111104 is the type-4 content of class 1111; the server has three questions for it.
    @Test
    fun answersAllToTheResultAndComesBackForAgainAndNext() {
        val activity = open(111104)
        choose(activity, "a dog")
        assertEquals("2/3", activity.findViewById<android.widget.TextView>(R.id.indexTv).text.toString())
        choose(activity, "blue")
        choose(activity, "seven")

        val result = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, result.requestCode)
        assertEquals(HomeListenResultActivity::class.java.name, result.intent.component?.className)
        assertEquals(listOf(2, 3, 66), listOf("right", "total", "score").map { result.intent.getIntExtra(it, -1) })

        val resultScreen = Robolectric.buildActivity(HomeListenResultActivity::class.java, result.intent).setup().get()
        assertTrue(visibleTexts(resultScreen).containsAll(listOf("答对 2/3 题", "得分：66")))
        resultScreen.findViewById<View>(R.id.listenResultAgainTv).performClick()
        val back = shadowOf(resultScreen)
        assertEquals(Activity.RESULT_OK, back.resultCode)
        assertTrue(back.resultIntent.getBooleanExtra("again", false))

        shadowOf(activity).receiveResult(result.intent, back.resultCode, back.resultIntent)
        assertEquals("1/3", activity.findViewById<android.widget.TextView>(R.id.indexTv).text.toString())
        choose(activity, "a dog")
        choose(activity, "blue")
        choose(activity, "eight")
        val second = shadowOf(activity).nextStartedActivityForResult
        assertEquals(100, second.intent.getIntExtra("score", -1))

        shadowOf(activity).receiveResult(second.intent, Activity.RESULT_OK, Intent().putExtra("next", true))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showsEmptyAndErrorStates() {
        // A class content that is not a listening one: the server answers with an error.
        val failed = open(111106)
        assertTrue(idleUntil { visibleTexts(failed).contains("加载失败，请重试") })
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.loading_retry).visibility)

        // Class 6222 has no listening questions.
        val empty = open(622204)
        assertTrue(idleUntil { visibleTexts(empty).contains("暂无内容") })
        assertEquals(null, shadowOf(empty).nextStartedActivityForResult)
    }
}
