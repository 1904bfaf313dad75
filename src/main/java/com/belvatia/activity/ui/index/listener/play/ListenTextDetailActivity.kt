/*
 * Plays a listen-text lesson and shows its lyrics, progress, timer, speed and play mode, passing
 * user actions to a ListenTextPlayControl presenter created in onCreate; the presenter reports
 * back through the ListenTextPlayView and LocalSentenceListener callbacks. Each detail or lesson
 * the presenter delivers rebuilds the lyric pager through setupPager, and the data and playback
 * position reach the lyric fragments through EventBus posts and adapter calls. Seconds spent in
 * the foreground build up in playedSeconds between onResume and onPause and are handed to the
 * result screen when a section ends. A lesson that arrives while the activity is paused is held
 * and shown in onResume.
 */
package com.belvatia.activity.ui.index.listener.play

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.SeekBar

import com.gyf.immersionbar.ImmersionBar
import com.belvatia.activity.data.model.tools.ListenTextDetailBean
import com.belvatia.activity.data.model.tools.ListenTextListBean
import com.belvatia.activity.data.model.tools.NewListenerDetailBean
import com.belvatia.activity.data.store.AppStore
import com.belvatia.activity.doOnPageSelected
import com.belvatia.activity.extensions.addOnClickListener
import com.belvatia.activity.image.XXBImageLoader
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.browser.BrowserActivity
import com.belvatia.activity.ui.index.listener.ListenerTextResultActivity
import com.belvatia.activity.ui.index.listentext.play.ListenTextPlayControl
import com.belvatia.activity.ui.index.listentext.play.ListenTextPlayView
import com.belvatia.activity.ui.index.listentext.play.ListenerPlayLrcFragment
import com.belvatia.activity.ui.story.play.base.ListPlayerHelper
import com.belvatia.activity.ui.story.play.base.LocalSentenceListener
import com.belvatia.activity.utils.DurationFormatter
import com.belvatia.activity.utils.SyncTimeHelper
import com.belvatia.activity.web.WebUrlHelper
import com.belvatia.activity.widget.AudioPlayButton
import com.belvatia.activity.widget.dialog.ConfirmDialog
import com.belvatia.activity.widget.dialog.StoryTimerDialog
import com.belvatia.exomedia.util.TimeTextFormatter
import com.belvatia.xxb.english.R as XxbR
import kotlinx.android.synthetic.main.activity_tools_listener_detial.*

import org.greenrobot.eventbus.EventBus

class ListenTextDetailActivity : BaseActivity(), ListenTextPlayView, LocalSentenceListener {

    /**
     * Created near the end of onCreate and stopped in onDestroy, so every use goes through a
     * null-safe call.
     */
    private var presenter: ListenTextPlayControl? = null
    /**
     * True from the start of a seek-bar drag until its release, so updateProgress leaves the thumb
     * alone during the drag.
     */
    private var isSeeking = false
    /** 页面在前台期间累计的秒数 */
    private var playedSeconds = 0L
    /**
     * Elapsed-realtime timestamp of the last resume, or 0 when no time is being counted. It is
     * folded into playedSeconds with integer division: resumed at 10000 ms and paused at 73500 ms
     * adds 63 seconds.
     */
    private var playStartTime = 0L

    /** Pending showLesson data — stored while the activity is not resumed */
    private var pendingLesson: com.belvatia.activity.data.model.tools.NewListenerDetailBean.Lesson? = null
    /**
     * Index and list size that go with pendingLesson and are passed back to showLesson on resume.
     */
    private var pendingIndex = 0
    private var pendingTotal = 0
    /**
     * Starts true, so a lesson delivered while onCreate runs is shown at once instead of being
     * held.
     */
    private var isResumed = true

    /** 当前 ViewPager 使用的 adapter */
    private var pagerAdapter: ListenerPlayPagerAdapter? = null

    override fun provideLayout(): Int {
        return XxbR.layout.activity_tools_listener_detial
    }

    override fun enableToolbar(): Boolean = false

    /**
     * Builds a new adapter on every call and replaces the old one. pagerAdapter is updated so that
     * later lyric calls reach the new adapter. Callers pass 1 when there are no lyrics, which
     * shows the cover with its message, and 2 when there are lyrics, which hides the cover.
     */
    fun setupPager(type: Int) {
        val lrcList = type > 1
        val adapter = ListenerPlayPagerAdapter(supportFragmentManager, type)
        pagerAdapter = adapter
        pager.adapter = adapter
        if (lrcList) {
            adapter.updateCover(View.INVISIBLE)
        } else {
            adapter.updateCover(View.VISIBLE, "老师正在加紧录制课文中…")
        }
    }

