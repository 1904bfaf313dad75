/*
 * Loads listening questions by section or by subject. Each Rx request maps its response through a
 * status mapper and delivers on the UI thread, bound to the given LifecycleOwner. Failures go to
 * handleError together with the caller's error callback.
 */
package com.belvatia.activity.http.repository

import androidx.lifecycle.LifecycleOwner
import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.network.api.ListeningApi
import com.belvatia.activity.http.exception.ApiException
import com.belvatia.activity.observeOnUIWithLifecycle

class ListeningRepository : BaseRepository<ListeningApi>() {

    companion object {
        val instance by lazy { ListeningRepository() }
    }

    fun loadSectionQuestions(
        lifecycleOwner: LifecycleOwner,
        sectionId: Int,
        success: (List<NewQuestionListBean.Question>) -> Unit,
        error: (ApiException) -> Unit
    ) {
        // The mapped result reaches success only through toSectionSuccessConsumer, never directly.
        api.getListeningSectionQuestions(sectionId)
            .map(SectionStatusMapper)
            .observeOnUIWithLifecycle(lifecycleOwner)
            .subscribe(success.toSectionSuccessConsumer(),
                { handleError(error, it) })
    }

    fun loadSubjectQuestions(
        lifecycleOwner: LifecycleOwner,
        contentId: Int,
        success: (List<NewQuestionListBean.Question>) -> Unit,
        error: (ApiException) -> Unit
    ) {
        // Same pipeline as section loading, using SubjectStatusMapper and toSubjectSuccessConsumer
        // instead.
        api.getSubjectListen(contentId)
            .map(SubjectStatusMapper)
            .observeOnUIWithLifecycle(lifecycleOwner)
            .subscribe(success.toSubjectSuccessConsumer(),
                { handleError(error, it) })
    }

}
