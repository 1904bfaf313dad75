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
         * Created on first access; the default lazy mode is synchronized, so all threads share one
         * instance.
         */
        @get:JvmName("instanceProperty")
        val instance by lazy {
            SubjectRepository()
        }

        @JvmName("instanceOf")
        fun getInstance() = instance
    }

    fun loadSubjectClasses(
            lifecycleOwner: LifecycleOwner, gradeCode: Int, subjectId: Int, map: (SubjectCateBean.Data) -> List<SubjectClassWrapper>,
            success: (List<SubjectClassWrapper>) -> Unit, error: (ApiException) -> Unit) {
        // subjectId goes in the third argument of classCate here, while loadFilteredSubjectClasses
        // passes it in the fourth; keep the two positions distinct.
        api.classCate(null, gradeCode, subjectId, null, null).observeOnUIWithLifecycle(lifecycleOwner).subscribe(SubjectClassListConsumer(success, map), Consumer { onError(error, it) })
    }

    suspend fun getSubjectClassContents(classId: Int) = executeSafely {
        coroutineApi.classesList(classId)
    }

    suspend fun getSubjectSwitchInfo(subject: Int) = executeSafely {
        coroutineApi.subjectDetailData(subject)
    }

    fun loadFilteredSubjectClasses(
            lifecycleOwner: LifecycleOwner, gradeCode: Int, subjectId: Int, publisherId: Int?, semesterId: Int?,
            map: (SubjectCateBean.Data) -> List<SubjectClassWrapper>,
            success: (List<SubjectClassWrapper>) -> Unit, error: (ApiException) -> Unit) {
        // Semester and publisher may be null; they pass through to classCate unchanged.
        api.classCate(semesterId, gradeCode, null, subjectId, publisherId).observeOnUIWithLifecycle(lifecycleOwner).subscribe(FilteredSubjectClassConsumer(success, map), Consumer { onError(error, it) })
    }

    fun loadExamQuestions(lifecycleOwner: LifecycleOwner, lastExerciseId: Int, next: Consumer<NewQuestionListBean>, success: (NewQuestionListBean) -> Unit, error: (ApiException) -> Unit) {
        // next gets the mapped bean before observeOnUIWithLifecycle is applied, so it runs
        // wherever the mapping runs, ahead of success.
        api.classExerciseDetailData(lastExerciseId).map(ExamQuestionMapper).doOnNext(next).observeOnUIWithLifecycle(lifecycleOwner).subscribe(ExamQuestionConsumer(success), Consumer { onError(error, it) })
    }

    fun loadExamResult(lifecycleOwner: LifecycleOwner, lastExerciseId: Int, success: (SubjectExamResultBean.Data) -> Unit, error: (ApiException) -> Unit) {
        api.classExerciseResult(lastExerciseId).observeOnUIWithLifecycle(lifecycleOwner).subscribe(ExamResultConsumer(success), Consumer { onError(error, it) })
    }

    suspend fun getLiveClassExamResult(contentId: Int) = executeSafely {
        coroutineApi.liveClassExamResult(contentId)
    }

    fun loadExerciseQuestions(
            lifecycleOwner: LifecycleOwner, lastExerciseId: Int, exerciseStatus: Int,
            success: (List<NewQuestionListBean.Question>, List<SubjectExerciseBean.ExplainVideo>) -> Unit, error: (ApiException) -> Unit) {
        // Mapping happens before observeOnUIWithLifecycle, so success only ever receives converted
        // questions and videos.
        api.classExerciseDetail(lastExerciseId, exerciseStatus)
            .filterResponse().map(ExerciseQuestionMapper).observeOnUIWithLifecycle(lifecycleOwner).subscribe(ExerciseQuestionConsumer(success), Consumer { onError(error, it) })
    }

    suspend fun postVideoUseTimes(subject: Int, video_id: Int) = executeSafely {
        coroutineApi.videoTimes(subject, video_id)
    }
}
