/*
 * Wraps ListenTextApi: detail lookups are suspend calls run through safeCall, while progress
 * reporting is a fire-and-forget Rx request.
 */
package com.belvatia.activity.http.repository

import com.belvatia.activity.applyIOSchedulers
import com.belvatia.activity.network.api.ListenTextApi

class ListenTextRepository: BaseRepository<ListenTextApi>() {

    suspend fun getListenTextDetailObservable(sectionId: Int) = safeCall {
        suspendApi.getListenTextDetail(sectionId)
    }

    suspend fun getListenTextDetail(sectionId: Int) = getListenTextDetailObservable(sectionId)

    fun reportListenProgress(sectionId: Int, time: Long) {
        api.reportListenProgress(sectionId, time).applyIOSchedulers()
            .subscribe({}, {})
    }

    suspend fun getListenerDetail(contentId: Int?, sectionId: Int?) = safeCall {
        // -1 is sent as null, so (-1, 5) becomes (null, 5).
        suspendApi.getListenerDetail(contentId.takeIf { it != -1 }, sectionId.takeIf { it != -1 })
    }

    companion object {
        val instance by lazy { ListenTextRepository() }

        fun getInstanceDelegate() = instance
    }
}
