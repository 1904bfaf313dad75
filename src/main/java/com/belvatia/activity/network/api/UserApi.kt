/*
 * Retrofit description of the signed-in user's endpoints that UserRepository uses. Profile, home
 * figures, VIP and bind status are RxJava Observables, and the lock switch is a suspend form post.
 */
package com.belvatia.activity.network.api

import com.belvatia.activity.data.model.BaseBean
import com.belvatia.activity.data.model.DataBean
import com.belvatia.activity.data.model.common.BindStatus
import com.belvatia.activity.data.model.common.UserHomeBean
import com.belvatia.activity.data.model.common.UserInfoBean
import com.belvatia.activity.data.model.vip.VipBean
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface UserApi {

    @GET("api/user/info")
    fun userInfo(): Observable<UserInfoBean>

    @GET("api/user/home")
    fun userHome(): Observable<UserHomeBean>

    /**
     * VIP and bind status come wrapped in DataBean, so callers read .data and must handle its
     * absence; userHome's bean is used whole.
     */
    @GET("api/user/vip")
    fun vipStatus(): Observable<DataBean<VipBean>>

    @GET("api/user/bind_status")
    fun bindStatus(): Observable<DataBean<BindStatus>>

    /** lock 1 locks the account, 0 unlocks it. */
    @FormUrlEncoded
    @POST("api/user/lock")
    suspend fun updateLockState(@Field("lock") lock: Int): BaseBean
}
