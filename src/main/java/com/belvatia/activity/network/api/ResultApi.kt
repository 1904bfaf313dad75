/*
 * Retrofit description of the result upload: one form post of a class content's logs, answered
 * with a plain BaseBean. ResultRepository wraps it under two method names.
 */
package com.belvatia.activity.network.api

import com.belvatia.activity.data.model.BaseBean
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ResultApi {

    /**
     * Posts the completion logs of a class content; logs is a JSON array of SubjectQuestionLog.
     * The content's score becomes the logs' score.
     */
    @FormUrlEncoded
    @POST("api/result/subject_log")
    fun postSubjectLog(
        @Field("content_id") contentId: Int,
        @Field("type") type: Int,
        @Field("logs") logs: String
    ): Observable<BaseBean>
}
