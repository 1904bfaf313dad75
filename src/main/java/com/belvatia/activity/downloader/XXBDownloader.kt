/*
 * Downloads one file per download call through a shared OkHttp client and reports through
 * DownloadCallback. The request runs on OkHttp's worker threads, where save streams the body into
 * the .part file. Every callback is posted to the main thread through mainHandler, so UI code can
 * act on it directly. Relative URLs are resolved through ApiConfig first. Any IOException while
 * saving deletes the .part file and reports onError.
 */
package com.belvatia.activity.downloader

import android.os.Handler
import android.os.Looper
import com.belvatia.activity.config.ApiConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * Downloads a file over OkHttp into dir/fileName. The file is written next to its place under a
 * ".part" name and renamed when complete, so a broken download never leaves a half file behind.
 */
class XXBDownloader private constructor() {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun download(url: String?, dir: File, fileName: String, callback: DownloadCallback) {
        // onStart is posted before the URL is checked, so a bad URL gives onStart followed by
        // onError.
        mainHandler.post { callback.onStart() }
        val request = try {
            // A null url becomes an empty relative path. OkHttp's url() throws
            // IllegalArgumentException for a string it cannot parse.
            Request.Builder().url(absolute(url ?: "")).build()
        } catch (e: IllegalArgumentException) {
            mainHandler.post { callback.onError() }
            return
        }
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callback.onError() }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val file = save(response, dir, fileName) { progress ->
                        mainHandler.post { callback.onProgress(progress) }
                    }
                    mainHandler.post { callback.onSuccess(file.absolutePath) }
                } catch (e: IOException) {
                    File(dir, "$fileName.part").delete()
                    mainHandler.post { callback.onError() }
                } finally {
                    // Closing the response in finally frees the connection on every path, errors
                    // included.
                    response.close()
                }
            }
        })
    }

    private fun absolute(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url else ApiConfig.url(url)

    private fun save(response: Response, dir: File, fileName: String, progress: (Float) -> Unit): File {
        val body = response.body()
        // A non-2xx answer, such as 404, reaches onError through the same catch as a write
        // failure.
        if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code()}")
        if (!dir.exists() && !dir.mkdirs()) throw IOException("cannot create $dir")
        val target = File(dir, fileName)
        val part = File(dir, "$fileName.part")
        // contentLength is -1 when the server sends no length, and then no percent updates are
        // sent.
        val total = body.contentLength()
        var done = 0L
        var lastReported = -1
        body.byteStream().use { input ->
            part.outputStream().use { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                    done += read
                    if (total > 0) {
                        // For example, a total of 50000 with 8192 bytes done gives 16, so
                        // progress(0.16) is reported. A percent equal to the last one is skipped,
                        // so at most 101 updates are posted.
                        val percent = (done * 100 / total).toInt()
                        if (percent != lastReported) {
                            lastReported = percent
                            progress(percent / 100f)
                        }
                    }
                }
            }
        }
        // The old file is removed first because renameTo can fail when the target already exists.
        if (target.exists()) target.delete()
        if (!part.renameTo(target)) throw IOException("cannot rename to $target")
        // With an unknown length, the only progress report is 1, sent after the rename.
        if (total <= 0) progress(1f)
        return target
    }

    companion object {
        private val client by lazy { OkHttpClient() }
        private val instance by lazy { XXBDownloader() }

        @JvmStatic
        fun of(): XXBDownloader = instance
    }
}
