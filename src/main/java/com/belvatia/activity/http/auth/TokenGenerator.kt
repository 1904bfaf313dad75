/*
 * Builds a request-signing pair from the synchronized clock in whole seconds and the MD5 of the
 * device id followed by that timestamp.
 */
package com.belvatia.activity.http.auth

import com.belvatia.activity.md5
import com.belvatia.activity.utils.AuthKeyHelper
import com.belvatia.activity.utils.SyncTimeHelper

class TokenGenerator private constructor() {

    /**
     * The device id is read once, when the single instance is built, and reused for every token.
     */
    private val deviceId = AuthKeyHelper.getDeviceId()

    fun generateToken(): TokenPair {
        val timestamp = getTimestampSeconds()
        // Key and signature come from the same timestamp string, so the key always matches what
        // was signed.
        return TokenPair(timestamp, sign(timestamp))
    }

    private fun getTimestampSeconds(): String =
            (SyncTimeHelper.instance.currentTimeMillis() / 1000).toString()

    private fun sign(timestamp: String): String {
        return (deviceId + timestamp).md5()
    }

    data class TokenPair(val key: String, val token: String)

    companion object {

        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            TokenGenerator()
        }
    }
}
