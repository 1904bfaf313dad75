/*
 * Refreshes the signed-in user's data from UserApi and spreads it. The profile goes into AppLike,
 * and the home figures and VIP state are posted as sticky EventBus events. Bind status and the
 * account lock are one-off calls with their own callbacks. The load calls return at once when no
 * one is logged in. Their error handlers are empty, so a failed load changes nothing.
 */
package com.belvatia.activity.http.repository

import androidx.lifecycle.LifecycleOwner
import com.belvatia.activity.AppLike
import com.belvatia.activity.http.exception.ApiException
import com.belvatia.activity.network.api.UserApi
import com.belvatia.activity.observeOnUIWithLifecycle
import org.greenrobot.eventbus.EventBus

class UserRepository : BaseRepository<UserApi>() {

    companion object {
        @get:JvmName("instanceProperty")
        val instance by lazy { UserRepository() }

        @JvmName("instanceOf")
        fun getInstance() = instance
    }

    /** Reloads the signed-in user's profile into AppLike (which tells the screens). */
    fun loadUserInfo(lifecycleOwner: LifecycleOwner) {
        if (!AppLike.getInstance().isLogin()) return
        api.userInfo().observeOnUIWithLifecycle(lifecycleOwner).subscribe({ bean ->
            bean.data?.let { AppLike.getInstance().updateUser(it.toUserInfo(AppLike.getUser().getToken())) }
        }, {})
    }

    /** Loads the "mine" page figures and the VIP state, posted as sticky UserHomeBean and VipBean. */
    fun loadUserStatus(lifecycleOwner: LifecycleOwner) {
        if (!AppLike.getInstance().isLogin()) return
        // The whole UserHomeBean is posted, not a data field inside it, so subscribers must listen
        // for that type.
        api.userHome().observeOnUIWithLifecycle(lifecycleOwner).subscribe({
            EventBus.getDefault().postSticky(it)
        }, {})
        // Only the VipBean inside data is posted; an answer without data posts nothing.
        api.vipStatus().observeOnUIWithLifecycle(lifecycleOwner).subscribe({ bean ->
            bean.data?.let { EventBus.getDefault().postSticky(it) }
        }, {})
    }

    /**
     * Starts both loads at once without waiting for either, so the profile, home figures and VIP
     * state can arrive in any order.
     */
    fun refreshUser(owner: LifecycleOwner) {
        loadUserInfo(owner)
        loadUserStatus(owner)
    }

    fun getBindStatus(
        lifecycleOwner: LifecycleOwner,
        success: (phoneBound: Boolean, wechatBound: Boolean) -> Unit,
        error: (ApiException) -> Unit
    ) {
        // A missing data object counts as neither phone nor WeChat bound.
        api.bindStatus().observeOnUIWithLifecycle(lifecycleOwner).subscribe({ bean ->
            success(bean.data?.phone ?: false, bean.data?.wechat ?: false)
        }, { handleError(error, it) })
    }

    suspend fun updateLockState(lockOn: Boolean) = safeCall {
        // true becomes lock 1 and false becomes 0, the values UserApi documents.
        suspendApi.updateLockState(if (lockOn) 1 else 0)
    }
}
