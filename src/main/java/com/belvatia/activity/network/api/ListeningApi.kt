/*
 * Retrofit description of listening questions, by section or by class content. Both return RxJava
 * Observables of ListeningQuestionBean, which SectionStatusMapper and SubjectStatusMapper turn
 * into question lists.
 */
package com.belvatia.activity.network.api

import com.belvatia.activity.data.model.course.ListeningQuestionBean
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface ListeningApi {

    @GET("api/listening/section/questions")
    fun getListeningSectionQuestions(@Query("section_id") sectionId: Int): Observable<ListeningQuestionBean>

    @GET("api/listening/content/questions")
    fun getSubjectListen(@Query("content_id") contentId: Int): Observable<ListeningQuestionBean>
}