    /**
     * All click, page and seek listeners are set before the presenter is created and started.
     * After that, the mode icon is read from the stored play mode, and the timer entry is hidden
     * until onAudioStart shows it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "听课文详情页"
        val immersionBar = ImmersionBar.with(this)
        immersionBar.titleBar(toolbarFix)
        immersionBar.statusBarDarkFont(true, 0.2f)
        immersionBar.init()
        setRetryClickListener {
            presenter?.prepareAudio()
        }
        backIv.setOnClickListener { onClickBack() }

        pager.doOnPageSelected {
            if (it == 0) {
                onFirstPageSelected()
            } else {
                onOtherPageSelected()
            }
        }

        // Each change of the play button is passed both to the presenter and to the lyric adapter.
        play.setPlayStateChangedListener(object : AudioPlayButton.PlayStateListener{
            override fun onPause() {
                presenter?.pauseAudio()
                pagerAdapter?.updateLrcPlaying(true)
            }

            override fun onPlay() {
                presenter?.playAudio()
                pagerAdapter?.updateLrcPlaying(false)
            }

        })
        // The lyric state is reset before the presenter seeks back or forward.
        previous.setOnClickListener {
            pagerAdapter?.resetLrc()
            presenter?.seekBackward()
        }
        next.setOnClickListener {
            pagerAdapter?.resetLrc()
            presenter?.seekForward()
        }
        play_pre_iv?.setOnClickListener {
            presenter?.previousLesson()
        }
        play_next_iv?.setOnClickListener {
            presenter?.nextLesson()
        }
        lrc_yi_iv?.addOnClickListener {
            // isTranslateShown reads this same selected state.
            lrc_yi_iv?.isSelected = lrc_yi_iv?.isSelected != true
            pagerAdapter?.updateLrcTranslate(lrc_yi_iv?.isSelected == true)
        }
        lrc_time_fl?.addOnClickListener {
            showTimerDialog(ListPlayerHelper.getInstance().getRemainingTime())
        }
        lrc_play_iv.setOnClickListener {
            togglePlayMode()
        }
        // The speed dialog opens with the speed currently held by ListPlayerHelper.
        lrc_speed_iv?.addOnClickListener {
            showSpeedDialog(getPlaybackSpeed())
        }

        // The selected state flips first, so the toast and the stored mode match the new state:
        // selected stores mode 2 (repeat this lesson) and unselected stores mode 1 (play the list
        // in order).
        reverse_iv.setOnClickListener {
            reverse_iv.isSelected = reverse_iv.isSelected != true
            val fromType = presenter?.getFromType() ?: 0
            // The mode only changes when fromType is 4. Otherwise only the selected state
            // flips.
            if (fromType == 4) {
                val msg: String
                if (reverse_iv.isSelected == true) {
                    msg = "本节课文重复播放"
                    AppStore.setPlayMode(2)
                } else {
                    msg = "课文列表顺序播放"
                    AppStore.setPlayMode(1)
                }
                toast(msg)
            }
        }
        // On release, the lyrics are reset and the bar's progress value is passed to seekTo as is,
        // or 0 if the bar is null. Progress changes during the drag are ignored.
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isSeeking = false
                pagerAdapter?.resetLrc()
                presenter?.seekTo(seekBar?.progress ?: 0)
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }
        })
        play?.setPlayBg(XxbR.mipmap.listener_detial_play_bg)
        presenter = ListenTextDetailPresenter(this, this)
        presenter?.start()
        updatePlayModeIcon()
        hideTimeLayout()
    }

    /**
     * The presenter is stopped after the base class teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter?.stop()
    }

    /**
     * Folds the running foreground time into playedSeconds and stops counting. pauseTiming here
     * and resumeTiming in onResume use the same argument.
     */
    override fun onPause() {
        super.onPause()
        isResumed = false
        if (playStartTime != 0L) {
            playedSeconds += (SystemClock.elapsedRealtime() - playStartTime) / 1000
            playStartTime = 0L
        }
        SyncTimeHelper.getInstance().pauseTiming(12)
    }

    /**
     * A held lesson is shown with a null detail and then cleared. Counting restarts only if it is
     * not already running, so two resumes in a row do not reset the start time.
     */
    override fun onResume() {
        super.onResume()
        isResumed = true
        pendingLesson?.let {
            showLesson(it, pendingIndex, pendingTotal, null)
            pendingLesson = null
        }
        if (playStartTime == 0L) {
            playStartTime = SystemClock.elapsedRealtime()
        }
        SyncTimeHelper.getInstance().resumeTiming(12)
    }

