/*
 * Pairs a result with its failure so coroutine callers branch on isSuccess instead of catching.
 */
package com.belvatia.activity.data.model

import com.belvatia.activity.http.exception.ApiException

/**
 * The outcome of a coroutine repository call: the value on success, or the ApiException it failed
 * with.
 */
class Resource<T>(val value: T? = null, val exception: ApiException? = null) {

    /**
     * Decided by exception alone, so a success may still carry a null value.
     */
    val isSuccess: Boolean
        get() = exception == null

    companion object {
        fun <T> success(value: T) = Resource(value, null)

        fun <T> error(exception: ApiException) = Resource<T>(null, exception)
    }
}
