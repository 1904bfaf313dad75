/*
 * A shared repository for calls used across the app. Banners go through the suspend safeCall path,
 * while the verification code and event records go through RxJava. One lazily created instance
 * serves every caller. getInstance and the instance property get different JVM names, so both can
 * be reached from Java.
 */
package com.belvatia.activity.http.repository

import androidx.lifecycle.LifecycleOwner
import com.belvatia.activity.applyIOSchedulers
import com.belvatia.activity.http.exception.ApiException
import com.belvatia.activity.network.api.CommonApi
import com.belvatia.activity.observeOnUIWithLifecycle

class CommonRepository : BaseRepository<CommonApi>() {

    companion object {
        @get:JvmName("instanceProperty")
        val instance by lazy { CommonRepository() }

        @JvmName("instanceOf")
        fun getInstance() = instance
    }

    suspend fun fetchBanner(group: Int, weight: Int) = safeCall {
        suspendApi.banners(group, weight)
    }

    suspend fun getBannerImages(group: Int, weight: Int) = fetchBanner(group, weight)

    fun requestVerifyCode(
        lifecycleOwner: LifecycleOwner, phone: String, codeId: Int?, voice: Boolean,
        onResponse: () -> Unit, onError: (ApiException) -> Unit
    ) {
        // voice is sent as 1 or 0, and onError receives the failure after toApiException has
        // mapped it.
        api.requestVerifyCode(phone, codeId, if (voice) 1 else 0)
            .observeOnUIWithLifecycle(lifecycleOwner)
            .subscribe({ onResponse() }, { handleError(onError, it) })
    }

    /** Records an analytics event on the server; the outcome is ignored. */
    fun reportEvent(event: String) {
        // The empty error handler keeps RxJava from passing the failure to its global error
        // handler. The Disposable is not kept.
        api.addRecord(event).applyIOSchedulers().subscribe({}, {})
    }

    fun addRecord(event: String) = reportEvent(event)

    fun trackEvent(event: String) = reportEvent(event)

    fun postExposure(event: String) = reportEvent(event)

    fun logEvent(event: String) = reportEvent(event)
}
