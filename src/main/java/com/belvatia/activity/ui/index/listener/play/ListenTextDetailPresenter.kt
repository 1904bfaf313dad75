/*
 * Drives the listen-and-read player screen. It reads the section, content id, subject and source
 * type from the activity's intent, then uses the section's format to choose between the older
 * single-audio detail and the newer multi-lesson detail. It loads the chosen detail from
 * ListenTextRepository and hands the audio to the shared ListPlayerHelper. Player callbacks return
 * through two listener objects, which update the view, post PlayStateEvent on the EventBus and, on
 * completion, save progress and advance through the lesson list. start must run first, because it
 * registers the listeners and fills the fields that loading depends on; stop saves progress and
 * releases the player.
 */
package com.belvatia.activity.ui.index.listener.play

import android.content.Context
import com.google.gson.Gson
import com.belvatia.activity.createMainScope
import com.belvatia.activity.data.model.Resource
import com.belvatia.activity.data.model.tools.ListenTextDetailBean
import com.belvatia.activity.data.model.tools.ListenTextListBean
import com.belvatia.activity.data.model.tools.NewListenerDetailBean
import com.belvatia.activity.data.model.tools.SubjectQuestionLog
import com.belvatia.activity.eventbus.events.ContentSelectedEvent
import com.belvatia.activity.eventbus.events.LessonCompleteEvent
import com.belvatia.activity.eventbus.events.PlayStateEvent
import com.belvatia.activity.extensions.createScope
import com.belvatia.activity.http.repository.ListenTextRepository
import com.belvatia.activity.http.repository.ResultRepository
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.index.listentext.play.ListenTextPlayControl
import com.belvatia.activity.ui.index.listentext.play.ListenTextPlayView
import com.belvatia.activity.ui.story.play.base.ListPlayerHelper
import com.belvatia.activity.ui.story.play.base.PlayerConfig
import com.belvatia.activity.utils.NetworkUtils
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * The view is cast to ListenTextDetailActivity in start and submitCompleteLog, and to BaseActivity
 * in requestAudio, so the view passed in is expected to be that activity.
 */