    override fun showTitle(title: String) {
        toast(title)
    }

    /**
     * Disables seeking and all navigation. showDetail turns every control back on, while
     * showLesson turns on only previous and next.
     */
    override fun showError() {
        play.reset()
        seekbar.isEnabled = false
        previous.isEnabled = false
        next.isEnabled = false
        play_next_iv?.isEnabled = false
        play_pre_iv?.isEnabled = false
    }

    override fun isTranslateShown(): Boolean {
        return lrc_yi_iv?.isSelected == true
    }

    /**
     * Mode 2 is the repeat-one mode, as both togglePlayMode and the reverse button use it.
     */
    override fun isRepeatOne(): Boolean {
        return AppStore.getPlayMode() == 2
    }

    override fun updatePlayState(isPlaying: Boolean) {
        if (isPlaying) {
            play.showPlaying()
        } else {
            play.showPaused()
        }
    }

    /**
     * The positive button opens the VIP page in BrowserActivity. The negative button has no
     * listener.
     */
    override fun showVipDialog(type: Int) {
        val dialog = ConfirmDialog(this)
        dialog.setTitleText("学习提醒")
        dialog.setMessage("开通VIP会员，所有听课文学习内容全部解锁")
        dialog.setNegativeButton("再考虑一下", null)
        dialog.setPositiveButton("开通VIP", View.OnClickListener {
            BrowserActivity.start(this@ListenTextDetailActivity, WebUrlHelper.getVipUrl(6), null)
        })
        dialog.show()
    }

    /**
     * Cycles only between 2 and 3. Any other stored mode, including list mode 1, goes to 3, so the
     * sequence runs 1 → 3 → 2 → 3. Mode 1 can be set only through the reverse button.
     */
    private fun togglePlayMode() {
        val mode = AppStore.getPlayMode()
        val msg: String
        val nextMode: Int
        when (mode) {
            2 -> {
                nextMode = 3
                msg = "本节课文单次播放"
            }
            3 -> {
                nextMode = 2
                msg = "本节课文重复播放"
            }
            else -> {
                nextMode = 3
                msg = "本节课文单次播放"
            }
        }
        AppStore.setPlayMode(nextMode)
        toast(msg)
        updatePlayModeIcon()
    }

    /**
     * Mode 1 shows the list icon and mode 2 the loop icon. Every other value shows the single-play
     * icon.
     */
    private fun updatePlayModeIcon() {
        val resId = when (AppStore.getPlayMode()) {
            1 -> XxbR.mipmap.lrc_list_play_iv
            2 -> XxbR.mipmap.lrc_one_loop_play_iv
            else -> XxbR.mipmap.lrc_one_play_iv
        }
        lrc_play_iv?.setImageResource(resId)
    }

    /**
     * Sends the pager back to its first page.
     */
    override fun onReset() {
        pager.currentItem = 0
    }

    private fun onFirstPageSelected() {
    }

    private fun onOtherPageSelected() {
    }

    /**
     * Only taps by the user cause a seek, so selections driven by playback do not loop back into
     * the player. A sentence with startTime 12 seeks to 12000.
     */
    override fun onSentenceSelected(info: NewListenerDetailBean.Lesson.LocalSentence, isUserAction: Boolean) {
        if (isUserAction) {
            pagerAdapter?.resetLrc()
            val startTime = info.startTime
            presenter?.seekTo(startTime * 1000L)
        }
    }

    private fun getPlaybackSpeed(): Double {
        return ListPlayerHelper.getInstance().getSpeed().toDouble()
    }

    /**
     * Constructing the dialog with true puts it in speed mode. Its timer callback does nothing
     * here.
     */
    private fun showSpeedDialog(currentSpeed: Double) {
        val dialog = com.belvatia.activity.widget.dialog.StoryTimerDialog(true)
        dialog.setSelectedSpeed(currentSpeed)
        dialog.setListener(object : com.belvatia.activity.widget.dialog.StoryTimerDialog.StoryTimerListener {
            override fun onSpeedSelected(speed: Double, iconRes: Int) {
                applySpeed(speed, iconRes)
            }

            override fun onTimerSelected(timerMs: Long) {
            }
        })
        dialog.showDialog(this)
    }

    /**
     * Changes the icon and the presenter's speed together, and does nothing for a null speed.
     */
    private fun applySpeed(speed: Double?, iconRes: Int) {
        if (speed != null) {
            lrc_speed_iv?.setImageResource(iconRes)
            presenter?.setSpeed(speed)
        }
    }

