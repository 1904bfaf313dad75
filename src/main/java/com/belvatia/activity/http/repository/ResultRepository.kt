/*
 * Uploads the completion logs of a class content to ResultApi. The request passes through
 * observeOnUIWithLifecycle with the caller's owner. On success the response body is ignored and
 * the no-argument callback runs; any error goes to handleError with the error callback.
 */
package com.belvatia.activity.http.repository

import androidx.lifecycle.LifecycleOwner
import com.belvatia.activity.http.exception.ApiException
import com.belvatia.activity.network.api.ResultApi
import com.belvatia.activity.observeOnUIWithLifecycle

class ResultRepository : BaseRepository<ResultApi>() {

    companion object {
        @get:JvmName("instanceProperty")
        val instance by lazy { ResultRepository() }

        @JvmName("instanceOf")
        fun getInstance() = instance
    }

    /** Posts the completion logs (a JSON array of SubjectQuestionLog) of a class content. */
    fun postSubjectLog(
        lifecycleOwner: LifecycleOwner, contentId: Int, type: Int, logs: String,
        success: () -> Unit, error: (ApiException) -> Unit
    ) {
        api.postSubjectLog(contentId, type, logs)
            .observeOnUIWithLifecycle(lifecycleOwner)
            .subscribe({ success() }, { handleError(error, it) })
    }

    /**
     * The same call under another name: it forwards every argument unchanged to postSubjectLog.
     */
    fun postSubjectQuestionLog(
        lifecycleOwner: LifecycleOwner, contentId: Int, type: Int, logs: String,
        success: () -> Unit, error: (ApiException) -> Unit
    ) = postSubjectLog(lifecycleOwner, contentId, type, logs, success, error)
}