class ListenTextDetailPresenter(
    private val context: Context?,
    private val view: ListenTextPlayView
) : ListenTextPlayControl {

    // 听读目录章节
    private var section: ListenTextListBean.Unit.Section? = null
    // 旧版听读详情
    private var detailBean: ListenTextDetailBean? = null
    // 新版听读内容
    private var detailData: NewListenerDetailBean.Data? = null
    // 当前播放课程
    private var currentLesson: NewListenerDetailBean.Lesson? = null
    // 当前播放课程下标
    private var lessonIndex: Int = 0
    // 播放器是否准备完成
    private var prepared = false
    // 章节内容是否已展示
    private var sectionShown = false
    // 已发送课程完成事件
    private var completeEventSent = false
    // id
    private var contentId: Int = -1
    /**
     * Copied from section.id in prepareAudio rather than read from the intent. It is sent
     * alongside contentId to getListenerDetail.
     */
    private var sectionId: Int = -1
    // 学科
    private var subject: Int = 1
    // 是否新版听读格式
    private var isNewFormat = true
    // 步长
    private val seekStepMs: Int = 15 * 1000
    /**
     * Read from the intent extra "fromType" in start, defaulting to -1. getFromType returns it
     * unchanged.
     */
    private var fromType: Int = -1

    /**
     * Receives countdown updates from the timer that setTimer starts on ListPlayerHelper.
     */
    private val progressListener = object : ListPlayerHelper.ProgressListener {
        override fun onProgress(remainingMs: Long) {
            view.updateTiming(remainingMs)
        }

        // When the countdown ends, the view's timer shows zero and the play-state event reports
        // not playing.
        override fun onFinish() {
            view.updateTiming(0)
            EventBus.getDefault().post(PlayStateEvent(false))
        }
    }

    private val playerListener = object : ListPlayerHelper.PlayerListener {
        override fun onStart() {
            EventBus.getDefault().post(PlayStateEvent(false))
            view.onAudioStart()
        }

        // Clamps the reported position to the duration before the view sees it. For example,
        // position 61,200 with duration 61,000 is shown as 61,000 of 61,000.
        override fun onProgress(position: Long, duration: Long) {
            var pos = position

            if (pos >= duration) {
                pos = duration
            }

            view.updateProgress(pos, duration)
        }

        // Saves progress first, so the finished track's position is reported before lessonIndex or
        // the loaded content changes.
        override fun onComplete() {
            EventBus.getDefault().post(PlayStateEvent(false))

            // save Position
            saveProgress()

            // The index advances only while repeat-one is off. Once it reaches the
            // lesson count, loadCurrentContent submits the completion log instead of playing.
            if (!view.isRepeatOne()) {
                // Example: with three lessons, finishing index 2 makes lessonIndex 3.
                // loadCurrentContent then finds 3 >= 3 and submits the completion log instead of
                // playing.
                lessonIndex++
            }

            // 加载听读
            loadCurrentContent()
        }

        // Resume seeking happens only on the first prepare after construction, and only in the old
        // format where detailBean is set. Every prepare, first or not, ends in onResume.
        override fun onPrepared() {
            if (!prepared) {
                detailBean?.let {
                    // determine resume position
                    val resumeSeconds = getResumeSeconds()

                    // 改变播放位置
                    if (resumeSeconds != -1) {
                        // Converts seconds to milliseconds, so 90 seconds becomes a seek to 90,000
                        // ms.
                        ListPlayerHelper.getInstance().seekTo(resumeSeconds * 1000.toLong())
                    }
                }
                prepared = true
            }
            onResume()
        }

        // Called directly from onPrepared and also by the player, so the view's play icon follows
        // isPlaying each time playback resumes or becomes ready.
        override fun onResume() {
            view.updatePlayState(ListPlayerHelper.getInstance().isPlaying())
            EventBus.getDefault().post(PlayStateEvent(true))
        }

        override fun onError(e: java.lang.Exception) {
            EventBus.getDefault().post(PlayStateEvent(false))
            // Falls back to the fixed text when the exception has no localized message.
            view.toast("${e.localizedMessage ?: "未知错误"}")
        }
    }

    /**
     * 加载当前内容(新旧版分开处理)
     */
    private fun loadCurrentContent() {
        // Old format has a single audio. With repeat-one on, the same detail is replayed with
        // restart set to true; with repeat-one off, the section list is shown once, guarded by
        // sectionShown.
        if (!isNewFormat) {
            // 旧版听读
            if (view.isRepeatOne()) {// 播放状态才播放下一篇
                detailBean?.let {
                    view.showDetail(it)
                    playCurrentAudio(view.isRepeatOne())
                }
            } else if (!sectionShown) {
                view.showSection(section, contentId)
                sectionShown = true
            }
        } else {
            // 新版听读 课程播放
            detailData?.apply {
                // Does nothing when detailData or its lesson list is null, for example before
                // loadListenerDetail has succeeded.
                totalLesson?.apply {
                    when {
                        lessonIndex >= size -> {
                            if (!sectionShown) {
                                submitCompleteLog()
                            }
                            return
                        }
                        else -> {
                            // currentLesson must be set before playCurrentAudio, because the
                            // new-format branch there plays currentLesson's textData.
                            currentLesson = this[lessonIndex]
                            view.showLesson(this[lessonIndex], lessonIndex, size)
                            playCurrentAudio(view.isRepeatOne())
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理锁定内容
     */
    private fun handleLockedContent(): Boolean {
        // Returns false when detailBean is null. In the new format detailBean is only set if
        // requestAudio ran, so there this usually lets playback continue. A locked old-format item
        // shows the section list and applies its skip setting instead of playing.
        return detailBean?.let {
            if (it.isLocked) {
                view.showSection(section, contentId)
                applySkipSetting(it)
                true
            } else {
                false
            }
        } ?: false
    }

    /**
     * Playback position
     */
    private fun getPlaybackPosition(): Long {
        return ListPlayerHelper.getInstance().getCurrentPosition()
    }

    /**
     * Save progress
     */
    private fun saveProgress() {
        // Does nothing unless the old-format detail and its data are loaded. Integer division
        // truncates the position, so 14,900 ms is reported as 14 seconds and 900 ms as 0.
        detailBean?.apply {
            data?.apply {
                val currentSec = getPlaybackPosition() / 1000
                PlayerConfig.getInstance().setLastListenTextSectionId(id)

                // 发送内容选择事件
                EventBus.getDefault().post(ContentSelectedEvent(id))

                // Report listen progress
                if (currentSec > 0) {
                    // A position under one second gives currentSec 0 and is not reported. The
                    // section id and ContentSelectedEvent are still stored and posted.
                    ListenTextRepository.getInstanceDelegate().reportListenProgress(id, currentSec)
                }
            }
        }
    }

    /**
     * Get resumePosition
     */
    open fun getResumeSeconds(): Int {
        // The block only evaluates two values and discards them, so this method returns -1 in
        // every case, which onPrepared reads as no resume position.
        section?.apply {
            id
            PlayerConfig.getInstance().getLastListenTextSectionId()
        }
        // 不恢复播放位置
        return -1
    }

    /**
     * load Listener's details
     */
    open fun loadListenerDetail() {
        // Needs at least one id. With a null section, prepareAudio leaves sectionId at -1, so
        // contentId from the intent must be set.
        if (contentId != -1 || sectionId != -1) {
            context?.let {
                if (!NetworkUtils.isNetworkAvailable(it)) {
                    view.toast("无法连接到网络")
                    view.showNetworkUnavailable()
                } else {
                    view.showContentLoading()
                    view.createScope().launch {
                        // The repository is queried with both ids. A success with a null value
                        // leaves the state unchanged.
                        val resource = ListenTextRepository.getInstanceDelegate().getListenerDetail(contentId, sectionId)
                        if (resource.isSuccess) {
                            resource.value?.let {
                                // Resetting lessonIndex to 0 makes every fresh load start at the
                                // first lesson, whatever index was reached before.
                                detailData = it.data
                                // 初始化课程播放为0
                                lessonIndex = 0
                                loadCurrentContent()
                            }
                        }
                        // Checked separately from isSuccess, so any exception on the resource
                        // leads to the error view.
                        resource.exception?.run {
                            view.showError()
                        }
                    }
                    view.showContent()
                }
            }
        }
    }

    /**
     * Request audio
     */
    private fun requestAudio() {
        // Does nothing when context is null. Without a network only a toast is shown, and the
        // audio loading state set just before stays on the view.
        context?.apply {
            view.showAudioLoading()
            // check network
            if (!NetworkUtils.isNetworkAvailable(this)) {
                view.toast("无法连接到网络")
            } else {
                (view as BaseActivity).createMainScope().launch {
                    // The fetch is keyed by section id; a null section sends -1.
                    val resource = fetchDetail()
                    if (resource.isSuccess) {
                        resource.value?.let {
                            // Gives the detail to ListPlayerHelper before playCurrentAudio, and
                            // stores it in detailBean, which saveProgress and the locked check
                            // read.
                            setDetailBean(it)
                            // 展示听读内容
                            view.showDetail(it)
                            playCurrentAudio(false)
                        }
                    }
                    resource.exception?.run {
                        view.showTitle(localizedMessage ?: "未知错误")
                    }
                }
            }
        }
    }

    /**
     * Fetch Listener detail
     */
    private suspend fun fetchDetail(): Resource<ListenTextDetailBean> {
        return ListenTextRepository.getInstanceDelegate().getListenTextDetail(section?.id ?: -1)
    }

    /**
     * Submit complete log
     */
    private fun submitCompleteLog() {
        // Sends a single log entry with score 100 and type 12, the same type passed to
        // postSubjectLog, serialized by Gson as a one-element JSON array.
        view.showLoading()
        val subjectQuestionLog = SubjectQuestionLog()

        subjectQuestionLog.apply {
            contentId = this@ListenTextDetailPresenter.contentId
            score = 100
            log = ""
            type = 12
        }
        val arr = arrayListOf<SubjectQuestionLog>()
        arr.add(subjectQuestionLog)
        val body = Gson().toJson(arr)
        ResultRepository.getInstance().postSubjectLog(
            view as ListenTextDetailActivity,
            contentId,
            12,
            body,
            {
                // completeEventSent lets LessonCompleteEvent be posted at most once per presenter,
                // even if the log is submitted again.
                if (!completeEventSent) {
                    EventBus.getDefault().post(LessonCompleteEvent())
                }
                // Setting sectionShown stops loadCurrentContent from submitting again when another
                // completion runs past the last lesson.
                completeEventSent = true
                view.showSection(section, contentId)
                sectionShown = true
                view.hideLoading()
            },
            { // 请求提交接口 请求失败加载历史内容
                // On failure the section list is still shown and sectionShown set, so passing the
                // last lesson again does not resubmit.
                view.showSection(section, contentId)
                sectionShown = true
                view.hideLoading()
            }
        )
    }

    /**
     * get view
     */
    fun getView(): ListenTextPlayView {
        return view
    }

    /**
     * Apply skip setting
     */
    open fun applySkipSetting(bean: ListenTextDetailBean) {
        // When the detail's data is null, the progress bar receives 1.
        view.setProgressBar(bean.data?.skip ?: 1)
    }

    /**
     * restart is passed straight to ListPlayerHelper.playAudio. PlayStateEvent(true) is posted
     * only when that call returns true.
     */
    private fun playCurrentAudio(restart: Boolean) {
        if (handleLockedContent()) return
        // New format plays the current lesson's textData by its textDataId. Old format plays the
        // detail's audioId and audioUrl.
        if (isNewFormat) {
            currentLesson?.apply {
                textData?.apply {
                    // if start playing success,set icon
                    if (ListPlayerHelper.getInstance().playAudio(
                            textDataId,
                            audioUrl,
                            restart)
                    )
                        EventBus.getDefault().post(PlayStateEvent(true))
                }
            }
        } else {
            detailBean?.apply {
                // if start playing success,set icon
                if (ListPlayerHelper.getInstance().playAudio(
                        audioId,
                        audioUrl,
                        restart)
                )
                    EventBus.getDefault().post(PlayStateEvent(true))
            }
        }
    }

    private fun setDetailBean(detailBean: ListenTextDetailBean) {
        ListPlayerHelper.getInstance().setData(detailBean)
        this.detailBean = detailBean
    }
    
    /**
     * The player listeners are registered before prepareAudio, so callbacks from the first
     * playback reach this presenter. The section comes from the parcelable extra "data".
     */
    override fun start() {
        // set player state
        ListPlayerHelper.getInstance().setState(1)
        // add player listener
        ListPlayerHelper.getInstance().addListener(playerListener)
        ListPlayerHelper.getInstance().addProgressListener(progressListener)
        (view as ListenTextDetailActivity).run {
            section = intent.getParcelableExtra("data")
            contentId = intent.getIntExtra("contentId", -1)
            subject = intent.getIntExtra("subject", 1)
            fromType = intent.getIntExtra("fromType", -1)
            prepareAudio()
        }
    }

    /**
     * Only playerListener is removed here before the player is released.
     */
    override fun stop() {
        // save
        saveProgress()

        // release resources
        ListPlayerHelper.getInstance().removeListener(playerListener)
        ListPlayerHelper.getInstance().release()
    }

    /**
     * Acts only when new-format lessons are loaded. At index 0 it shows a toast and stays on the
     * first lesson.
     */
    override fun previousLesson() {
        detailData?.apply {
            totalLesson?.apply {
                if (lessonIndex <= 0){
                    view.toast("已经是第一篇啦~")
                    return
                }
                lessonIndex--
                loadCurrentContent()
            }
        }
    }

    /**
     * Moves back by 15,000 ms: from 40,000 ms the target is 25,000 ms. Progress is saved first, so
     * the position before the jump is the one reported.
     */
    override fun seekBackward() {
        saveProgress()
        // Seek position
        val currentPos = getPlaybackPosition()
        val seekPos = currentPos - seekStepMs
        ListPlayerHelper.getInstance().seekTo(seekPos)
    }

    /**
     * The inner return leaves the method with the lesson count. Otherwise, with the old format or
     * no lesson list, the count is 1.
     */
    override fun getLessonCount(): Int {
        return if (isNewFormat) {
            detailData?.apply {
                totalLesson?.apply {
                    return this.size
                }
            }
            1
        } else {
            1
        }
    }

    /**
     * Forwards the Int unchanged to the player's seekTo.
     */
    override fun seekTo(percentage: Int) {
        ListPlayerHelper.getInstance().seekTo(percentage)
    }

    override fun setSpeed(speed: Double) {
        ListPlayerHelper.getInstance().setSpeed(speed.toFloat())
    }

    override fun setTimer(timerMs: Long) {
        ListPlayerHelper.getInstance().startCountdown(timerMs)
    }

    override fun pauseAudio() {
        ListPlayerHelper.getInstance().pause()
        EventBus.getDefault().post(PlayStateEvent(false))
    }

    /**
     * isNewFormat is reset to true each time, so a null section is treated as the new format.
     * Otherwise only format 2 counts as new.
     */
    override fun prepareAudio() {
        isNewFormat = true
        section?.apply {
            sectionId = id
            isNewFormat = format == 2
        }
        if (isNewFormat) {
            // 加载新版听读内容
            loadListenerDetail()
        } else {
            // 请求旧版听读音频
            requestAudio()
        }
    }

    /**
     * Moves forward by 15,000 ms, saving progress first, the same way as seekBackward.
     */
    override fun seekForward() {
        // save
        saveProgress()
        // Seek position
        val currentPos = getPlaybackPosition()
        val seekPos = currentPos + seekStepMs
        ListPlayerHelper.getInstance().seekTo(seekPos)
    }

    /**
     * A locked old-format item shows the section list instead of resuming.
     */
    override fun playAudio() {
        if (handleLockedContent()) return
        ListPlayerHelper.getInstance().resume()
        EventBus.getDefault().post(PlayStateEvent(true))
    }

    override fun seekTo(position: Long) {
        ListPlayerHelper.getInstance().seekTo(position)
    }

    /**
     * The old format always reports subject 1. The new format returns the intent's subject, which
     * defaults to 1.
     */
    override fun getSubject(): Int {
        return if (isNewFormat) subject else 1
    }

    override fun getFromType(): Int {
        return fromType
    }

    /**
     * Acts only on loaded new-format lessons. With three lessons, index 1 advances to 2, while
     * index 2 or more shows the last-lesson toast.
     */
    override fun nextLesson() {
        detailData?.apply {
            totalLesson?.apply {
                if (lessonIndex >= size) {
                    view.toast("已经到最后一篇啦~")
                    return
                }
                if (lessonIndex + 1 >= size) {
                    view.toast("已经到最后一篇啦~")
                    return
                } else {
                    lessonIndex++
                    loadCurrentContent()
                }
            }
        }
    }
}
