/*
 * Drives one exam end to end under Robolectric: it opens the class screen as user 10001, follows
 * its row into the exam start screen, and starts the exam. answer() clicks the options on the one
 * visible page and moves on, and card() fetches the answer card dialog that appears after the last
 * page. The test answers four pages, checks which card items are marked, jumps back to one of
 * them, submits, and checks the scores on the result screen built from the launched intent. The
 * activity field is set before either helper runs.
 */
package com.belvatia.activity.ui.subject.exam

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvatia.activity.AppLike
import com.belvatia.activity.AppTest
import com.belvatia.activity.UserInfo
import com.belvatia.activity.R
import com.belvatia.activity.ui.questions.reading.ReadingComprehensionFragment
import com.belvatia.activity.ui.result.subjectexam.SubjectExamResultActivity
import com.belvatia.activity.ui.subject.clazz.SubjectClassActivity
import com.belvatia.activity.widget.dialog.ExamAnswerCardDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h3000dp")
class SubjectExamTest : AppTest() {

    private lateinit var activity: SubjectExamStartActivity

    private fun answer(vararg options: String) {
        // single() fails the test unless exactly one reading page is not hidden.
        val page = activity.supportFragmentManager.fragments.filterIsInstance<ReadingComprehensionFragment>().single { !it.isHidden }.requireView()
        // shownText gives null when no view shows the text, so the !! fails the test on a missing
        // option; with no options the page is left unanswered.
        options.forEach { shownText(page, it)!!.performClick() }
        // A page of the exam may move on before all its items are answered.
        page.findViewById<View>(R.id.readingNextTv).apply { assertTrue(isEnabled) }.performClick()
        idleUntil { true }
    }

    /** The answer card the exam has just shown, and its laid out list. */
    private fun card(): Pair<View, RecyclerView> {
        assertTrue(idleUntil { activity.supportFragmentManager.fragments.any { it is ExamAnswerCardDialog } })
        // The card is shown once per pass through the last page, so last() takes the newest
        // dialog.
        val card = activity.supportFragmentManager.fragments.filterIsInstance<ExamAnswerCardDialog>().last().requireView()
        // RecyclerView adds no children until it is measured and laid out, so without this
        // childCount stays 0.
        return card to card.findViewById<RecyclerView>(R.id.exam_answer_dialog_rv).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
    }

    @Test
    fun examIsAnsweredThroughTheCardAndReported() {
        // 111107: the type-7 content of class 1111, opened from its row with the data's time_length (600 s).
        AppLike.instance.updateUser(UserInfo(id = 10001))
        val clazz = Robolectric.buildActivity(SubjectClassActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), SubjectClassActivity::class.java).putExtra("classId", 1111).putExtra("subject", 3)).setup().get()
        assertTrue(idleUntil { shownText(clazz.window.decorView, "单元小测") != null })
        row(clazz.window.decorView, "单元小测").performClick()
        // nextStartedActivity takes the intent the row click launched, so it is not seen again.
        activity = Robolectric.buildActivity(SubjectExamStartActivity::class.java, shadowOf(clazz).nextStartedActivity).setup().get()
        assertTrue(visibleTexts(activity).containsAll(listOf("单元小测", "考试时间：10分钟", "题目数量：4道")))

        activity.findViewById<View>(R.id.examStartTv).performClick()
        assertTrue(idleUntil { visibleTexts(activity).containsAll(listOf("1/4", "— Hello, I'm Mike. — ___", "10:00")) })
        answer("Hello, I'm Sarah.")
        answer("bag")
        // Skips the third page, leaving its only item unanswered.
        answer()
        answer("red")

        // After the last page the card lists the five items (the passage has two); 7003 and 70042 are unanswered.
        val (card, list) = card()
        assertEquals("答题卡（共5道）", card.findViewById<TextView>(R.id.exam_answer_title_tv).text)
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.exam_answer_complete_btn).visibility)
        // Index 2 is the third page's item and index 4 is the passage's second item, the two that
        // were not answered.
        assertEquals(listOf(false, false, true, false, true),
            (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.exam_answer_item_tip).isShown })
        // Tapping the third row returns to the page holding that item, shown as 3/4.
        list.getChildAt(2).performClick()
        assertTrue(idleUntil { visibleTexts(activity).contains("3/4") })
        answer("ruler")
        // Passes the last page again without answering the passage's second item, so it stays
        // unanswered.
        answer()

        card().first.findViewById<View>(R.id.exam_answer_complete_btn).performClick()
        // peek does not consume the intent, so the next line can still take it.
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val report = shadowOf(activity).nextStartedActivity
        assertEquals(SubjectExamResultActivity::class.java.name, report.component?.className)
        assertTrue(activity.isFinishing)

        val result = Robolectric.buildActivity(SubjectExamResultActivity::class.java, report).setup().get()
        // With 3 of 5 correct, the score is 3/5 × 100 = 60.
        assertTrue(idleUntil { visibleTexts(result).containsAll(listOf("得分：60", "答对 3/5 题")) })
        assertTrue(visibleTexts(result).any { it.startsWith("用时 00:") })
        val stars = result.findViewById<LinearLayout>(R.id.starResultLl)
        assertEquals(2, (0 until stars.childCount).count {
            shadowOf((stars.getChildAt(it) as ImageView).drawable).createdFromResId == R.mipmap.ic_result_star_on
        })
    }
}
