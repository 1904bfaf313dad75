/*
 * Presents a reading-comprehension question made of several sub questions and keeps one answer log
 * per sub question in qLogs, which is created on first need. Each answer goes through saveAnswer,
 * which scores it and sends the whole log list to the parent. On submit, sub questions with no
 * answer get placeholder logs first, and then the parent receives the all-right flag with the
 * logs. checkState chooses when the next step is enabled from answerState and from whether start
 * found a subject-exam listener in the fragment arguments.
 */
package com.belvatia.activity.ui.questions.reading

import android.content.Context
import com.google.gson.GsonBuilder
import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.data.model.course.QLogBean
import com.belvatia.activity.data.model.course.SubQuestionToHomeQuestionData
import com.belvatia.activity.ui.questions.ISubjectExamToClozeAndReadingListener
import com.belvatia.activity.ui.questions.base.QuestionPresenter

class ReadingPresenter(context: Context, private val view: ReadingQuestionView) : QuestionPresenter<ReadingQuestionView>(view), ReadingPresenterContract {

    private var qLogs: MutableList<QLogBean>? = null

    private var currentLog: QLogBean? = null

    /**
     * Returns the first log whose qid matches, and null when there are no logs yet.
     */
    private fun findLog(data: SubQuestionToHomeQuestionData): QLogBean? {
        return when {
            qLogs.isNullOrEmpty() -> null
            else -> qLogs?.find { it.qid == data.qid }
        }
    }

    private var subjectListener: ISubjectExamToClozeAndReadingListener? = null

    /**
     * State 0 enables the next step only when a subject-exam listener exists and canGoNext allows
     * it. States 1 and 2 always enable it, and any other value enables nothing.
     */
    override fun checkState() {
        super.checkState()
        view.refreshState()
        when(answerState()) {
            0 -> {
                if(subjectListener != null) {
                    if(canGoNext()) {
                        view.enableNextStep()
                    }
                }
            }
            1 -> {
                view.enableNextStep()
            }
            2 -> {
                view.enableNextStep()
            }
        }
    }

    // Adds an empty log (score 0, status 2) for every sub question that has none yet
    private fun fillMissingLogs() {
        // Does nothing unless shouldFillUnanswered agrees. When it runs, placeholders are only
        // added for sub questions whose qid has no log.
        if (!shouldFillUnanswered()) return
        val qItem = currentQuestion() ?: return
        qItem.subQuestionList?.forEach { question ->
            val log = findLogForQuestion(question)
            if (log == null) {
                val item = QLogBean()
                item.userAnswer = ""
                item.qid = question.qid
                item.id = question.id
                item.score = 0
                item.status = 2

                if (qLogs == null) {
                    qLogs = mutableListOf()
                }
                QLogBean.addOrUpdate(qLogs!!, item)
            }
        }
    }

    override fun reportCompletion() {
        // A null list gives false, but an empty list gives true because all() holds vacuously. Any
        // log with score 0 makes the result false.
        val isAllRight = qLogs?.all { it.score > 0 } ?: false
        if (answerState() == 0) {
            view.parent?.setAllRight(isAllRight)
        }
    }

    override fun start() {
        // The listener is only read when the view is a ReadingComprehensionFragment. For any other
        // view it stays null and hasListener returns false.
        super.start()
        (view as? ReadingComprehensionFragment)?.let { fragment ->
            subjectListener = fragment.arguments?.getParcelable("subjectExamListener")
        }
    }

    override fun hasListener(): Boolean {
        return subjectListener != null
    }

    override fun getListener(): ISubjectExamToClozeAndReadingListener? {
        return subjectListener
    }

    override fun saveAnswer(itemInfo: SubQuestionToHomeQuestionData) {
        // An existing log for this qid is updated in place; otherwise a new log is filled in and
        // added.
        val log = findLog(itemInfo) ?: QLogBean()
        currentLog = log
        val answer =
            if (itemInfo.questionType == 2) {
                // Type 2 stores the answers list as JSON with HTML escaping turned off, so
                // characters such as < and > stay literal. Every other type stores the chosen
                // option.
                GsonBuilder().disableHtmlEscaping().create().toJson(itemInfo.answers)
            } else {
                itemInfo.option
            }
        log.apply {
            userAnswer = answer
            id = itemInfo.id
            qid = itemInfo.qid
            score = if (itemInfo.isAnswerRight) 100 else 0
            // Status 1 means right and 2 means empty. A wrong but non-empty answer gets score 0
            // and status 0.
            status = if (itemInfo.isAnswerRight) 1 else if (answer.isEmpty()) 2 else 0
        }
        if (qLogs == null) {
            qLogs = mutableListOf()
        }
        QLogBean.addOrUpdate(qLogs!!, log)
        view.parent?.updateLogs(qLogs)
    }

    override fun submitQuestion(question: NewQuestionListBean.Question) {
        // Filling runs first so that unanswered sub questions count as score 0 and make isAllRight
        // false.
        fillMissingLogs()
        val isAllRight = qLogs?.all { it.score > 0 } ?: false
        view.parent?.submit(question.qid, isAllRight, "", qLogs)
    }

    private fun findLogForQuestion(question: NewQuestionListBean.Question) : QLogBean? {
        // Unlike findLog, this takes the last matching log.
        return qLogs?.lastOrNull { it.qid == question.qid }
    }
}
