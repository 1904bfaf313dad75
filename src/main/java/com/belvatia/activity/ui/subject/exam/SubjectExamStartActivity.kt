/*
 * Runs a timed subject exam. The intro screen reads the extras, and loading fills the question
 * list. Each question is a cached ReadingComprehensionFragment page that reports back through
 * QuestionHost. Answer logs gather in logsByQid, keyed by qid, and both the answer card and
 * submission read them through answerLogs. submitExam posts the logs as type 7 with a percentage
 * score, then loads the report. The countdown and the answer card share submitExam, and the
 * submitting flag makes it run once whichever of them triggers it.
 */
package com.belvatia.activity.ui.subject.exam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.data.model.course.QLogBean
import com.belvatia.activity.http.repository.SubjectRepository
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.questions.ISubjectExamToClozeAndReadingListener
import com.belvatia.activity.ui.questions.base.QuestionHost
import com.belvatia.activity.ui.questions.base.answerItems
import com.belvatia.activity.ui.questions.base.answerLogs
import com.belvatia.activity.ui.questions.base.postAnswerLogs
import com.belvatia.activity.ui.questions.reading.ReadingComprehensionFragment
import com.belvatia.activity.ui.result.subjectexam.SubjectExamResultActivity
import com.belvatia.activity.utils.DurationFormatter
import com.belvatia.activity.widget.dialog.ConfirmDialog
import com.belvatia.activity.widget.dialog.ExamAnswerCardDialog
import com.belvatia.xxb.english.R
import io.reactivex.functions.Consumer
import kotlinx.android.parcel.Parcelize
import kotlinx.android.synthetic.main.activity_subject_exam_start.*

/** Marks the question pages of a subject exam or exercise. */
@Parcelize
object SubjectExamListener : ISubjectExamToClozeAndReadingListener

/**
 * The exam's name, time and question count; starting loads the questions and shows them one page
 * at a time. The answer card lists every item's log and submits them; the report follows.
 */
class SubjectExamStartActivity : BaseActivity(), QuestionHost, ExamAnswerCardDialog.AnswerCardListener {

    companion object {
        fun start(context: Context?, contentId: Int, examTime: Int, questionCount: Int, name: String, subject: Int) {
            context ?: return
            context.startActivity(
                Intent(context, SubjectExamStartActivity::class.java)
                    .putExtra("contentId", contentId)
                    .putExtra("examTime", examTime)
                    .putExtra("questionCount", questionCount)
                    .putExtra("name", name)
                    .putExtra("subject", subject)
            )
        }
    }

    private var contentId = -1
    private var subject = 1
    private var examSeconds = 0
    private var questions = listOf<NewQuestionListBean.Question>()
    /**
     * Question pages by index, reused so that a revisited page is shown rather than rebuilt;
     * current is -1 before the first page.
     */
    private val pages = mutableMapOf<Int, Fragment>()
    private var current = -1
    /**
     * Latest log per question id; a later log for the same qid replaces the earlier one.
     */
    private val logsByQid = mutableMapOf<Int, QLogBean>()
    private var remainSeconds = 0
    /**
     * Set while submitting, so the timer and the answer card cannot post twice and back leaves
     * without asking.
     */
    private var submitting = false

    private val countdown = object : Runnable {
        override fun run() {
            // Ticks once a second on the timer view's handler and submits when it reaches zero.
            remainSeconds--
            examTimerTv.text = DurationFormatter.formatTime(remainSeconds.toLong())
            if (remainSeconds <= 0) submitExam() else examTimerTv.postDelayed(this, 1000)
        }
    }

    override fun provideLayout(): Int = R.layout.activity_subject_exam_start

    override fun baseMode(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contentId = intent.getIntExtra("contentId", -1)
        subject = intent.getIntExtra("subject", 1)
        examSeconds = intent.getIntExtra("examTime", 0)
        examNameTv.text = intent.getStringExtra("name")
        examTimeTv.text = getString(R.string.quiz_exam_time, examSeconds / 60)
        examCountTv.text = getString(R.string.quiz_exam_count, intent.getIntExtra("questionCount", 0))
        examBackIv.setOnClickListener { onBackPressed() }
        examStartTv.setOnClickListener { loadQuestions() }
        // The card is marked complete only when no log has status 2.
        examCardTv.setOnClickListener { cardLogs().let { showAnswerCard(it, it.none { log -> log.status == 2 }) } }
    }

    private fun loadQuestions() {
        showLoading(false)
        SubjectRepository.instance.loadExamQuestions(this, contentId, Consumer { }, {
            hideLoading()
            startExam(it.data.questions)
        }) {
            hideLoading()
            toast(it.msg.ifEmpty { getString(R.string.quiz_load_failed) })
        }
    }

