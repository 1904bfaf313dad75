/*
 * Turns a page's questions into one answer log per item and posts them as a single record.
 * answerItems picks the items, answerLogs fills in the gaps, and postAnswerLogs serialises the
 * logs with Gson and announces the score on EventBus once the server has stored them.
 */
package com.belvatia.activity.ui.questions.base

import androidx.lifecycle.LifecycleOwner
import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.data.model.course.QLogBean
import com.belvatia.activity.data.model.tools.SubjectQuestionLog
import com.belvatia.activity.event.subject.ScoreUpdateEvent
import com.belvatia.activity.http.repository.ResultRepository
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus

/** The items a page answers: its sub questions, or the question itself when it has none. */
fun NewQuestionListBean.Question.answerItems(): List<NewQuestionListBean.Question> =
    subQuestionList?.takeIf { it.isNotEmpty() } ?: listOf(this)

/** One log per item, in order; an item without a log (by qid) is logged as not answered. */
fun List<NewQuestionListBean.Question>.answerLogs(logs: Map<Int, QLogBean>): List<QLogBean> =
    flatMap { it.answerItems() }.map { item ->
        logs[item.qid] ?: QLogBean().apply {
            // Example: a question with sub questions 11 and 12 plus a question 20 without any,
            // with only 11 logged, gives the log for 11, then new logs for 12 and 20.
            qid = item.qid
            id = item.id
            // Status 2 marks an item with no answer.
            status = 2
        }
    }

/** Posts [logs] as one record of content [type] with [score]; once it is stored the new score is announced. */
fun postAnswerLogs(owner: LifecycleOwner, contentId: Int, type: Int, score: Int, logs: List<QLogBean>,
                   onPosted: () -> Unit, onError: () -> Unit) {
    val log = SubjectQuestionLog().apply {
        this.contentId = contentId
        this.score = score
        // The item logs become a JSON string inside the record, and the record is serialised again
        // inside a one-element list below, so the logs end up as JSON nested in JSON.
        this.log = Gson().toJson(logs)
        this.type = type
    }
    ResultRepository.getInstance().postSubjectQuestionLog(owner, contentId, type, Gson().toJson(listOf(log)), {
        // The score event is posted only on success and before onPosted. onError receives no
        // details.
        EventBus.getDefault().post(ScoreUpdateEvent(contentId, score))
        onPosted()
    }) { onError() }
}
