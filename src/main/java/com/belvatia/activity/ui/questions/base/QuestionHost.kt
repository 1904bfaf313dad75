/*
 * Three calls a question page makes on the screen around it, reached through QuestionView.parent:
 * setAllRight, updateLogs, and submit with the page's qid, overall result, answer text and logs.
 */
package com.belvatia.activity.ui.questions.base

import com.belvatia.activity.data.model.course.QLogBean

/**
 * The screen around the question pages: it collects each page's answer logs and moves on when a
 * page submits.
 */
interface QuestionHost {

    fun setAllRight(allRight: Boolean)

    fun updateLogs(logs: MutableList<QLogBean>?)

    fun submit(qid: Int, isAllRight: Boolean, answer: String, logs: MutableList<QLogBean>?)
}
