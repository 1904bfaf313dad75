/*
 * Retrofit description of two course endpoints as suspend functions. Exam info takes the content
 * id as a String, while the video call takes Int ids; all are sent as query parameters.
 */
package com.belvatia.activity.network.api

import com.belvatia.activity.data.model.course.CourseVideoBean
import com.belvatia.activity.data.model.course.SyncCourseExamInfo
import retrofit2.http.GET
import retrofit2.http.Query

interface CourseApi {

    /** The exam papers (PDF files) of a class content. */
    @GET("api/course/exam_info")
    suspend fun getExamInfo(@Query("content_id") contentId: String): SyncCourseExamInfo

    /** A class video with its in-video questions. */
    @GET("api/course/video")
    suspend fun getCourseVideo(@Query("video_id") videoId: Int, @Query("content_id") contentId: Int): CourseVideoBean
}
