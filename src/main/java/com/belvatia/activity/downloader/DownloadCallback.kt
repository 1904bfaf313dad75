/*
 * Receives a download's events: its start, progress fractions, the saved file's path on success,
 * cancellation or failure.
 */
package com.belvatia.activity.downloader

/**
 * Download events, all delivered on the main thread. progress runs from 0 to 1.
 */
interface DownloadCallback {
    fun onStart()
    fun onProgress(progress: Float)
    fun onSuccess(path: String?)
    fun onCancel()
    fun onError()
}
