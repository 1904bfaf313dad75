package com.belvatia.activity.ui.questions.base

import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.data.model.course.QLogBean

/** The items a page answers: its sub questions, or the question itself when it has none. */
fun NewQuestionListBean.Question.answerItems(): List<NewQuestionListBean.Question> =
    subQuestionList?.takeIf { it.isNotEmpty() } ?: listOf(this)

/** One log per item, in order; an item without a log (by qid) is logged as not answered. */
fun List<NewQuestionListBean.Question>.answerLogs(logs: Map<Int, QLogBean>): List<QLogBean> =
    flatMap { it.answerItems() }.map { item ->
        logs[item.qid] ?: QLogBean().apply {
            qid = item.qid
            id = item.id
            status = 2
        }
    }
