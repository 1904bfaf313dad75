/*
 * Wraps a failure as a code and a message, the form BaseRepository gives every error.
 */
package com.belvatia.activity.http.exception

/**
 * An API error carrying the server's code and message. 10000 is the generic/unknown error, 10001 a
 * network failure.
 */
class ApiException(val code: Int, val msg: String = "") : Exception(msg) {

    companion object {
        const val UNKNOWN = 10000
        const val NETWORK = 10001
    }
}
