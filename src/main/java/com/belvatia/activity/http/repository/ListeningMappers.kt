/*
 * Converts ListeningQuestionBean answers into NewQuestionListBean, so listening questions can
 * travel the same path as other question lists. The two mapper objects serve as RxJava map
 * functions and differ only in the record type stamped on each question. The consumer builders
 * then unwrap the list and hand it to a plain callback.
 */
package com.belvatia.activity.http.repository

import com.belvatia.activity.data.model.course.ListeningQuestionBean
import com.belvatia.activity.data.model.course.NewQuestionListBean
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

private const val LISTENING_QUESTION_TYPE = 4

/** Turns a listening answer into a question list, keeping its status, code and error. */
private fun ListeningQuestionBean.toQuestionList(recordType: Int): NewQuestionListBean {
    // onEach changes each question in place and returns the same list. A null data becomes an
    // empty list, so the result always has a question list.
    val questions = data.orEmpty().onEach {
        it.questionType = LISTENING_QUESTION_TYPE
        it.recordType = recordType
    }
    // Kept under this name because inside the apply block below, this is the new bean, so the
    // source's status, code and error must be read through source.
    val source = this
    return NewQuestionListBean(NewQuestionListBean.Data(questions)).apply {
        status = source.status
        code = source.code
        error = source.error
    }
}

/** The listening questions of a listen section (record type 1). */
object SectionStatusMapper : Function<ListeningQuestionBean, NewQuestionListBean> {
    override fun apply(bean: ListeningQuestionBean) = bean.toQuestionList(1)
}

/** The listening questions of a class content (record type 0). */
object SubjectStatusMapper : Function<ListeningQuestionBean, NewQuestionListBean> {
    override fun apply(bean: ListeningQuestionBean) = bean.toQuestionList(0)
}

/**
 * Wraps a callback as an RxJava Consumer that passes on only the questions.
 * toSubjectSuccessConsumer below behaves exactly the same.
 */
fun ((List<NewQuestionListBean.Question>) -> Unit).toSectionSuccessConsumer(): Consumer<NewQuestionListBean> =
    Consumer { this(it.data.questions) }

fun ((List<NewQuestionListBean.Question>) -> Unit).toSubjectSuccessConsumer(): Consumer<NewQuestionListBean> =
    Consumer { this(it.data.questions) }
