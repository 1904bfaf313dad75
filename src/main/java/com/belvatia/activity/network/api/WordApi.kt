/*
 * Retrofit description of character learning, used through WordRepository. It covers a content's
 * character list, one character's detail, and a mastery log posted as a form, all as suspend
 * functions.
 */
package com.belvatia.activity.network.api

import com.belvatia.activity.data.model.course.KnowCharactersListBean
import com.belvatia.activity.data.model.course.UpdateCharactersLogResultBean
import com.belvatia.activity.data.model.tools.CharacterWordDetail
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * question_mix_id is nullable in both the detail and log calls, and Retrofit omits it from the
 * query or form body when null. The other ids and mastery values are always sent.
 */
interface WordApi {

    /** The characters to learn in a class content. */
    @GET("api/word/characters")
    suspend fun getKnowCharactersList(@Query("content_id") contentId: Int): KnowCharactersListBean

    /** Strokes, audio and meanings of one character. */
    @GET("api/word/character/detail")
    suspend fun getCharacterWordDetail(
        @Query("unique_id") uniqueId: Long,
        @Query("question_mix_id") questionMixId: String?
    ): CharacterWordDetail

    /** Records how well a character is mastered (degree 0..100, level). */
    @FormUrlEncoded
    @POST("api/word/character/log")
    suspend fun updateCharactersLog(
        @Field("student_cart_id") studentCartId: String,
        @Field("question_mix_id") questionMixId: String?,
        @Field("unique_id") uniqueId: Long,
        @Field("mastery_degree") masteryDegree: Int,
        @Field("mastery_level") masteryLevel: Int
    ): UpdateCharactersLogResultBean
}
