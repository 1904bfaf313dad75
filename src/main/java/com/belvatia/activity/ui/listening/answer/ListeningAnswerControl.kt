/*
 * The listening screen's calls into its presenter: loading, leaving, and the timer's pause, resume
 * and stop.
 */
package com.belvatia.activity.ui.listening.answer

import com.belvatia.activity.ui.base.BasePresenter

interface ListeningAnswerControl : BasePresenter {

    fun loadQuestions()

    fun nextLesson()

    fun stop()

    fun pause()

    fun resume()
}
