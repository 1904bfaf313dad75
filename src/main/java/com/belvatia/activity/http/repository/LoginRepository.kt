/*
 * Logs a user in with a phone verification code over LoginApi and spreads the result. The user
 * goes into AppLike, a sticky event tells listeners, and the callbacks receive the raw fields. The
 * request passes through observeOnUIWithLifecycle with the caller's owner, and failures go through
 * handleError to onError.
 */
package com.belvatia.activity.http.repository

import androidx.lifecycle.LifecycleOwner
import com.belvatia.activity.AppLike
import com.belvatia.activity.data.model.common.LoginData
import com.belvatia.activity.event.notify.LoginNotify
import com.belvatia.activity.http.exception.ApiException
import com.belvatia.activity.network.api.LoginApi
import com.belvatia.activity.observeOnUIWithLifecycle
import org.greenrobot.eventbus.EventBus

class LoginRepository : BaseRepository<LoginApi>() {

    companion object {
        /**
         * The property's getter and getInstance would both compile to getInstance on the JVM. The
         * two JvmName annotations give them distinct JVM names, while Kotlin callers still use
         * instance and getInstance().
         */
        @get:JvmName("instanceProperty")
        val instance by lazy { LoginRepository() }

        @JvmName("instanceOf")
        fun getInstance() = instance
    }

    /**
     * Logs in with the code: keeps the user and token the server answers with, posts a sticky
     * LoginNotify(1), then hands the answer to onResponse and calls onSuccess.
     */
    fun verifyCode(
        lifecycleOwner: LifecycleOwner, codeId: Int?, phone: String, code: String, voice: Boolean,
        onSuccess: () -> Unit,
        onResponse: (LoginData?, String?, String?, String?, String?, String?) -> Unit,
        onError: (ApiException) -> Unit
    ) {
        api.verifyCode(codeId, phone, code, if (voice) 1 else 0)
            .observeOnUIWithLifecycle(lifecycleOwner)
            .subscribe({ bean ->
                val data = bean.data
                // AppLike is updated only when the answer carries a user, using the token from the
                // same answer. With no user, AppLike is left as it was, but the notify is still
                // posted and both callbacks still run.
                data?.user?.let { AppLike.getInstance().updateUser(it.toUserInfo(data.token)) }
                EventBus.getDefault().postSticky(LoginNotify(1))
                // onResponse runs even when data is null; every argument except phone and the code
                // id is then null. The code id is passed as text, so codeId 5 arrives as "5".
                onResponse(data, data?.type, phone, data?.smsId, codeId?.toString(), data?.message)
                onSuccess()
            }, { handleError(onError, it) })
    }
}
