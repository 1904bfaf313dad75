/*
 * Loads the sums for the content, shows them one at a time and records one QLogBean per confirm.
 * After the last confirm it stops the clock, posts the logs with type 2 and a percent score, and
 * on success fetches the server's detail to fill the result panel. The clock counts whole seconds
 * from the first sum to submission.
 */
package com.belvatia.activity.ui.arithmetic.answer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.belvatia.activity.data.model.course.QLogBean
import com.belvatia.activity.data.model.tools.SubjectArithmeticBean
import com.belvatia.activity.http.repository.ArithmeticRepository
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.questions.base.postAnswerLogs
import com.belvatia.activity.utils.DurationFormatter
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.activity_arithmetic_answer.*

/**
 * Mental arithmetic: the sums one at a time against the clock; the answers are posted and the
 * result (score, right count, time used) comes back through the arithmetic detail.
 */
class ArithmeticAnswerActivity : BaseActivity() {

    companion object {
        fun start(context: Context?, contentId: Int, title: String) {
            context ?: return
            context.startActivity(
                Intent(context, ArithmeticAnswerActivity::class.java)
                    .putExtra("contentId", contentId)
                    .putExtra("title", title)
            )
        }
    }

    // Stays -1 when the extra is missing.
    private var contentId = -1
    private var questions = listOf<SubjectArithmeticBean.Question>()
    private var index = 0
    // Filled in answer order; cleared on each successful load.
    private val logs = mutableListOf<QLogBean>()
    private var seconds = 0

    // Paints the current count, then increments it, so the first frame shows zero; each run
    // reposts itself one second later on the timer view.
    private val clock = object : Runnable {
        override fun run() {
            arithmeticTimerTv.text = DurationFormatter.formatTime(seconds.toLong())
            seconds++
            arithmeticTimerTv.postDelayed(this, 1000)
        }
    }

    override fun provideLayout(): Int = R.layout.activity_arithmetic_answer

    override fun baseMode(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contentId = intent.getIntExtra("contentId", -1)
        arithmeticTitleTv.text = intent.getStringExtra("title")
        arithmeticBackIv.setOnClickListener { finish() }
        // Both buttons only close the screen.
        arithmeticDoneTv.setOnClickListener { finish() }
        arithmeticConfirmTv.setOnClickListener { answer() }
        arithmeticLoadingLl.setOnRetryClickListener(View.OnClickListener { load() })
        load()
    }

    private fun load() {
        arithmeticLoadingLl.showLoading()
        ArithmeticRepository.instance.fetchSubjectArithmetic(this, contentId, { data ->
            questions = data.questions.orEmpty()
            // An empty list shows the empty state and never starts the clock.
            if (questions.isEmpty()) {
                arithmeticLoadingLl.showEmpty()
                return@fetchSubjectArithmetic
            }
            arithmeticLoadingLl.showContent()
            data.title?.let { arithmeticTitleTv.text = it }
            index = 0
            logs.clear()
            seconds = 0
            // Removing a pending tick before the direct run keeps a reload from starting a second
            // loop, which would make the clock count twice as fast.
            arithmeticTimerTv.removeCallbacks(clock)
            clock.run()
            showQuestion()
        }) {
            arithmeticLoadingLl.showError()
        }
    }

    private fun showQuestion() {
        arithmeticIndexTv.text = "${index + 1}/${questions.size}"
        arithmeticQuestionTv.text = questions[index].question
        arithmeticInputEt.setText("")
    }

    private fun answer() {
        // Null after the last sum has been answered (index equals size) or before any load, so
        // such a tap does nothing.
        val question = questions.getOrNull(index) ?: return
        val input = arithmeticInputEt.text.toString().trim()
        // An exact string match after trimming: with answer "12", " 12 " counts as right but
        // "12.0" does not.
        val right = input == question.answer
        logs.add(QLogBean().apply {
            qid = question.id
            id = question.id
            userAnswer = input
            score = if (right) 100 else 0
            // status is 1 for right, 2 for a blank input and 0 for a wrong one; score is all or
            // nothing.
            status = if (right) 1 else if (input.isEmpty()) 2 else 0
        })
        index++
        if (index < questions.size) showQuestion() else submit()
    }

    private fun submit() {
        arithmeticTimerTv.removeCallbacks(clock)
        // Share of right answers as a whole percent, rounded down: 7 right of 9 gives 700 / 9 =
        // 77. The floor of 1 keeps the division defined.
        val total = logs.count { it.score > 0 } * 100 / logs.size.coerceAtLeast(1)
        // Not cancelable, so the dialog stays until the post or the detail fetch ends.
        showLoading(false)
        // On success the score shown comes from the server's detail, not from total.
        postAnswerLogs(this, contentId, 2, total, logs, { loadDetail() }) {
            hideLoading()
            toast(getString(R.string.quiz_submit_failed))
        }
    }

    private fun loadDetail() {
        ArithmeticRepository.instance.fetchArithmeticDetail(this, contentId, { detail ->
            hideLoading()
            arithmeticAnswerLl.visibility = View.GONE
            arithmeticResultLl.visibility = View.VISIBLE
            arithmeticScoreTv.text = getString(R.string.quiz_result_score, detail.score)
            // The right count is shown against the local number of sums.
            arithmeticRightTv.text = getString(R.string.quiz_result_right, detail.correctNum, questions.size)
            // useTime is read as seconds: 135 becomes 2 minutes and 15 seconds.
            arithmeticUseTimeTv.text = getString(R.string.quiz_result_use_time, detail.useTime / 60, detail.useTime % 60)
        }) {
            hideLoading()
            toast(getString(R.string.quiz_report_failed))
        }
    }

    override fun onDestroy() {
        // Stops the clock so it does not keep reposting after the screen is gone.
        arithmeticTimerTv.removeCallbacks(clock)
        super.onDestroy()
    }
}
