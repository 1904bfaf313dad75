/*
 * Shows a class video. loadVideo fetches the video data in a coroutine on the main scope and hands
 * it to a VideoFragment in the container. VideoFragment calls onVideoCompleted when playback ends,
 * which posts a single full-score log for the content and broadcasts a ScoreUpdateEvent on
 * success. The completed flag keeps that post to once per screen unless it fails.
 */
package com.belvatia.activity.ui.subject.video

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.belvatia.activity.createMainScope
import com.belvatia.activity.data.model.course.CourseVideoBean
import com.belvatia.activity.data.model.tools.SubjectQuestionLog
import com.belvatia.activity.event.subject.ScoreUpdateEvent
import com.belvatia.activity.http.repository.CourseRepository
import com.belvatia.activity.http.repository.ResultRepository
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.video.VideoFragment
import com.belvatia.activity.utils.NetworkUtils
import com.belvatia.activity.widget.dialog.VideoTaskExitDialog
import com.belvatia.xxb.english.R
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_subject_video.*
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * A class video: loads the video (CourseVideoBean) and shows it in VideoFragment. Watching it to
 * the end posts the content's completion log (type 8) and its new score.
 */
class SubjectVideoActivity : BaseActivity() {

    private var videoId = -1
    private var contentId = -1
    private var videoUniqueId = -1
    private var progressEnable = true
    private var video: CourseVideoBean.Data? = null
    /**
     * True once the completion log has been sent or is on its way; it is reset on failure so a
     * later completion retries.
     */
    private var completed = false

    override fun provideLayout(): Int = R.layout.activity_subject_video

    override fun enableToolbar(): Boolean = false

    override fun enableLightStatusBar(): Boolean = false

    override fun enableMultiStatus(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "同步课视频页"
        videoId = intent.getIntExtra(EXTRA_VIDEO_ID, -1)
        contentId = intent.getIntExtra(EXTRA_CONTENT_ID, -1)
        videoUniqueId = intent.getIntExtra(EXTRA_VIDEO_UNIQUE_ID, -1)
        progressEnable = intent.getBooleanExtra(EXTRA_PROGRESS_ENABLE, true)
        videoBack.setOnClickListener { onBackPressed() }
        // Retry from the multi-state error view reloads the video.
        setRetryClickListener(View.OnClickListener { loadVideo() })
        // After recreation, the fragment manager restores VideoFragment, so the video is loaded
        // only on a first creation.
        if (savedInstanceState == null) loadVideo()
    }

    private fun loadVideo() {
        // Without a network, nothing is requested and the network state is shown.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showNetworkUnavailable()
            return
        }
        showContentLoading()
        createMainScope().launch {
            val resource = CourseRepository.getInstance().getCourseVideo(videoId, contentId)
            val data = resource.value?.data
            // Success needs both the success flag and non-null data. Otherwise any non-empty
            // server message is toasted before the error state shows.
            if (resource.isSuccess && data != null) {
                showContent()
                showVideo(data)
            } else {
                resource.exception?.msg?.takeIf { it.isNotEmpty() }?.let { toast(it) }
                showError()
            }
        }
    }

    private fun showVideo(data: CourseVideoBean.Data) {
        video = data
        // Course id and subsection come from the launch extras; name and length come from the
        // loaded video.
        val sensors = CourseVideoBean.SensorProperties(
            courseId = contentId,
            subsectionId = videoUniqueId,
            subsectionName = data.videoInfo.title,
            length = data.videoInfo.length
        )
        val fragment = VideoFragment.newInstance(data, sensors, progressEnable, data.videoInfo.vipOnly)
        // replace swaps out any earlier fragment, so a retry does not stack players.
        supportFragmentManager.beginTransaction().replace(R.id.videoContainer, fragment).commitAllowingStateLoss()
    }

    /** Watched to the end: the content is done with full marks. */
    fun onVideoCompleted() {
        // A missing content id (-1) posts nothing.
        if (completed || contentId == -1) return
        completed = true
        val log = SubjectQuestionLog().apply {
            contentId = this@SubjectVideoActivity.contentId
            score = 100
            type = VIDEO_CONTENT_TYPE
        }
        // The log is sent as a JSON array of one element. The event carries the new score of 100
        // so listeners can update the content.
        ResultRepository.getInstance().postSubjectQuestionLog(this, contentId, VIDEO_CONTENT_TYPE, Gson().toJson(listOf(log)), {
            EventBus.getDefault().post(ScoreUpdateEvent(contentId, 100, videoUniqueId, video?.videoInfo?.title))
        }, {
            completed = false
        })
    }

    override fun onBackPressed() {
        // Back always asks first; only the leave button finishes.
        VideoTaskExitDialog(this)
            .setLeftButton("离开", View.OnClickListener { finish() })
            .setRightButton("继续学习", null)
            .show()
    }

    companion object {
        private const val EXTRA_VIDEO_ID = "videoId"
        private const val EXTRA_CONTENT_ID = "contentId"
        private const val EXTRA_VIDEO_UNIQUE_ID = "videoUniqueId"
        private const val EXTRA_PROGRESS_ENABLE = "progress_enable"
        private const val VIDEO_CONTENT_TYPE = 8

        fun start(context: Context?, videoId: Int, contentId: Int, videoUniqueId: Int, progressEnable: Boolean) {
            context?.let {
                val intent = Intent(it, SubjectVideoActivity::class.java)
                intent.putExtra(EXTRA_VIDEO_ID, videoId)
                intent.putExtra(EXTRA_CONTENT_ID, contentId)
                intent.putExtra(EXTRA_VIDEO_UNIQUE_ID, videoUniqueId)
                intent.putExtra(EXTRA_PROGRESS_ENABLE, progressEnable)
                it.startActivity(intent)
            }
        }
    }
}
