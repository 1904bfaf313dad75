/*
 * Drives a course video fragment through the VideoFragmentView it is given, keeping playback state
 * and analytics in one object. start must run first: it fills the id, URLs, title and signing
 * fields from fragment arguments or the video bean, and creates the watch time tracker. loadVideo
 * then picks the HD or SD stream, signs both URLs, and restores the saved position through
 * processVideoRecord. Player callbacks feed back in to show timed questions, forward play and
 * pause to listeners, send analytics events and reload through the host repairer on errors. The
 * flags adPlaying, videoLoaded, record and lastQuestionStart carry state between these callbacks.
 */
package com.belvatia.activity.ui.video

import android.content.Context
import android.text.TextUtils
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.belvatia.activity.AppLike
import com.belvatia.activity.config.ApiConfig
import com.belvatia.activity.createDetachedIoScope
import com.belvatia.activity.data.db.VideoRecordDao
import com.belvatia.activity.data.model.course.CourseVideoBean
import com.belvatia.activity.data.model.entity.VideoRecord
import com.belvatia.activity.extensions.mainScope
import com.belvatia.activity.http.repository.CommonRepository
import com.belvatia.activity.md5
import com.belvatia.activity.sensors.Analytics
import com.belvatia.activity.sensors.VideoListener
import com.belvatia.activity.sensors.WatchTimeTracker
import com.belvatia.activity.showToast
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.video.repair.PlaybackSeekRequest
import com.belvatia.activity.ui.video.repair.VideoHostRepairer
import com.belvatia.activity.utils.AuthKeyHelper
import com.belvatia.activity.utils.NetworkUtils
import com.belvatia.activity.utils.SyncTimeHelper
import com.belvatia.activity.widget.video.VideoPanelHelper
import com.belvatia.activity.widget.video.VideoQuestionHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.DecimalFormat

/**
 * The context may be null; every path that needs it (loading, pre-roll download, error repair)
 * does nothing without it.
 */
class VideoPresenter(private val context: Context?, private val view: VideoFragmentView) : VideoPresenterContract {

    private var videoData: CourseVideoBean.Data? = null
    private var sensorProperties: CourseVideoBean.SensorProperties? = null
    /**
     * Chooses whether loadVideo calls stopVideo (true) or pauseVideo (false) after restarting.
     */
    private var progressEnabled = true
    private var vipCourse = false
    private var videoId = ""
    private var url = ""
    private var sdUrl = ""
    private var title = ""
    /**
     * When true, URLs get an auth_key and SyncTimeHelper is told about resume and pause; start
     * forces it to true whenever a video bean is present.
     */
    private var md5Check = true
    /**
     * Goes into both the hashed string and the auth_key; reset to 0 when the video bean supplies
     * the URLs.
     */
    private var expireTime = 0L
    /**
     * Position of the question last shown, or -1; it stops onProgressUpdate from showing the same
     * question again while the position is unchanged.
     */
    private var lastQuestionStart = -1L
    /**
     * start adds the WatchTimeTracker here, and only when sensor properties exist; these listeners
     * get play, pause, completion and destroy events.
     */
    private val listeners = arrayListOf<VideoListener>()
    private var watchTimeTracker: WatchTimeTracker? = null
    /**
     * Holds the restored record until the first ready-and-playing state, which shows the resume
     * tip once and then clears it.
     */
    private var record: VideoRecord? = null
    /**
     * Set while the pre-roll download path runs; it stops processVideoRecord from resuming
     * playback under it.
     */
    private var adPlaying = false
    /**
     * Set only by onVideoLoaded; isReadyToPlay reads it when the video has pre-roll zip info.
     */
    private var videoLoaded = false
    private var seekSeconds: Int = -1
    private var currentQuestion: CourseVideoBean.VideoQuestionWrapper? = null

    /**
     * Forwards pre-roll download events straight to the presenter's view: the load layout, the
     * completed state, the loading flag and the progress value.
     */
    private class PreRollDownloadCallback(val data: CourseVideoBean.Data, val presenter: VideoPresenter) : VideoPanelHelper.PreRollDownloadListener {

