/*
 * Copies the page's question and answer state from the view. start must run before the getters
 * return anything, and checkState re-reads the state whenever the view may have changed it.
 */
package com.belvatia.activity.ui.questions.base

import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.ui.base.BasePresenter

abstract class QuestionPresenter<V : QuestionView<*>>(private val view: V) : BasePresenter {

    private var question: NewQuestionListBean.Question? = null

    /**
     * 0 means answering; the other values mean review, as QuestionView describes.
     */
    private var state = 0

    override fun start() {
        question = view.question()
        state = view.answerState()
    }

    open fun checkState() {
        state = view.answerState()
    }

    fun answerState(): Int = state

    fun currentQuestion(): NewQuestionListBean.Question? = question

    // Unanswered items may be left behind: they are logged as not answered on submit.
    open fun canGoNext(): Boolean = question != null

    /**
     * Only while answering; in review nothing is filled in.
     */
    open fun shouldFillUnanswered(): Boolean = state == 0
}
