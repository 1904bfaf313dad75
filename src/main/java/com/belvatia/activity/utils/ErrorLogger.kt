/*
 * Writes error lines to Logcat under one tag, prefixing detail and update failures; a null message
 * logs as "empty".
 */
package com.belvatia.activity.utils

import android.util.Log

object ErrorLogger {

    private const val TAG = "ErrorLogger"

    @JvmStatic
    fun log(msg: String?) {
        Log.e(TAG, msg ?: "empty")
    }

    @JvmStatic
    fun logDetailError(msg: String?) = log("detail: $msg")

    @JvmStatic
    fun logUpdateError(msg: String?) = log("update: $msg")
}
