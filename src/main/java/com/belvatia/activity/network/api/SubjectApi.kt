/*
 * Retrofit description of subject content: the textbook tree, class contents, exams, exercises and
 * video times. Some calls return RxJava Observables and others are suspend functions. The exam
 * result endpoint appears in both styles, with the same path and answer type.
 */
package com.belvatia.activity.network.api

import com.belvatia.activity.data.model.BaseBean
import com.belvatia.activity.data.model.course.CourseStructureBean
import com.belvatia.activity.data.model.tools.SubjectCateBean
import com.belvatia.activity.data.model.tools.SubjectClassContentBean
import com.belvatia.activity.data.model.tools.SubjectExamBean
import com.belvatia.activity.data.model.tools.SubjectExamResultBean
import com.belvatia.activity.data.model.tools.SubjectExerciseBean
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface SubjectApi {

    /**
     * The units and classes of a textbook: by book_id, or (no book) by edition, grade and term.
     * Null parameters are left out of the query.
     */
    @GET("api/subject/classes")
    fun classCate(
        @Query("edition") edition: Int?,
        @Query("subject") subject: Int,
        @Query("book_id") bookId: Int?,
        @Query("grade") grade: Int?,
        @Query("term") term: Int?
    ): Observable<SubjectCateBean>

    @GET("api/subject/class/contents")
    suspend fun classesList(@Query("class_id") classId: Int): SubjectClassContentBean

    /**
     * The course structure of a whole subject, keyed only by the subject number.
     */
    @GET("api/subject/structure")
    suspend fun subjectDetailData(@Query("subject") subject: Int): CourseStructureBean

    /**
     * Exam questions by content id; the result calls below take the same id.
     */
    @GET("api/subject/exam/questions")
    fun classExerciseDetailData(@Query("content_id") contentId: Int): Observable<SubjectExamBean>

    /**
     * classExerciseResult and liveClassExamResult hit the same path with the same parameter; only
     * the calling style differs.
     */
    @GET("api/subject/exam/result")
    fun classExerciseResult(@Query("content_id") contentId: Int): Observable<SubjectExamResultBean>

    @GET("api/subject/exam/result")
    suspend fun liveClassExamResult(@Query("content_id") contentId: Int): SubjectExamResultBean

    /** exerciseStatus 0 gives the questions to answer, 1 the answered ones with their logs. */
    @GET("api/subject/exercise/questions")
    fun classExerciseDetail(
        @Query("content_id") contentId: Int,
        @Query("status") exerciseStatus: Int
    ): Observable<SubjectExerciseBean>

    /**
     * Sends subject and video_id as form fields; the answer carries only BaseBean's fields.
     */
    @FormUrlEncoded
    @POST("api/subject/video/times")
    suspend fun videoTimes(@Field("subject") subject: Int, @Field("video_id") videoId: Int): BaseBean
}
