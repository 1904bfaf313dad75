/*
 * Starts the two offline downloads for one course video through XXBDownloader, and names both
 * files after videoInfo.id. The pre-roll zip goes into the cache dir's video_dot folder, and its
 * progress is passed to a PreRollDownloadListener. The mp4 goes into the files dir's videos
 * folder, and its outcome is shown only as toasts. In downloadPreRoll, onStart always comes first
 * and every ending path calls onFinish: no URL, success, cancel and error alike. A caller waiting
 * on onFinish therefore learns that the step is over, not whether the package arrived.
 */
package com.belvatia.activity.widget.video

import com.belvatia.activity.AppLike
import com.belvatia.activity.data.model.course.CourseVideoBean
import com.belvatia.activity.downloader.DownloadCallback
import com.belvatia.activity.downloader.XXBDownloader
import com.belvatia.activity.showToast
import java.io.File

/**
 * The video panel's two downloads: the pre-roll package that must be there before the video
 * plays, and the video file itself for watching offline.
 */
object VideoPanelHelper {

    /** Pre-roll progress: started, downloading, progress (0..1), and done (also when it failed). */
    interface PreRollDownloadListener {
        /**
         * Sent before the URL is checked, so it comes even when no download follows.
         */
        fun onStart()
        fun onFinish()
        fun onDownloadStart()
        fun onProgress(progress: Float)
    }

    object Downloads {

        /**
         * The listener gets onStart, then either onFinish alone or onDownloadStart, progress and
         * onFinish.
         */
        fun downloadPreRoll(data: CourseVideoBean.Data, listener: PreRollDownloadListener) {
            listener.onStart()
            val url = data.videoDotZipInfo?.url
            // With no pre-roll URL, nothing is downloaded and the video can go ahead at once.
            if (url.isNullOrEmpty()) {
                listener.onFinish()
                return
            }
            // The target path is cacheDir/video_dot/<id>.zip. Code that reads the package must
            // rebuild this same path, because the path handed to onSuccess is dropped.
            XXBDownloader.of().download(url, File(AppLike.getContext().cacheDir, "video_dot"), "${data.videoInfo.id}.zip", object : DownloadCallback {
                override fun onStart() {
                    listener.onDownloadStart()
                }

                override fun onProgress(progress: Float) {
                    listener.onProgress(progress)
                }

                override fun onSuccess(path: String?) {
                    listener.onFinish()
                }

                override fun onCancel() {
                    listener.onFinish()
                }

                override fun onError() {
                    listener.onFinish()
                }
            })
        }

        fun download(data: CourseVideoBean.Data) {
            val context = AppLike.getContext()
            // The HD URL is used when it is non-empty, otherwise the SD one. For example, hdUrl ""
            // with sdUrl "s" gives "s", and hdUrl null with sdUrl null ends in the toast below.
            val url = data.videoInfo.hdUrl?.takeIf { it.isNotEmpty() } ?: data.videoInfo.sdUrl
            if (url.isNullOrEmpty()) {
                showToast(context, "视频丢失了哦～")
                return
            }
            // Saved as filesDir/videos/<id>.mp4, so the same video always maps to the same file
            // name.
            XXBDownloader.of().download(url, File(context.filesDir, "videos"), "${data.videoInfo.id}.mp4", object : DownloadCallback {
                override fun onStart() {
                    showToast(context, "开始下载")
                }

                // Progress and cancel are ignored, so a cancelled download shows no toast.
                override fun onProgress(progress: Float) {
                }

                override fun onSuccess(path: String?) {
                    showToast(context, "下载完成")
                }

                override fun onCancel() {
                }

                override fun onError() {
                    showToast(context, "下载失败")
                }
            })
        }
    }
}
