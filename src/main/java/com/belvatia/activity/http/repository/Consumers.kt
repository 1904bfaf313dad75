/*
 * RxJava Consumers that unwrap an API reply and hand the part a screen needs to a Kotlin callback.
 * Each one sits in the subscribe success slot, so it sees only replies that arrived without a
 * stream error. None of them checks the BaseBean status. LearnTimeErrorConsumer is the failure
 * side for study-time uploads.
 */
package com.belvatia.activity.http.repository

import com.belvatia.activity.data.model.BaseBean
import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.data.model.tools.SubjectCateBean
import com.belvatia.activity.data.model.tools.SubjectClassWrapper
import com.belvatia.activity.data.model.tools.SubjectExamResultBean
import com.belvatia.activity.data.model.tools.SubjectExerciseBean
import io.reactivex.functions.Consumer

/** Hands the class list of a book, turned into rows by map, to success. */
class SubjectClassListConsumer(
    private val success: (List<SubjectClassWrapper>) -> Unit,
    private val map: (SubjectCateBean.Data) -> List<SubjectClassWrapper>
) : Consumer<SubjectCateBean> {
    override fun accept(bean: SubjectCateBean) {
        success(map(bean.data))
    }
}

/** The class list chosen by edition, grade and term is handed on the same way. */
typealias FilteredSubjectClassConsumer = SubjectClassListConsumer

class ExamQuestionConsumer(private val success: (NewQuestionListBean) -> Unit) : Consumer<NewQuestionListBean> {
    override fun accept(bean: NewQuestionListBean) {
        success(bean)
    }
}

class ExamResultConsumer(private val success: (SubjectExamResultBean.Data) -> Unit) : Consumer<SubjectExamResultBean> {
    override fun accept(bean: SubjectExamResultBean) {
        // Only data is passed on; the envelope's status and code are dropped.
        success(bean.data)
    }
}

/** Hands the questions and their explain videos (empty when none) to success. */
class ExerciseQuestionConsumer(
    private val success: (List<NewQuestionListBean.Question>, List<SubjectExerciseBean.ExplainVideo>) -> Unit
) : Consumer<NewQuestionListBean> {
    override fun accept(bean: NewQuestionListBean) {
        // A null app_data becomes an empty list, so success never receives null videos.
        success(bean.data.questions, bean.data.app_data ?: emptyList())
    }
}

class TaskCompleteConsumer(private val success: () -> Unit) : Consumer<BaseBean> {
    override fun accept(bean: BaseBean) {
        // The reply's content is ignored; its arrival alone counts as completion.
        success()
    }
}

/** A failed study-time upload is dropped; the records stay stored and go with the next upload. */
object LearnTimeErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // Only the stack trace is printed; nothing is retried or shown.
        t.printStackTrace()
    }
}
