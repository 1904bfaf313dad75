/*
 * Tests ReadingPresenter on its own, with a Page that acts both as its view and as the host that
 * receives logs, the all-right flag and the submission. A Page's answerState decides how the
 * presenter treats each call, as the per-state results below show. Each test builds a fresh Page
 * and starts the presenter before calling anything else. Logs are copied when they arrive, so an
 * assertion sees what was sent at that moment.
 */
package com.belvatia.activity.ui.questions.reading

import com.belvatia.activity.data.model.course.NewQuestionListBean.Question
import com.belvatia.activity.data.model.course.QLogBean
import com.belvatia.activity.data.model.course.SubQuestionToHomeQuestionData
import com.belvatia.activity.ui.base.BaseView
import com.belvatia.activity.ui.questions.base.QuestionHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ReadingPresenterTest {

    companion object {
        /**
         * A BaseView whose methods all do nothing and return null; Page hands it every BaseView
         * member it does not override.
         */
        val noView = Proxy.newProxyInstance(BaseView::class.java.classLoader, arrayOf(BaseView::class.java)) { _, _, _ -> null } as BaseView
    }

    /** A reading page without the exam's listener, and the host that collects its logs. */
    private class Page(private val state: Int) : ReadingQuestionView, QuestionHost, BaseView by noView {
        /**
         * Question 10 with sub-questions 11 and 12; the submission and the log checks go by these
         * ids.
         */
        val question = Question(qid = 10, title = "Read", subQuestionList = arrayListOf(Question(id = 11, qid = 11), Question(id = 12, qid = 12)))
        var nextEnabled = 0
        var allRight: Boolean? = null
        var logs: List<QLogBean>? = null
        var submitted: Pair<Int, Boolean>? = null
        /**
         * The page is its own host, so calls meant for the host land in the same fields.
         */
        override val parent: QuestionHost get() = this
        override fun question() = question
        override fun answerState() = state
        override fun refreshState() {}
        override fun enableNextStep() { nextEnabled++ }
        override fun setAllRight(allRight: Boolean) { this.allRight = allRight }
        /**
         * Copied with toList, so later changes the presenter makes to its list do not alter what
         * was captured.
         */
        override fun updateLogs(logs: MutableList<QLogBean>?) { this.logs = logs?.toList() }
        override fun submit(qid: Int, isAllRight: Boolean, answer: String, logs: MutableList<QLogBean>?) {
            submitted = qid to isAllRight
            this.logs = logs?.toList()
        }
    }

    private fun presenter(page: Page) = ReadingPresenter(RuntimeEnvironment.getApplication(), page).apply { start() }

    private fun QLogBean.brief() = listOf(qid, score, status, userAnswer)

    @Test
    fun nextStepByAnswerState() {
        // States 0 to 3 each get a fresh page, and nextEnabled counts the enableNextStep calls
        // made by checkState.
        val enabled = (0..3).map { state -> Page(state).also { presenter(it).checkState() }.nextEnabled }
        // While answering, only a page of a subject exam (with its listener) may move on.
        assertEquals(listOf(0, 1, 1, 0), enabled)
    }

    @Test
    fun answersAreLoggedAndUpdatedInPlace() {
        val page = Page(0)
        val presenter = presenter(page)
        presenter.saveAnswer(SubQuestionToHomeQuestionData(qid = 11, id = 11, option = "A"))
        // With the only answer wrong, completion reports false.
        presenter.reportCompletion()
        assertEquals(false, page.allRight)
        // Saving qid 11 again replaces its log instead of adding one: B, right, gives score 100
        // and status 1. Question 12's type-2 answers are logged as JSON array text with < and =
        // kept as they are, at score 0 and status 0, since no right flag is set.
        presenter.saveAnswer(SubQuestionToHomeQuestionData(qid = 11, id = 11, option = "B", isAnswerRight = true))
        presenter.saveAnswer(SubQuestionToHomeQuestionData(qid = 12, id = 12, questionType = 2, answers = listOf("<a>", "b=c")))
        assertEquals(listOf(listOf(11, 100, 1, "B"), listOf(12, 0, 0, "[\"<a>\",\"b=c\"]")), page.logs!!.map { it.brief() })
        presenter.saveAnswer(SubQuestionToHomeQuestionData(qid = 12, id = 12, option = "C", isAnswerRight = true))
        presenter.reportCompletion()
        // With both answers right, completion reports true.
        assertEquals(true, page.allRight)

        val reviewing = Page(1)
        // While reviewing in state 1, completion leaves allRight untouched.
        presenter(reviewing).apply { saveAnswer(SubQuestionToHomeQuestionData(qid = 11, isAnswerRight = true)) }.reportCompletion()
        assertEquals(null, reviewing.allRight)
    }

    @Test
    fun submitFillsTheUnansweredWhileAnswering() {
        val page = Page(0)
        // With only 12 answered, submitting while answering reports question 10 as not all right.
        // It also adds a log for 11 after 12's, with score 0, status 2 and an empty answer.
        presenter(page).apply { saveAnswer(SubQuestionToHomeQuestionData(qid = 12, id = 12, option = "A", isAnswerRight = true)) }
            .submitQuestion(page.question)
        assertEquals(10 to false, page.submitted)
        assertEquals(listOf(listOf(12, 100, 1, "A"), listOf(11, 0, 2, "")), page.logs!!.map { it.brief() })

        val reviewing = Page(2)
        // In state 2 the submission still reaches the host, but with null logs.
        presenter(reviewing).submitQuestion(reviewing.question)
        assertEquals(10 to false, reviewing.submitted)
        assertEquals(null, reviewing.logs)
    }
}
