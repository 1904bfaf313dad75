/*
 * Gives suspend access to WordApi's character-learning endpoints through one lazily created shared
 * instance. Each method forwards its arguments unchanged and wraps the call in safeCall of
 * BaseRepository.
 */
package com.belvatia.activity.http.repository

import com.belvatia.activity.network.api.WordApi

class WordRepository : BaseRepository<WordApi>() {

    companion object {
        @get:JvmName("instanceProperty")
        val instance by lazy { WordRepository() }

        @JvmName("instanceOf")
        fun getInstance() = instance
    }

    suspend fun getKnowCharactersList(contentId: Int) = safeCall {
        suspendApi.getKnowCharactersList(contentId)
    }

    /**
     * A null questionMixId is passed through; Retrofit then leaves that query parameter out.
     */
    suspend fun getCharacterWordDetail(uniqueId: Long, questionMixId: String?) = safeCall {
        suspendApi.getCharacterWordDetail(uniqueId, questionMixId)
    }

    suspend fun updateCharactersLog(
        studentCartId: String, questionMixId: String?, uniqueId: Long, masteryDegree: Int, masteryLevel: Int
    ) = safeCall {
        suspendApi.updateCharactersLog(studentCartId, questionMixId, uniqueId, masteryDegree, masteryLevel)
    }
}
