/*
 * Reaches the course endpoints of CourseApi through one shared instance that lazy creates on first
 * use. Each suspend method forwards its arguments unchanged and runs the request inside safeCall
 * of BaseRepository.
 */
package com.belvatia.activity.http.repository

import com.belvatia.activity.network.api.CourseApi

class CourseRepository : BaseRepository<CourseApi>() {

    companion object {
        @get:JvmName("instanceProperty")
        val instance by lazy { CourseRepository() }

        @JvmName("instanceOf")
        fun getInstance() = instance
    }

    suspend fun getExamInfo(contentId: String) = safeCall {
        suspendApi.getExamInfo(contentId)
    }

    suspend fun getCourseVideo(videoId: Int, contentId: Int) = safeCall {
        suspendApi.getCourseVideo(videoId, contentId)
    }
}
