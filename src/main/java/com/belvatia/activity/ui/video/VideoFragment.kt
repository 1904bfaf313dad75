/*
 * Plays a class video in a VideoPlayerView and wires its controls to a VideoPresenter through the
 * VideoFragmentView callbacks. Player events go to playerListener, which updates the controls and
 * forwards state, progress, completion and errors to the presenter. The presenter in turn calls
 * loadVideo, playVideo, showVipTip, showVideoQuestion and the other callbacks. A trial limit and
 * an open video question both hold playback, and resumeVideoPlayback checks both before playing.
 * The video and the progress flag are read from the arguments set in newInstance.
 */
package com.belvatia.activity.ui.video

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.belvatia.activity.data.model.course.CourseVideoBean
import com.belvatia.activity.ui.base.BaseFragment
import com.belvatia.activity.ui.subject.video.SubjectVideoActivity
import com.belvatia.activity.utils.DurationFormatter
import com.belvatia.activity.utils.NetworkUtils
import com.belvatia.activity.widget.video.VideoPlayerView
import com.belvatia.activity.widget.video.VideoQuestionHelper
import com.belvatia.xxb.english.R
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import kotlinx.android.synthetic.main.fragment_video.*

/**
 * The video page: the player (a stand-in view), its controls and overlays, driven by VideoPresenter.
 */
class VideoFragment : BaseFragment(), VideoFragmentView {

    private lateinit var presenter: VideoPresenterContract
    // Trial end in milliseconds; -1 means no limit until showVipTip sets one.
    private var trialLimitMs = -1L
    // True while a video question overlay is open; resumeVideoPlayback will not play during that
    // time.
    private var questionShowing = false
    private var speedIndex = 0
    // Position when a seek-bar drag started, reported together with the end point.
    private var dragFrom = 0L
    // Uses safe calls because the hide may run after the view is gone.
    private val hideTip = Runnable { videoMessageTip?.visibility = View.GONE }

    // The length in the arguments is in seconds: 600 gives 600000 ms, and missing data gives 0.
    private val durationMs: Long
        get() = (arguments?.getParcelable<CourseVideoBean.Data>("video")?.videoInfo?.length ?: 0) * 1000L

