/*
 * Fills BaseResultActivity's slots from the start extras. initContent shows right out of total and
 * the stars for the score, createBottomView adds the score line and the again, next and done
 * buttons, and getResultType returns the type extra. Every button and the close action set a
 * result before finishing.
 */
package com.belvatia.activity.ui.result.listen

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.belvatia.activity.data.source.ScoreStarMapper
import com.belvatia.activity.ui.result.BaseResultActivity
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.layout_listen_result_bottom.view.*

/**
 * The result of a listening practice. It answers its starter (request code 1) with RESULT_OK and
 * "again" or "next", RESULT_OK alone when done, or RESULT_CANCELED when closed.
 */
class HomeListenResultActivity : BaseResultActivity() {

    companion object {
        /**
         * Needs an Activity because the result comes back to its onActivityResult under request
         * code 1.
         */
        fun start(
            activity: Activity,
            rightQuestionCount: Int,
            questionCount: Int,
            score: Int,
            isInTask: Boolean = false,
            taskLessonId: Int = -1,
            type: Int = 0
        ) {
            activity.startActivityForResult(
                Intent(activity, HomeListenResultActivity::class.java)
                    .putExtra("right", rightQuestionCount)
                    .putExtra("total", questionCount)
                    .putExtra("score", score)
                    .putExtra("isInTask", isInTask)
                    .putExtra("taskLessonId", taskLessonId)
                    .putExtra("type", type),
                1
            )
        }
    }

    override fun createBottomView(parent: ViewGroup): View =
        LayoutInflater.from(this).inflate(R.layout.layout_listen_result_bottom, parent, false).apply {
            // A missing score shows as 0, as in the stars below.
            listenResultScoreTv.text = getString(R.string.quiz_result_score, intent.getIntExtra("score", 0))
            listenResultAgainTv.setOnClickListener { answer(Intent().putExtra("again", true)) }
            // "Next" appears only for a practice inside a task.
            listenResultNextTv.visibility = if (intent.getBooleanExtra("isInTask", false)) View.VISIBLE else View.GONE
            listenResultNextTv.setOnClickListener { answer(Intent().putExtra("next", true)) }
            // Done answers RESULT_OK with neither flag, which tells the starter the user is
            // finished.
            listenResultDoneTv.setOnClickListener { answer(Intent()) }
        }

    private fun answer(data: Intent) {
        // Set before finish so the starter receives it.
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onCloseClick() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun initContent() {
        showTitle(getString(R.string.quiz_result_right, intent.getIntExtra("right", 0), intent.getIntExtra("total", 0)))
        // The stars come from the same score as the score line, with 0 when it is missing.
        showStars(ScoreStarMapper.scoreToStars(intent.getIntExtra("score", 0)))
    }

    override fun getResultType(): Int = intent.getIntExtra("type", 0)
}
