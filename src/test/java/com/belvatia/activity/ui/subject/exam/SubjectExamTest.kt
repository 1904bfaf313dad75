package com.belvatia.activity.ui.subject.exam

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.belvatia.activity.AppTest
import com.belvatia.activity.R
import com.belvatia.activity.ui.questions.reading.ReadingComprehensionFragment
import com.belvatia.activity.ui.result.subjectexam.SubjectExamResultActivity
import com.belvatia.activity.widget.dialog.ExamAnswerCardDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SubjectExamTest : AppTest() {

    private lateinit var activity: SubjectExamStartActivity

    private fun page(): View = activity.supportFragmentManager.fragments
        .filterIsInstance<ReadingComprehensionFragment>().single { !it.isHidden }.requireView()

    private fun find(root: View, text: String): View? = when {
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        root is android.widget.TextView && root.text.toString() == text -> root
        else -> null
    }

    private fun answer(vararg options: String) {
        options.forEach { find(page(), it)!!.performClick() }
        page().findViewById<View>(R.id.readingNextTv).performClick()
        idleUntil { true }
    }

    /** The answer card the exam has just shown. */
    private fun card(): Pair<ExamAnswerCardDialog, RecyclerView> {
        assertTrue(idleUntil { activity.supportFragmentManager.fragments.any { it is ExamAnswerCardDialog } })
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<ExamAnswerCardDialog>().last()
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.exam_answer_dialog_rv)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        return dialog to list
    }

    @Test
    fun examIsAnsweredThroughTheCardAndReported() {
        val app = RuntimeEnvironment.getApplication()
        // 111107: the type-7 content of class 1111.
        SubjectExamStartActivity.start(app, 111107, 10, 4, "单元小测", 3)
        activity = Robolectric.buildActivity(SubjectExamStartActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(visibleTexts(activity).containsAll(listOf("单元小测", "考试时间：10分钟", "题目数量：4道")))

        activity.findViewById<View>(R.id.examStartTv).performClick()
        assertTrue(idleUntil { visibleTexts(activity).contains("1/4") })
        assertTrue(visibleTexts(page()).contains("— Hello, I'm Mike. — ___"))
        answer("Hello, I'm Sarah.")
        answer("bag")
        answer()
        answer("red")

        // After the last page the card lists the five items (the passage has two); 7003 and 70042 are unanswered.
        val (dialog, list) = card()
        assertEquals("答题卡（共5道）", (dialog.requireView().findViewById<View>(R.id.exam_answer_title_tv) as android.widget.TextView).text)
        assertEquals(View.VISIBLE, dialog.requireView().findViewById<View>(R.id.exam_answer_complete_btn).visibility)
        val tips = (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.exam_answer_item_tip).visibility == View.VISIBLE }
        assertEquals(listOf(false, false, true, false, true), tips)
        list.getChildAt(2).performClick()
        assertTrue(idleUntil { visibleTexts(activity).contains("3/4") })
        answer("ruler")
        answer()

        card().first.requireView().findViewById<View>(R.id.exam_answer_complete_btn).performClick()
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val report = shadowOf(activity).nextStartedActivity
        assertEquals(SubjectExamResultActivity::class.java.name, report.component?.className)
        assertTrue(activity.isFinishing)

        val result = Robolectric.buildActivity(SubjectExamResultActivity::class.java, report).setup().get()
        assertTrue(idleUntil { visibleTexts(result).containsAll(listOf("得分：60", "答对 3/5 题")) })
        assertTrue(visibleTexts(result).any { it.startsWith("用时 00:") })
        val stars = result.findViewById<ViewGroup>(R.id.starResultLl)
        assertEquals(2, (0 until stars.childCount).count {
            shadowOf((stars.getChildAt(it) as ImageView).drawable).createdFromResId == R.mipmap.ic_result_star_on
        })
    }
}