    override fun provideLayout(): Int = R.layout.fragment_video

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        videoPlayer.listener = playerListener
        videoSeek.isEnabled = arguments?.getBoolean("progress_enable", true) ?: true
        videoPlay.setOnClickListener {
            // Pausing is reported with false. Playing goes through the presenter with the current
            // position, and the presenter decides whether to play.
            if (videoPlayer.playWhenReady) {
                videoPlayer.pause()
                presenter.onVideoPaused(false)
            } else {
                presenter.onPlaybackStarted(videoPlayer.positionMs)
            }
        }
        videoSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                dragFrom = videoPlayer.positionMs
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // The bar runs from 0 to SEEK_MAX: progress 250 on a 600000 ms video seeks to
                // 150000 ms.
                val to = (seekBar?.progress ?: 0) * videoPlayer.durationMs / SEEK_MAX
                videoPlayer.seekTo(to)
                presenter.seekTo(to)
                presenter.onProgressDragged(dragFrom, to)
            }
        })
        videoSpeed.setOnClickListener {
            // Cycles 1.0, 1.25, 1.5, 2.0, 0.75 and then back to 1.0.
            speedIndex = (speedIndex + 1) % SPEEDS.size
            videoPlayer.speed = SPEEDS[speedIndex]
            videoSpeed.text = "${SPEEDS[speedIndex]}x"
            presenter.onSpeedChanged(SPEEDS[speedIndex])
        }
        videoShare.setOnClickListener { presenter.onShareClick() }
        videoDownload.setOnClickListener { presenter.onDownloadRequested() }
        videoRetry.setOnClickListener {
            videoErrorLayout.visibility = View.GONE
            presenter.onRepairRequested()
        }
        // The presenter is created after the controls are wired and before start. The handlers
        // above only run later, once it is set.
        presenter = VideoPresenter(context, this)
        presenter.start()
        // Starts the first resource load, the same call the retry button makes.
        presenter.onRepairRequested()
    }

    override fun onResume() {
        super.onResume()
        presenter.resume()
    }

    override fun onPause() {
        super.onPause()
        videoPlayer.pause()
        presenter.onVideoPaused(false)
        val atEnd = videoPlayer.state == Player.STATE_ENDED
        // Saves the position in seconds, or 0 once the video has ended so that it starts over next
        // time.
        presenter.saveRecord(if (atEnd) 0 else (videoPlayer.positionMs / 1000).toInt())
    }

    override fun onStop() {
        super.onStop()
        presenter.onStop()
    }

    override fun onDestroyView() {
        presenter.onDestroyView()
        videoPlayer.release()
        videoMessageTip?.removeCallbacks(hideTip)
        super.onDestroyView()
    }

    private val playerListener = object : VideoPlayerView.Listener {
        override fun onStateChanged(playWhenReady: Boolean, state: Int) {
            videoLoading?.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            videoPlay?.setImageResource(if (playWhenReady) R.mipmap.ic_video_pause else R.mipmap.ic_video_play)
            val position = videoPlayer.positionMs
            // Builds an AnalyticsListener.EventTime at the current position with an empty
            // timeline, because the presenter's state callback takes one.
            val eventTime = AnalyticsListener.EventTime(SystemClock.elapsedRealtime(), Timeline.EMPTY, 0, null,
                position, Timeline.EMPTY, 0, null, position, 0)
            presenter.onPlayerStateChanged(eventTime, playWhenReady, state)
        }

        override fun onPosition(positionMs: Long) {
            val duration = videoPlayer.durationMs
            // Skipped while the user holds the bar so a drag is not overwritten; 150000 ms of
            // 600000 ms gives 250.
            if (!videoSeek.isPressed) {
                videoSeek.progress = if (duration > 0) (positionMs * SEEK_MAX / duration).toInt() else 0
            }
            videoCurrent.text = DurationFormatter.formatTime(positionMs / 1000)
            videoDuration.text = DurationFormatter.formatTime(duration / 1000)
            // Past the trial limit, the player pauses, the VIP tip shows and the progress is not
            // reported.
            if (trialOver(positionMs)) {
                videoPlayer.pause()
                presenter.onVideoPaused(false)
                videoVipTip.visibility = View.VISIBLE
                return
            }
            presenter.onProgressUpdate(positionMs / 1000)
        }

        override fun onCompletion() {
            presenter.onVideoPaused(true)
            presenter.onCompletion()
            // Records 0 so the next visit starts at the beginning; when the host is a
            // SubjectVideoActivity, it logs the completion.
            presenter.saveRecord(0)
            showVideoMessageTip("本节视频已学完")
            (activity as? SubjectVideoActivity)?.onVideoCompleted()
        }

        override fun onError(positionMs: Long, e: Exception) {
            val ctx = context ?: return
            // Without a network the presenter retries its repair; otherwise it gets the error with
            // the failing position.
            if (!NetworkUtils.isNetworkAvailable(ctx)) {
                presenter.onRepairRetry()
            } else {
                presenter.onPlaybackError(positionMs, e)
            }
        }
    }

    override fun showLoadResLayout() {
        loadResProgress.progress = 0
        loadResLayout.visibility = View.VISIBLE
    }

    override fun bindLoadResLayout() {
        loadResText.text = "正在准备课程资源…"
        loadResLayout.visibility = View.VISIBLE
    }

    override fun hideLoadResLayout() {
        loadResLayout.visibility = View.GONE
    }

    override fun setLoading(loading: Boolean) {
        videoLoading.visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun setLoadProgress(progress: Float) {
        // progress is a 0 to 1 fraction shown as a percentage.
        loadResProgress.progress = (progress * 100).toInt()
    }

    /** The pre-roll resources are there: the video may play. */
    override fun showCompleteStatus() {
        setLoading(false)
        loadResProgress.progress = 100
        presenter.onVideoLoaded()
    }

    override fun showVipTip(seconds: Long, msg: String) {
        // seconds becomes the trial limit in milliseconds, which onPosition and
        // resumeVideoPlayback check.
        trialLimitMs = seconds * 1000
        videoVipTip.text = msg
        videoVipTip.visibility = View.VISIBLE
    }

    override fun showNetworkError() {
        showError("网络连接失败，请检查网络后重试")
    }

    override fun showErrorView() {
        showError("视频加载失败")
    }

    override fun showLoadError() {
        videoPlayer.stop()
        showError("视频播放出错了")
    }

    private fun showError(msg: String) {
        setLoading(false)
        videoErrorText.text = msg
        videoErrorLayout.visibility = View.VISIBLE
    }

    override fun setProgressTicks(ticks: List<Int>) {
        videoPlayer.setTicks(ticks)
    }

    override fun loadVideo(hdUrl: String?, sdUrl: String?, preferHd: Boolean, title: String) {
        videoTitle.text = title
        // Prefers the requested quality and falls back to the other one; if both are missing or
        // empty, the load error shows.
        val url = (if (preferHd) hdUrl ?: sdUrl else sdUrl ?: hdUrl)
        if (url.isNullOrEmpty()) {
            showErrorView()
            return
        }
        videoErrorLayout.visibility = View.GONE
        // The duration from the arguments goes along with the url.
        videoPlayer.load(url, durationMs)
    }

    override fun restartVideo() {
        videoPlayer.seekTo(0)
    }

    override fun stopVideo() {
        videoPlayer.stop()
    }

    override fun pauseVideo() {
        videoPlayer.pause()
    }

    override fun playVideo() {
        videoPlayer.play()
    }

    // True only when a limit is set and the position has reached it.
    private fun trialOver(positionMs: Long) = trialLimitMs >= 0 && positionMs >= trialLimitMs

    override fun resumeVideoPlayback() {
        // Plays only when the presenter is ready, no question is open and the trial limit has not
        // been reached.
        if (presenter.isReadyToPlay() && !questionShowing && !trialOver(videoPlayer.positionMs)) {
            videoPlayer.play()
        }
    }

    override fun seekTo(positionMs: Long) {
        videoPlayer.seekTo(positionMs)
    }

    override fun showVideoMessageTip(msg: String) {
        videoMessageTip.text = msg
        videoMessageTip.visibility = View.VISIBLE
        // Cancels any pending hide so each message stays up for TIP_MS from the latest call.
        videoMessageTip.removeCallbacks(hideTip)
        videoMessageTip.postDelayed(hideTip, TIP_MS)
    }

    override fun showVideoQuestion(question: CourseVideoBean.VideoQuestionWrapper, end: Long) {
        // Uses the first question that has options; if none has any, nothing is paused or shown.
        val item = question.questions.firstOrNull { !it.options.isNullOrEmpty() } ?: return
        videoPlayer.pause()
        questionShowing = true
        videoQuestionTitle.text = item.title
        videoQuestionOptions.removeAllViews()
        item.options?.forEach { option ->
            val optionView = layoutInflater.inflate(R.layout.layout_video_question_option, videoQuestionOptions, false) as TextView
            optionView.text = option
            optionView.setOnClickListener {
                val score = VideoQuestionHelper.score(item, option)
                toast(if (score > 0) "回答正确" else "回答错误")
                presenter.onVideoQuestionAnswered(item, score)
                questionShowing = false
                videoQuestionLayout.visibility = View.GONE
                // end and start are in seconds, and the player jumps to end only when it lies
                // after start. It then resumes under the usual checks.
                if (end > question.start) videoPlayer.seekTo(end * 1000)
                resumeVideoPlayback()
            }
            videoQuestionOptions.addView(optionView)
        }
        videoQuestionLayout.visibility = View.VISIBLE
    }

    companion object {
        private const val SEEK_MAX = 1000
        private const val TIP_MS = 3000L
        private val SPEEDS = floatArrayOf(1.0f, 1.25f, 1.5f, 2.0f, 0.75f)

        fun newInstance(
            video: CourseVideoBean.Data,
            sensors: CourseVideoBean.SensorProperties,
            progressEnable: Boolean,
            isVipCourse: Boolean
        ): VideoFragment = VideoFragment().apply {
            // Only "video" and "progress_enable" are read in this class.
            arguments = Bundle().apply {
                putParcelable("video", video)
                putParcelable("sensors", sensors)
                putBoolean("progress_enable", progressEnable)
                putBoolean("isVipCourse", isVipCourse)
                putString("id", video.videoInfo.id.toString())
                putString("url", video.videoInfo.hdUrl ?: "")
                putString("sdUrl", video.videoInfo.sdUrl ?: "")
                putInt("size", video.videoInfo.size.toInt())
                putInt("sdSize", video.videoInfo.size.toInt())
                putString("title", video.videoInfo.title ?: "")
                putLong("expire", 0L)
                putBoolean("md5", true)
            }
        }
    }
}