        override fun onStart() {
            presenter.view.showLoadResLayout()
        }

        override fun onFinish() {
            presenter.view.showCompleteStatus()
        }

        override fun onDownloadStart() {
            presenter.view.setLoading(true)
        }

        override fun onProgress(progress: Float) {
            presenter.view.setLoadProgress(progress)
        }

    }

    /**
     * Only VIP courses watched by non-VIP users get the tip; the 30 seconds is passed to the view
     * and also put into the message text.
     */
    private fun showVipToast() {
        if (vipCourse && !AppLike.userInfo().isVip()) {
            val time = 30L
            view.showVipTip(time, "视频为VIP会员专享，非会员用户可免费试看${time}秒")
        }
    }

    /**
     * Built on first use and kept for the presenter's life; onCompletion resets it.
     */
    private val videoRepairer by lazy { VideoHostRepairer() }

    /**
     * Shows the network error view only while the repairer still reports that a retry is allowed.
     */
    override fun onRepairRetry() {
        if (videoRepairer.canRetry()) {
            view.showNetworkError()
        }
    }

    /**
     * Called when the resources have finished loading; it marks the video loaded, draws the
     * question ticks and resumes playback.
     */
    override fun onVideoLoaded() {
        view.hideLoadResLayout()
        videoLoaded = true
        view.setProgressTicks(questionStartTimes)
        view.resumeVideoPlayback()
        showVipToast()
    }

    /**
     * Only wrappers with at least one question give a tick, and the start is scaled by 1000, so a
     * start of 45 becomes a tick at 45000.
     */
    private val questionStartTimes: List<Int>
        get() {
            val times = arrayListOf<Int>()
            videoData?.videoQuestion?.forEach {
                if (it.questions.firstOrNull() != null) {
                    times.add(it.start.toInt() * 1000)
                }
            }
            return times
        }

