/*
 * Runs a class exercise. Questions load together with their explain videos, and each question
 * shows as a cached ReadingComprehensionFragment page that reports logs and submissions through
 * QuestionHost. After the last page, showSummary counts the right answers and lists the videos.
 * Only for a new exercise does it also post the logs as type 6 with a percentage score. The
 * loading layout switches between loading, empty, content and error states, and its retry reruns
 * the load.
 */
package com.belvatia.activity.ui.subject.exercise

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.data.model.course.QLogBean
import com.belvatia.activity.data.model.tools.SubjectExerciseBean
import com.belvatia.activity.http.repository.SubjectRepository
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.browser.BrowserActivity
import com.belvatia.activity.ui.questions.base.QuestionHost
import com.belvatia.activity.ui.questions.base.answerLogs
import com.belvatia.activity.ui.questions.base.postAnswerLogs
import com.belvatia.activity.ui.questions.reading.ReadingComprehensionFragment
import com.belvatia.activity.ui.subject.exam.SubjectExamListener
import com.belvatia.xxb.english.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import kotlinx.android.synthetic.main.activity_subject_exercise.*

/**
 * The exercise of a class: its questions one page at a time, then the right count and the videos
 * that explain them. exerciseStatus 1 shows the answered exercise for review.
 */
class SubjectExerciseActivity : BaseActivity(), QuestionHost {

    companion object {
        /**
         * A null status becomes 0, the only value that later allows posting the logs.
         */
        fun start(context: Context?, contentId: Int, exerciseStatus: Int?, title: String, subject: Int) {
            context ?: return
            context.startActivity(
                Intent(context, SubjectExerciseActivity::class.java)
                    .putExtra("contentId", contentId)
                    .putExtra("exerciseStatus", exerciseStatus ?: 0)
                    .putExtra("title", title)
                    .putExtra("subject", subject)
            )
        }
    }

    private var contentId = -1
    private var exerciseStatus = 0
    private var questions = listOf<NewQuestionListBean.Question>()
    private var videos = listOf<SubjectExerciseBean.ExplainVideo>()
    private val pages = mutableMapOf<Int, Fragment>()
    private var current = -1
    // Latest log per question id; pages replace earlier logs for the same qid.
    private val logsByQid = mutableMapOf<Int, QLogBean>()

    override fun provideLayout(): Int = R.layout.activity_subject_exercise

    override fun baseMode(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contentId = intent.getIntExtra("contentId", -1)
        exerciseStatus = intent.getIntExtra("exerciseStatus", 0)
        exerciseTitleTv.text = intent.getStringExtra("title")
        exerciseBackIv.setOnClickListener { finish() }
        exerciseDoneTv.setOnClickListener { finish() }
        exerciseLoadingLl.setOnRetryClickListener(View.OnClickListener { loadQuestions() })
        exerciseVideoRv.layoutManager = LinearLayoutManager(this)
        loadQuestions()
    }

    private fun loadQuestions() {
        exerciseLoadingLl.showLoading()
        // The status is passed both to the load and to every page fragment.
        SubjectRepository.instance.loadExerciseQuestions(this, contentId, exerciseStatus, { list, explainVideos ->
            questions = list
            videos = explainVideos
            // An empty question list shows the empty state and no page.
            if (list.isEmpty()) {
                exerciseLoadingLl.showEmpty()
            } else {
                exerciseLoadingLl.showContent()
                showQuestion(0)
            }
        }) {
            exerciseLoadingLl.showError()
        }
    }

    private fun showQuestion(index: Int) {
        val page = pages.getOrPut(index) {
            ReadingComprehensionFragment.newInstance(questions[index], exerciseStatus, SubjectExamListener)
        }
        supportFragmentManager.beginTransaction().apply {
            // Hides the current page, if any, before showing or adding the target; pages stay
            // cached by index.
            pages[current]?.let { hide(it) }
            if (page.isAdded) show(page) else add(R.id.exerciseQuestionFl, page)
        }.commitAllowingStateLoss()
        current = index
        exerciseIndexTv.text = "${index + 1}/${questions.size}"
    }

    // Each item is scored from its own log, so a page's all-right flag adds nothing.
    override fun setAllRight(allRight: Boolean) {
    }

    override fun updateLogs(logs: MutableList<QLogBean>?) {
        logs?.forEach { logsByQid[it.qid] = it }
    }

    override fun submit(qid: Int, isAllRight: Boolean, answer: String, logs: MutableList<QLogBean>?) {
        updateLogs(logs)
        // The last page shows the summary instead of advancing.
        if (current < questions.size - 1) showQuestion(current + 1) else showSummary()
    }

    private fun showSummary() {
        // answerLogs builds logs for every question from the collected map, so the count covers
        // the whole exercise.
        val logs = questions.answerLogs(logsByQid)
        val right = logs.count { it.score > 0 }
        exerciseSummaryLl.visibility = View.VISIBLE
        exerciseRightTv.text = getString(R.string.quiz_result_right, right, logs.size)
        exerciseVideoRv.adapter = ExplainVideoAdapter(videos.toMutableList()).apply {
            // A video without a url does nothing on click.
            setOnItemClickListener { _, _, position ->
                videos[position].url?.let { BrowserActivity.start(this@SubjectExerciseActivity, it) }
            }
        }
        // Only a fresh exercise (status 0) is posted; review mode just shows the summary.
        if (exerciseStatus != 0) return
        // Rounded-down percent: 3 right of 4 gives 75, and an empty list gives 0 instead of
        // dividing by zero.
        val exerciseScore = right * 100 / logs.size.coerceAtLeast(1)
        // Success needs no action; failure only shows a toast.
        postAnswerLogs(this, contentId, 6, exerciseScore, logs, { }) {
            toast(getString(R.string.quiz_submit_failed))
        }
    }

    // Lists each explain video by its title only.
    class ExplainVideoAdapter(videos: MutableList<SubjectExerciseBean.ExplainVideo>) :
        BaseQuickAdapter<SubjectExerciseBean.ExplainVideo, BaseViewHolder>(R.layout.layout_exercise_video_item, videos) {
        override fun convert(holder: BaseViewHolder, item: SubjectExerciseBean.ExplainVideo) {
            holder.setText(R.id.exerciseVideoTitleTv, item.title)
        }
    }
}
