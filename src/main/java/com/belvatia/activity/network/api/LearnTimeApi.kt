/*
 * Retrofit description of learning-time uploads; both send their records as one JSON string form
 * field.
 */
package com.belvatia.activity.network.api

import com.belvatia.activity.data.model.BaseBean
import com.belvatia.activity.data.model.tools.UploadLearnTimeBean
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** data is a JSON array of LearnTaskTime records. */
interface LearnTimeApi {

    @FormUrlEncoded
    @POST("api/learn/project")
    suspend fun uploadLearnProject(@Field("data") data: String): BaseBean

    /**
     * The user id goes as its own field beside data, and the answer comes as an Observable of
     * UploadLearnTimeBean rather than a suspend result.
     */
    @FormUrlEncoded
    @POST("api/learn/times")
    fun uploadLearnTimes(@Field("user_id") id: Int, @Field("data") data: String): Observable<UploadLearnTimeBean>
}
