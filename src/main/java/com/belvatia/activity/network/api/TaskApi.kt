/*
 * Retrofit description of task rewards and completion, all as form posts. addTaskCoins answers
 * with TaskCoinData inside DataBean, while the scholar and completion calls return only a
 * BaseBean.
 */
package com.belvatia.activity.network.api

import com.belvatia.activity.data.model.BaseBean
import com.belvatia.activity.data.model.DataBean
import com.belvatia.activity.data.model.common.TaskCoinData
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface TaskApi {

    /**
     * A null task is left out of the form body, while subsection_id and star are always sent.
     */
    @FormUrlEncoded
    @POST("api/task/scholar")
    suspend fun subSectionScholar(
        @Field("subsection_id") subsectionId: Long,
        @Field("star") star: Int,
        @Field("task") task: String?
    ): BaseBean

    /**
     * printNum and subsectionId may be null and are then omitted. taskId, totalTime, version and
     * type are always sent.
     */
    @FormUrlEncoded
    @POST("api/task/coins")
    fun addTaskCoins(
        @Field("task_id") taskId: String,
        @Field("print_num") printNum: String?,
        @Field("total_time") totalTime: Int,
        @Field("subsection_id") subsectionId: Int?,
        @Field("version") version: String,
        @Field("type") type: Int
    ): Observable<DataBean<TaskCoinData>>

    @FormUrlEncoded
    @POST("api/task/complete")
    fun completeNewerTask(@Field("task_id") taskId: String): Observable<BaseBean>
}
