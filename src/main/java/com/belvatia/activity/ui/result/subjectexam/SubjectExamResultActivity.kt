/*
 * Fills the base result screen from one parcelled result object. The base class calls
 * createBottomView and initContent, and both read the same lazily parsed data. The title gets the
 * time used, the star row gets ScoreStarMapper's mapping of the score, and an inflated bottom
 * panel gets the score, the right count and the exam time.
 */
package com.belvatia.activity.ui.result.subjectexam

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.belvatia.activity.data.model.tools.SubjectExamResultBean
import com.belvatia.activity.data.source.ScoreStarMapper
import com.belvatia.activity.ui.result.BaseResultActivity
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.layout_subject_exam_result_bottom.view.*

/** The report of a finished class exam: time used, stars from the score, and the counts. */
class SubjectExamResultActivity : BaseResultActivity() {

    companion object {
        fun start(context: Context?, examId: Int, data: SubjectExamResultBean.Data, subject: Int) {
            context ?: return
            context.startActivity(
                Intent(context, SubjectExamResultActivity::class.java)
                    .putExtra("examId", examId)
                    .putExtra("data", data)
                    .putExtra("subject", subject)
            )
        }
    }

    // Falls back to an empty Data when the extra is missing, so the screen renders default values
    // instead of failing.
    private val data by lazy { intent.getParcelableExtra<SubjectExamResultBean.Data>("data") ?: SubjectExamResultBean.Data() }

    override fun createBottomView(parent: ViewGroup): View =
        LayoutInflater.from(this).inflate(R.layout.layout_subject_exam_result_bottom, parent, false).apply {
            examResultScoreTv.text = getString(R.string.quiz_result_score, data.score)
            examResultRightTv.text = getString(R.string.quiz_result_right, data.rightCount, data.totalCount)
            examResultDateTv.text = data.examTime.orEmpty()
            // The Done button and the close action both only finish this screen.
            examResultDoneTv.setOnClickListener { finish() }
        }

    override fun onCloseClick() {
        finish()
    }

    override fun initContent() {
        // useTime is in seconds and is split into minutes and the remainder: 135 gives 2 and 15.
        showTitle(getString(R.string.quiz_result_use_time, data.useTime / 60, data.useTime % 60))
        showStars(ScoreStarMapper.scoreToStars(data.score))
    }

    override fun getResultType(): Int = 2
}
