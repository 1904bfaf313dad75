/*
 * Retrofit description of the listen-text endpoints. The old and new lesson formats are read as
 * suspend calls, and playback position is reported as an RxJava form post.
 */
package com.belvatia.activity.network.api

import com.belvatia.activity.data.model.BaseBean
import com.belvatia.activity.data.model.tools.ListenTextDetailBean
import com.belvatia.activity.data.model.tools.NewListenerDetailBean
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * If getListenerDetail gets null for both ids, the request goes out with no query parameters at
 * all. If it gets both, both are sent.
 */
interface ListenTextApi {

    /** The old-format listen text of a section (one audio and its text). */
    @GET("api/listen_text/detail")
    suspend fun getListenTextDetail(@Query("section_id") sectionId: Int): ListenTextDetailBean

    /** time is the playback position in seconds. */
    @FormUrlEncoded
    @POST("api/listen_text/progress")
    fun reportListenProgress(@Field("section_id") sectionId: Int, @Field("time") time: Long): Observable<BaseBean>

    /** The new-format lessons of a class content or of a section; null ids are left out. */
    @GET("api/listen_text/lessons")
    suspend fun getListenerDetail(
        @Query("content_id") contentId: Int?,
        @Query("section_id") sectionId: Int?
    ): NewListenerDetailBean
}