    /**
     * The timer entry stays hidden until audio starts.
     */
    private fun hideTimeLayout() {
        lrc_time_fl?.visibility = View.GONE
    }

    /**
     * A value of 0 or less hides the countdown. Otherwise it is shown in whole seconds, so 90500
     * ms is formatted from 90.
     */
    override fun updateTiming(timeMs: Long, isFromUser: Boolean) {
        if (timeMs <= 0) {
            timingTimeTv?.visibility = View.GONE
        } else {
            timingTimeTv?.visibility = View.VISIBLE
            timingTimeTv?.text = DurationFormatter.formatTime(timeMs / 1000)
        }
    }

    /**
     * Updates the countdown label with the same rules as updateTiming, then passes the chosen time
     * to the presenter.
     */
    private fun showTimerDialog(currentTimer: Long) {
        val dialog = StoryTimerDialog()
        dialog.setSelectedTimer(currentTimer)
        dialog.setListener(object : com.belvatia.activity.widget.dialog.StoryTimerDialog.StoryTimerListener {
            override fun onTimerSelected(timerMs: Long) {
                if (timerMs <= 0) {
                    timingTimeTv?.visibility = View.GONE
                } else {
                    timingTimeTv?.visibility = View.VISIBLE
                    timingTimeTv?.text = DurationFormatter.formatTime(timerMs / 1000)
                }
                presenter?.setTimer(timerMs)
            }
        })
        dialog.showDialog(this)
    }

    override fun showLoading() {
        play.reset()
    }

    /**
     * Audio loading is shown the same way as general loading, by resetting the play button.
     */
    override fun showAudioLoading() = showLoading()

    /**
     * The timer entry hidden in onCreate becomes available only once audio starts.
     */
    override fun onAudioStart() {
        play.showPlaying()
        lrc_time_fl?.visibility = View.VISIBLE
    }

    override fun setProgressBar(value: Int) {
        seekbar.progress = value
    }

    /**
     * Resets the foreground counter for the new detail and disables seeking while the content is
     * locked. The detail data is posted through pager.post, so it goes out after this call returns
     * and the pager has taken the adapter just set.
     */
    override fun showDetail(detail: ListenTextDetailBean) {
        playedSeconds = 0
        titleTv.text = detail.dataTitle
        titleTv.isSelected = true
        seekbar.isEnabled = !detail.isLocked     // 解锁后启用 SeekBar
        previous.isEnabled = true
        next.isEnabled = true
        play_next_iv?.isEnabled = true
        play_pre_iv?.isEnabled = true
        currentTime.text = "00:00"
        totalTime.text = DurationFormatter.formatTime(detail.audioLength)
        XXBImageLoader.getInstance().loadImage(this, detail.dataCover, cover)

        // Lyrics are present when the lyric field is neither null nor empty, which selects pager
        // type 2.
        val hasLrc = !detail.data?.lyric.isNullOrEmpty()
        if (!hasLrc) {
            setupPager(1)
        } else {
            setupPager(2)
        }
        pager.post { EventBus.getDefault().post(detail.data) }
    }

    /**
     * A non-null section opens the result screen for that section. A null section opens it with
     * contentId when contentId is not -1. A null section with contentId -1 does nothing. Both
     * paths first fold the running time into playedSeconds, use the defaults subject 1, lesson
     * count 1 and fromType -1 when there is no presenter, and finish this screen.
     */
    override fun showSection(section: ListenTextListBean.Unit.Section?, contentId: Int) {
        play.showPaused()
        if (section != null) {
            if (playStartTime != 0L) {
                playedSeconds += (SystemClock.elapsedRealtime() - playStartTime) / 1000
                playStartTime = 0L
            }
            val duration = playedSeconds
            val subject = presenter?.getSubject() ?: 1
            val lessonCount = presenter?.getLessonCount() ?: 1
            val fromType = presenter?.getFromType() ?: -1
            ListenerTextResultActivity.start(this, section, duration, subject, fromType, countArticle = lessonCount)
            finish()
        } else if (contentId != -1) {
            if (playStartTime != 0L) {
                playedSeconds += (SystemClock.elapsedRealtime() - playStartTime) / 1000
                playStartTime = 0L
            }
            val duration = playedSeconds
            val subject = presenter?.getSubject() ?: 1
            val lessonCount = presenter?.getLessonCount() ?: 1
            val fromType = presenter?.getFromType() ?: -1
            ListenerTextResultActivity.start(this, section, duration, subject, fromType, contentId, lessonCount)
            finish()
        }
    }

