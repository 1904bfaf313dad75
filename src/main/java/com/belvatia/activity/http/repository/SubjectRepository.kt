/*
 * Wraps subject-class, exam and exercise endpoints on top of BaseRepository in two styles. The
 * RxJava methods observe through observeOnUIWithLifecycle with a LifecycleOwner, deliver results
 * through dedicated consumer classes, and route every error through onError to the caller's
 * ApiException callback. The suspend methods run coroutineApi calls inside executeSafely. Exam and
 * exercise responses are mapped into NewQuestionListBean before they reach the caller.
 */
package com.belvatia.activity.http.repository

import androidx.lifecycle.LifecycleOwner
import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.data.model.tools.SubjectCateBean
import com.belvatia.activity.data.model.tools.SubjectClassWrapper
import com.belvatia.activity.data.model.tools.SubjectExamResultBean
import com.belvatia.activity.data.model.tools.SubjectExerciseBean
import com.belvatia.activity.network.api.SubjectApi
import com.belvatia.activity.http.exception.ApiException
import com.belvatia.activity.filterResponse
import com.belvatia.activity.observeOnUIWithLifecycle
import io.reactivex.functions.Consumer

class SubjectRepository : BaseRepository<SubjectApi>() {

    companion object {
        /**
         * The JvmName annotations give Java callers instanceProperty and instanceOf, because the
         * property getter and getInstance would otherwise both compile to getInstance and clash.
         */
        @get:JvmName("instanceProperty")
        val instance by lazy {
            SubjectRepository()
        }

        @JvmName("instanceOf")
        fun getInstance() = instance
    }

    /**
     * map is passed to SubjectClassListConsumer together with success, so the caller decides how
     * category data becomes wrapper rows.
     */
    fun loadSubjectClasses(
            lifecycleOwner: LifecycleOwner, subject: Int, bookId: Int, map: (SubjectCateBean.Data) -> List<SubjectClassWrapper>,
            success: (List<SubjectClassWrapper>) -> Unit, error: (ApiException) -> Unit) {
        // bookId goes in the third argument of classCate (book_id) here, while
        // loadFilteredSubjectClasses passes the grade in the fourth; keep the two positions distinct.
        api.classCate(null, subject, bookId, null, null).observeOnUIWithLifecycle(lifecycleOwner).subscribe(SubjectClassListConsumer(success, map), Consumer { onError(error, it) })
    }

    suspend fun getSubjectClassContents(classId: Int) = executeSafely {
        coroutineApi.classesList(classId)
    }

    suspend fun getSubjectSwitchInfo(subject: Int) = executeSafely {
        coroutineApi.subjectDetailData(subject)
    }

    fun loadFilteredSubjectClasses(
            lifecycleOwner: LifecycleOwner, subject: Int, grade: Int, term: Int?, edition: Int?,
            map: (SubjectCateBean.Data) -> List<SubjectClassWrapper>,
            success: (List<SubjectClassWrapper>) -> Unit, error: (ApiException) -> Unit) {
        // Term and edition may be null; they pass through to classCate unchanged.
        api.classCate(edition, subject, null, grade, term).observeOnUIWithLifecycle(lifecycleOwner).subscribe(FilteredSubjectClassConsumer(success, map), Consumer { onError(error, it) })
    }

    /**
     * The mapper and doOnNext sit ahead of observeOnUIWithLifecycle, so next receives each mapped
     * bean before success does.
     */
    fun loadExamQuestions(lifecycleOwner: LifecycleOwner, contentId: Int, next: Consumer<NewQuestionListBean>, success: (NewQuestionListBean) -> Unit, error: (ApiException) -> Unit) {
        api.classExerciseDetailData(contentId).map(ExamQuestionMapper).doOnNext(next).observeOnUIWithLifecycle(lifecycleOwner).subscribe(ExamQuestionConsumer(success), Consumer { onError(error, it) })
    }

    /**
     * Exam results can be fetched two ways: this Rx method on classExerciseResult, or the suspend
     * getLiveClassExamResult on a separate endpoint.
     */
    fun loadExamResult(lifecycleOwner: LifecycleOwner, contentId: Int, success: (SubjectExamResultBean.Data) -> Unit, error: (ApiException) -> Unit) {
        api.classExerciseResult(contentId).observeOnUIWithLifecycle(lifecycleOwner).subscribe(ExamResultConsumer(success), Consumer { onError(error, it) })
    }

    suspend fun getLiveClassExamResult(contentId: Int) = executeSafely {
        coroutineApi.liveClassExamResult(contentId)
    }

    fun loadExerciseQuestions(
            lifecycleOwner: LifecycleOwner, contentId: Int, exerciseStatus: Int,
            success: (List<NewQuestionListBean.Question>, List<SubjectExerciseBean.ExplainVideo>) -> Unit, error: (ApiException) -> Unit) {
        // filterResponse runs before ExerciseQuestionMapper, whereas loadExamQuestions maps the
        // raw response without that step.
        api.classExerciseDetail(contentId, exerciseStatus)
            .filterResponse().map(ExerciseQuestionMapper).observeOnUIWithLifecycle(lifecycleOwner).subscribe(ExerciseQuestionConsumer(success), Consumer { onError(error, it) })
    }

    suspend fun postVideoUseTimes(subject: Int, video_id: Int) = executeSafely {
        coroutineApi.videoTimes(subject, video_id)
    }
}
