/*
 * Actions ReadingComprehensionFragment calls on its presenter: saveAnswer for each choice,
 * checkState and reportCompletion after it, and submitQuestion from the next button.
 */
package com.belvatia.activity.ui.questions.reading

import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.data.model.course.SubQuestionToHomeQuestionData
import com.belvatia.activity.ui.questions.ISubjectExamToClozeAndReadingListener

interface ReadingPresenterContract {

    fun checkState()

    fun reportCompletion()

    fun hasListener(): Boolean

    fun getListener(): ISubjectExamToClozeAndReadingListener?

    fun saveAnswer(itemInfo: SubQuestionToHomeQuestionData)

    fun submitQuestion(question: NewQuestionListBean.Question)
}