    /**
     * The bar shows a percentage: 45000 of 180000 gives 25, and a duration of 0 gives 0 so there
     * is no division by zero. The time labels and the lyric event update even while dragging. The
     * event carries whole seconds, so 45000 becomes 45.
     */
    override fun updateProgress(current: Long, duration: Long) {
        if (!isSeeking) {
            if (duration == 0L) {
                seekbar.progress = 0
            } else {
                seekbar.progress = (100 * current / duration).toInt()
            }
        }
        this.currentTime.text = TimeTextFormatter.format(current)
        this.totalTime.text = TimeTextFormatter.format(duration)
        EventBus.getDefault().post(ListenerPlayLrcFragment.PlayProgressEvent((current / 1000).toInt()))
    }

    override fun enableMultiStatus(): Boolean {
        return true
    }

    override fun enableLightStatusBar(): Boolean {
        return false
    }

    /**
     * With one lesson or none, both arrows are hidden. Otherwise, with 3 lessons, index 0 marks
     * only next as selected, index 1 marks both, and index 2 marks only previous.
     */
    private fun updatePrevNextVisibility(currentIndex: Int, size: Int) {
        if (size <= 1) {
            play_next_iv?.visibility = View.GONE
            play_pre_iv?.visibility = View.GONE
        } else {
            play_next_iv?.visibility = View.VISIBLE
            play_pre_iv?.visibility = View.VISIBLE
            play_pre_iv?.isSelected = currentIndex >= size - 1 || currentIndex > 0
            play_next_iv?.isSelected = currentIndex < size - 1
        }
    }

    /**
     * While the activity is not resumed, only the lesson, index and size are kept, and onResume
     * calls back here. Otherwise the lesson's UI is rebuilt and the foreground counter is reset.
     */
    override fun showLesson(lesson: NewListenerDetailBean.Lesson, index: Int, size: Int, detail: NewListenerDetailBean.Data?) {
        if (!isResumed) {
            pendingLesson = lesson
            pendingIndex = index
            pendingTotal = size
            return
        }
        pendingLesson = null
        // The subject from the presenter is written into the lesson's subject before it is
        // posted, or 1 without a presenter.
        lesson.subject = presenter?.getSubject() ?: 1
        updatePrevNextVisibility(index, size)
        val textData = lesson.textData
        playedSeconds = 0
        titleTv.text = textData.title
        titleTv.isSelected = true
        previous.isEnabled = true
        next.isEnabled = true
        auth_tv?.visibility = View.GONE
        val auth = textData.auth
        if (auth != null) {
            auth_tv?.visibility = View.VISIBLE
            auth_tv?.text = "作者：$auth"
        }
        currentTime.text = "00:00"
        totalTime.text = DurationFormatter.formatTime(lesson.audioLength)
        // 只有非空句子文本为空串时才视为没有歌词
        val hasSentenceText = !textData.paragraph.isNullOrEmpty()
            && textData.paragraph?.all { para ->
                para.sentenceList?.all { s -> s.sentenceText?.isEmpty() != true } != false
            } != false
        // Lyrics are used only when the paragraph list is non-empty and no sentence text is an
        // empty string. Null sentence lists and null texts do not block them. One sentence with ""
        // selects type 1.
        if (!hasSentenceText) {
            setupPager(1)
        } else {
            setupPager(2)
        }
        updateTranslateVisibility(textData)
        // The lesson is posted after the pager has taken the new adapter, in the same way as in
        // showDetail.
        pager.post { EventBus.getDefault().post(lesson) }
    }

    /**
     * The translation toggle is shown only if at least one sentence in any paragraph has a
     * non-empty translation.
     */
    private fun updateTranslateVisibility(newData: NewListenerDetailBean.Lesson.TextData) {
        val hasChinese = newData.paragraph?.any {
            it.sentenceList?.any { s -> !s.translate.isNullOrEmpty() } == true
        } == true
        lrc_yi_iv?.visibility = if (hasChinese) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * A null context starts nothing. Otherwise the section, contentId, subject and fromType
         * are put into the intent as extras.
         */
        fun start(context: Context?, section: ListenTextListBean.Unit.Section?, subject: Int, fromType: Int, contentId: Int) {
            context?.let {
                val intent = Intent(it, ListenTextDetailActivity::class.java)
                intent.putExtra("data", section)
                intent.putExtra("contentId", contentId)
                intent.putExtra("subject", subject)
                intent.putExtra("fromType", fromType)
                it.startActivity(intent)
            }
        }
    }
}
