/*
 * The contract a question page implements so QuestionPresenter can read its question and answer
 * state, and the page can reach its host screen.
 */
package com.belvatia.activity.ui.questions.base

import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.ui.base.BaseView

/**
 * One question page. answerState: 0 while answering, 1 and 2 when the answers are reviewed.
 */
interface QuestionView<T> : BaseView {

    /**
     * Null when the page is not inside a QuestionHost.
     */
    val parent: QuestionHost?

    fun question(): NewQuestionListBean.Question?

    fun answerState(): Int

    /**
     * Redraws the page for its current answer state.
     */
    fun refreshState()
}
