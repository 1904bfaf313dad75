/*
 * What the listening screen shows for its presenter: the questions, the index and timer as
 * ready-made strings, and the result; refreshQuestions replays questions already shown.
 */
package com.belvatia.activity.ui.listening.answer

import android.view.View
import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.ui.base.BaseView

interface ListeningAnswerView : BaseView {

    fun showQuestions(questions: List<NewQuestionListBean.Question>)

    fun showIndex(indexContent: String)

    fun showTimer(time: String)

    fun hideTimer()

    fun getShadow(): View

    fun showResult(rightQuestionCount: Int, questionCount: Int, score: Int, isInTask: Boolean, taskLessonId: Int)

    fun showResultAndFinish(rightQuestionCount: Int, questionCount: Int, score: Int)

    fun refreshQuestions()
}
