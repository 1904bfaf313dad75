/*
 * Retrofit description of code login: a form post whose DataBean answer holds the LoginData that
 * LoginRepository stores. voice is 1 when the code came by call and 0 otherwise; a null codeId is
 * left out.
 */
package com.belvatia.activity.network.api

import com.belvatia.activity.data.model.DataBean
import com.belvatia.activity.data.model.common.LoginData
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface LoginApi {

    /** Logs in with the code the server sent to phone. */
    @FormUrlEncoded
    @POST("api/login/code")
    fun verifyCode(
        @Field("code_id") codeId: Int?,
        @Field("phone") phone: String,
        @Field("code") code: String,
        @Field("voice") voice: Int
    ): Observable<DataBean<LoginData>>
}
