/*
 * Retrofit description of shared endpoints. Banners are a suspend call; the verification-code and
 * event-record form posts return RxJava Observables that answer with a plain BaseBean.
 */
package com.belvatia.activity.network.api

import com.belvatia.activity.data.model.BaseBean
import com.belvatia.activity.data.model.common.BannerImagesBean
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface CommonApi {

    /** The banners of a group (screen) and weight (slot), e.g. group 21 weight 1 is the home popup. */
    @GET("api/banners")
    suspend fun banners(@Query("group") group: Int, @Query("weight") weight: Int): BannerImagesBean

    /** Sends a login code to phone, by SMS or (voice 1) by a call; code_id names the code kind. */
    @FormUrlEncoded
    @POST("api/sms/code")
    fun requestVerifyCode(
        @Field("phone") phone: String,
        @Field("code_id") codeId: Int?,
        @Field("voice") voice: Int
    ): Observable<BaseBean>

    /** Records one analytics event by name. */
    @FormUrlEncoded
    @POST("api/event")
    fun addRecord(@Field("event") event: String): Observable<BaseBean>
}