    /**
     * Non-VIP users of a VIP course get no saved position unless the pre-roll is playing. In that
     * case playback resumes at once.
     */
    private fun processVideoRecord() {
        if (vipCourse && !AppLike.userInfo().isVip() && !adPlaying) {
            view.resumeVideoPlayback()
            showVipToast()
            return
        }
        try {
            view.mainScope.launch {
                // Empty ids and "-1" skip the database lookup; the read itself runs on a detached
                // IO scope and is awaited on the view's main scope.
                val record = if (videoId.length > 0 && videoId != "-1") {
                    createDetachedIoScope(this).async {
                        VideoRecordDao.getRecord(videoId.toLong())
                    }.await()
                } else {
                    null
                }
                if (record != null && record.seconds > 0) {
                    this@VideoPresenter.record = record
                    this@VideoPresenter.seekSeconds = record.seconds
                    if (this@VideoPresenter.seekSeconds > 0) {
                        seekToRecord(record)
                        // The tracker is moved to actualSeconds while the player seeks to seconds
                        // in milliseconds; a record of 90 seconds seeks to 90000.
                        view.seekTo(record.seconds * 1000L)
                        if (!adPlaying) {
                            view.resumeVideoPlayback()
                            showVipToast()
                        }
                    }
                } else {
                    if (!adPlaying) {
                        view.resumeVideoPlayback()
                        showVipToast()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (!adPlaying) {
                view.resumeVideoPlayback()
                showVipToast()
            }
        }
    }
    
    /**
     * Loads the main video first and then starts the pre-roll download, with adPlaying already
     * true so processVideoRecord does not resume playback.
     */
    private fun playVideoDotZip() {
        videoData?.also { data ->
            context?.also {
                adPlaying = true
                loadVideo()
                view.bindLoadResLayout()
                VideoPanelHelper.Downloads.downloadPreRoll(data, PreRollDownloadCallback(data, this))
            }
        }
    }
    
    /**
     * Does nothing when no video bean was supplied.
     */
    override fun onDownloadRequested() {
        videoData?.also {
            VideoPanelHelper.Downloads.download(it)
        }
    }

    /**
     * Moves only the watch time tracker; it does not seek the view.
     */
    override fun seekTo(position: Long) {
        watchTimeTracker?.updatePosition(position)
    }

    /**
     * Needs at least one of the two URLs, or it shows the error view and stops. Otherwise it
     * restarts the player before loading new media.
     */
    override fun loadVideo() {
        context?.also {
            val urlEmpty = url.isEmpty() && sdUrl.isEmpty()
            if (urlEmpty) {
                view.toast("视频丢失了哦～")
                view.showErrorView()
                return
            }
            view.restartVideo()
            if (progressEnabled) {
                view.stopVideo()
            } else {
                view.pauseVideo()
            }
            // Non-VIP users of a VIP course get playVideo called before loading, so the trial
            // starts playing.
            if (!AppLike.userInfo().isVip() && vipCourse) {
                view.playVideo()
            }
            if (NetworkUtils.isNetworkAvailable(it)) {
                val isWifi = NetworkUtils.isWifi(it)
                // 1 plays the HD stream: on wifi when it exists, on mobile data only when there is no SD stream
                val type = when {
                    isWifi && url.isNotEmpty() -> 1
                    !isWifi && sdUrl.isEmpty() -> 1
                    else -> 2
                }

                // Both signed URLs are always passed, and the boolean only picks one. On mobile
                // data with both URLs set, type is 2, so the SD stream plays; on wifi with only an
                // SD URL, type is also 2.
                view.loadVideo(buildAuthUrl(url), buildAuthUrl(sdUrl), type == 1, title)
                view.setProgressTicks(questionStartTimes)
                // Runs after the new media is loaded, so the restored seek applies to it.
                processVideoRecord()
                if (!isWifi) {
                    view.showVideoMessageTip("正在使用移动网络播放")
                }
            } else {
                showToast(context, "当前无网络")
                view.showErrorView()
            }
        }
    }

    /**
     * Without pre-roll zip info the video counts as ready at once; with it, it waits for
     * onVideoLoaded.
     */
    override fun isReadyToPlay(): Boolean {
        return videoData?.videoDotZipInfo?.let {
            videoLoaded
        } ?: true
    }

    override fun onCompletion() {
        videoRepairer.reset()
        listeners.forEach {
            it.onCompletion()
        }
    }

    /**
     * Any state other than ready-while-playing, including buffering, counts as a pause. A record
     * of 125 seconds shows the tip as 02:05.
     */
    override fun onPlayerStateChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, playbackState: Int) {
        if (playbackState == Player.STATE_READY && playWhenReady) {
            listeners.forEach {
                it.onPlay()
            }
            record?.apply {
                val minutes = seconds / 60
                val sec = seconds % 60
                view.showVideoMessageTip("已为您定位至 ${DecimalFormat("00").format(minutes)}:${DecimalFormat("00").format(sec)}")
            }
            record = null
        } else {
            listeners.forEach {
                it.onPause()
            }
        }
    }

    /**
     * Stores the resume time in epoch seconds; onVideoPaused subtracts it to get the watched
     * length.
     */
    override fun resume() {
        if (md5Check) {
            SyncTimeHelper.instance.onResume(8)
        }
        sensorProperties?.also { properties ->
            properties.lastResumeSeconds = (System.currentTimeMillis() / 1000).toInt()
            val json = JSONObject()
            json.put("course_id_str", properties.courseId.toString())
            json.put("subsection_id_str", properties.subsectionId.toString())
            json.put("subsection_name", properties.subsectionName)
            json.put("video_id_str", videoId)
            json.put("video_title", title)
            json.put("course_type", properties.courseType)
            Analytics.track("a_event_video_start", json)
        }
    }

    /**
     * Fragment arguments are read only when the view is a VideoFragment; a video bean then
     * replaces the id, URLs, title and signing fields read from them.
     */
    override fun start() {
        val fragment = view as? VideoFragment
        if (fragment != null) {
            val arguments = fragment.arguments
            videoData = arguments?.getParcelable("video")
            sensorProperties = arguments?.getParcelable("sensors")
            progressEnabled = arguments?.getBoolean("progress_enable", true) ?: true
            vipCourse = arguments?.getBoolean("isVipCourse", false) ?: false
            videoId = arguments?.getString("id") ?: ""
            url = arguments?.getString("url") ?: ""
            sdUrl = arguments?.getString("sdUrl") ?: ""
            arguments?.getInt("size")
            arguments?.getInt("sdSize")
            title = arguments?.getString("title") ?: ""
            expireTime = arguments?.getLong("expire") ?: 0L
            md5Check = arguments?.getBoolean("md5") ?: true
        }
        videoData?.also { data ->
            videoId = data.videoInfo.id.toString()
            url = data.videoInfo.hdUrl ?: ""
            sdUrl = data.videoInfo.sdUrl ?: ""
            data.videoInfo.size
            title = data.videoInfo.title ?: ""
            expireTime = 0
            md5Check = true
        }
        // Without sensor properties no tracker exists, so saved watch time is 0 and the seek calls
        // only reach the view.
        sensorProperties?.apply {
            val json = JSONObject()
            json.put("videoID", videoId)
            json.put("video_title", this@VideoPresenter.title)
            json.put("video_length", length)
            json.put("is_today_course", isTodayCourse)
            Analytics.track("a_event_enter_course_video", json)
            val tracker = WatchTimeTracker(this)
            listeners.add(tracker)
            watchTimeTracker = tracker
        }
    }

    // Signs the URL with an auth_key when md5 checking is enabled
    private fun buildAuthUrl(url: String): String? {
        // With signing off, the URL comes back unchanged even when empty; with signing on, an
        // empty URL becomes null.
        if (!md5Check) {
            return url
        }
        if (TextUtils.isEmpty(url)) {
            return null
        }
        // The fixed host prefix is removed so the hash covers the rest of the URL. The string
        // passed to md5 is path-expireTime-0-0-key, and the query becomes
        // auth_key=expireTime-0-0-hash, for example auth_key=0-0-0-hash when expireTime is 0.
        val encryptUrl = url.replace("http://video.example", "")
        val md5 = md5("$encryptUrl-$expireTime-0-0-${AuthKeyHelper.generateKey()}")
        return "$url?auth_key=$expireTime-0-0-$md5"
    }

    /**
     * Non-positive positions and the position already handled are ignored. Resetting to -1 lets a
     * question show again once playback moves away and comes back.
     */
    override fun onProgressUpdate(position: Long) {
        if (position <= 0) {
            return
        }
        if (position == lastQuestionStart) {
            return
        }
        lastQuestionStart = -1
        videoData?.apply {
            videoQuestion?.forEach {
                // A question is shown only when its start equals the position exactly and
                // VideoQuestionHelper accepts it. When several wrappers share a start, the first
                // valid one blocks the rest.
                if (it.start == position && lastQuestionStart != position) {
                    if (VideoQuestionHelper.isValid(it)) {
                        lastQuestionStart = position
                        currentQuestion = it
                        view.showVideoQuestion(it, it.end)
                    }
                }
            }
        }
    }

    /**
     * Resumes playback whatever position is given.
     */
    override fun onPlaybackStarted(position: Long) {
        view.resumeVideoPlayback()
    }

    /**
     * The pause event is sent only after resume has set lastResumeSeconds; resuming at 1000 and
     * pausing at 1075 reports 75 seconds watched.
     */
    override fun onVideoPaused(isComplete: Boolean) {
        if (md5Check) {
            SyncTimeHelper.instance.onPause(8)
        }
        sensorProperties?.apply {
            if (lastResumeSeconds != -1) {
                val json = JSONObject()
                json.put("course_id_str", courseId.toString())
                json.put("subsection_id_str", subsectionId.toString())
                json.put("subsection_name", subsectionName)
                json.put("video_id_str", this@VideoPresenter.videoId)
                json.put("video_title", this@VideoPresenter.title)
                json.put("course_type", courseType)
                json.put("video_length", length)
                json.put("is_complete", isComplete)
                json.put("watch_video_length", System.currentTimeMillis() / 1000 - lastResumeSeconds)
                Analytics.track("a_event_video_pause", json)
            }
        }
    }

    /**
     * Without pre-roll zip info it clears adPlaying and reloads directly; otherwise it goes
     * through the pre-roll download again.
     */
    override fun onRepairRequested() {
        if (videoData?.videoDotZipInfo == null) {
            adPlaying = false
            loadVideo()
        } else {
            playVideoDotZip()
        }
    }

    /**
     * The speed is sent as text, so 1.5 becomes 1.5x.
     */
    override fun onSpeedChanged(speed: Float) {
        sensorProperties?.apply {
            val json = JSONObject()
            json.put("subsection_id_str", subsectionId.toString())
            json.put("speed", speed.toString() + "x")
            json.put("is_vip", AppLike.userInfo().isVip())
            Analytics.track("click_speed_button", json)
        }

    }

    /**
     * Both positions go from milliseconds to whole seconds; 65400 becomes 65.
     */
    override fun onProgressDragged(position: Long, seekPosition: Long) {
        sensorProperties?.apply {
            val json = JSONObject()
            json.put("subsection_id_str", subsectionId.toString())
            json.put("drag_length", (position / 1000).toString())
            json.put("drop_length", (seekPosition / 1000).toString())
            json.put("is_vip", AppLike.userInfo().isVip())
            Analytics.track("drag_and_drop_video", json)
        }
    }

    override fun onStop() {
    }

    /**
     * Nothing is saved for non-VIP users of a VIP course, or for an empty or "-1" id. The write
     * runs on GlobalScope, so it is not tied to the view's scope.
     */
    override fun saveRecord(seconds: Int) {
        if (vipCourse && !AppLike.userInfo().isVip()) {
            return
        }
        GlobalScope.launch {
            if (videoId.length > 0 && videoId != "-1") {
                VideoRecordDao.saveRecord(videoId.toLong(), seconds, watchTimeTracker?.getWatchTime() ?: 0)
            }
        }
    }

    /**
     * Uses actualSeconds from the record, not the seconds value the player seeks to.
     */
    fun seekToRecord(record: VideoRecord) {
        watchTimeTracker?.updatePosition(record.actualSeconds.toLong())
    }

    /**
     * If the repairer accepts the error, it reloads the repaired URLs, signed again, seeks back to
     * the failing position and resumes. Here HD is chosen by wifi alone, not by the rule in
     * loadVideo.
     */
    override fun onPlaybackError(position: Long, e: Exception) {
        if (videoRepairer.canRepair(e)) {
            if (context != null) {
                val req = PlaybackSeekRequest(this.url, this.sdUrl, position)
                val repaired = videoRepairer.repair(req)
                view.loadVideo(buildAuthUrl(repaired.url), buildAuthUrl(repaired.sdUrl), NetworkUtils.isWifi(context), title)
                view.setProgressTicks(questionStartTimes)
                view.seekTo(position)
                view.resumeVideoPlayback()
            }
        } else {
            view.showLoadError()
        }
    }

    override fun onVideoQuestionAnswered(question: CourseVideoBean.VideoQuestion, score: Int) {
        sensorProperties?.apply {
            val json = JSONObject()
            json.put("subsection_id_str", subsectionId.toString())
            json.put("video_id_str", videoId)
            json.put("is_vip", AppLike.userInfo().isVip())
            // Counts question wrappers, not the questions inside each one.
            json.put("question_num", videoData?.videoQuestion?.size ?: 0)
            json.put("score", score)
            json.put("video_question_id", question.qid)
            Analytics.track("video_question_record", json)
        }
    }

    override fun onDestroyView() {
        listeners.forEach {
            it.onDestroy()
        }
    }

    /**
     * The share URL uses -1 for a missing user id, and is_new is 1 only when a video bean is
     * present.
     */
    override fun onShareClick() {
        CommonRepository.instance.logEvent("H_E_LessonShareVideoBtnClick")
        context?.apply {
            if (this is BaseActivity) {
                val shareUrl = ApiConfig.shareVideoUrl() + "?inviter_user_id=${AppLike.userInfo().userId() ?: "-1"}&parameter=$videoId&is_new=${if (videoData != null) 1 else 0}"
            }
        }
    }

}