    private fun startExam(list: List<NewQuestionListBean.Question>) {
        if (list.isEmpty()) {
            toast(getString(R.string.quiz_no_questions))
            return
        }
        questions = list
        examIntroLl.visibility = View.GONE
        examAnswerLl.visibility = View.VISIBLE
        if (examSeconds > 0) {
            // One extra second is added because run decrements before it displays: with 600 the
            // first display is 600, and submission happens at 0. A zero or missing examTime hides
            // the timer, and the exam then never submits by itself.
            remainSeconds = examSeconds + 1
            countdown.run()
        } else {
            examTimerTv.visibility = View.GONE
        }
        showQuestion(0)
    }

    private fun showQuestion(index: Int) {
        val page = pages.getOrPut(index) { ReadingComprehensionFragment.newInstance(questions[index], 0, SubjectExamListener) }
        supportFragmentManager.beginTransaction().apply {
            // Hides the page on screen, if any, before showing the target; with current -1 there
            // is none. commitAllowingStateLoss lets the switch go through even after the state is
            // saved.
            pages[current]?.let { hide(it) }
            if (page.isAdded) show(page) else add(R.id.examQuestionFl, page)
        }.commitAllowingStateLoss()
        current = index
        examIndexTv.text = "${index + 1}/${questions.size}"
    }

    private fun cardLogs(): List<QLogBean> = questions.answerLogs(logsByQid)

    private fun showAnswerCard(logs: List<QLogBean>, complete: Boolean) {
        ExamAnswerCardDialog().setup(logs, complete, this).show(this)
    }

    // Each item is scored from its own log, so a page's all-right flag adds nothing.
    override fun setAllRight(allRight: Boolean) {
    }

    override fun updateLogs(logs: MutableList<QLogBean>?) {
        logs?.forEach { logsByQid[it.qid] = it }
    }

    override fun submit(qid: Int, isAllRight: Boolean, answer: String, logs: MutableList<QLogBean>?) {
        updateLogs(logs)
        // The last page opens the answer card as complete instead of moving on.
        if (current < questions.size - 1) showQuestion(current + 1) else showAnswerCard(cardLogs(), true)
    }

    override fun onQuestionSelected(position: Int) {
        var first = 0
        // position indexes answer items across all questions, and the running sum finds the
        // question that owns it. With 3, 2 and 4 items, position 4 is not under 3 but is under 5,
        // so question 1 is shown. A position past the total shows nothing.
        questions.forEachIndexed { index, question ->
            first += question.answerItems().size
            if (position < first) {
                showQuestion(index)
                return
            }
        }
    }

    override fun onComplete() {
        submitExam()
    }

    private fun submitExam() {
        if (submitting) return
        submitting = true
        // Stopping the countdown first keeps it from calling submitExam again while the post is
        // running.
        examTimerTv.removeCallbacks(countdown)
        val logs = cardLogs()
        // Percent of logs with a positive score, rounded down: 6 of 8 gives 75. coerceAtLeast
        // keeps an empty list from dividing by zero, and it scores 0.
        val examScore = logs.count { it.score > 0 } * 100 / logs.size.coerceAtLeast(1)
        showLoading(false)
        // On success the loading indicator stays up until showReport hides it. On failure,
        // submitting is cleared so the card can submit again.
        postAnswerLogs(this, contentId, 7, examScore, logs, { showReport() }) {
            hideLoading()
            submitting = false
            toast(getString(R.string.quiz_submit_failed))
        }
    }

    private fun showReport() {
        // This screen finishes whether the report loads or not; on success the result screen opens
        // first.
        SubjectRepository.instance.loadExamResult(this, contentId, {
            hideLoading()
            SubjectExamResultActivity.start(this, contentId, it, subject)
            finish()
        }) {
            hideLoading()
            toast(getString(R.string.quiz_report_failed))
            finish()
        }
    }

    override fun onBackPressed() {
        // Before questions are loaded, or once submission has started, back leaves without
        // confirming.
        if (questions.isEmpty() || submitting) {
            finish()
            return
        }
        ConfirmDialog(this).apply {
            setMessage(getString(R.string.quiz_exam_quit))
            setPositiveButton(getString(R.string.quiz_quit)) { finish() }
            setNegativeButton(getString(R.string.quiz_go_on), null)
            show()
        }
    }

    override fun onDestroy() {
        // Removes any pending tick so the countdown cannot touch the view after destruction.
        examTimerTv.removeCallbacks(countdown)
        super.onDestroy()
    }
}
