/*
 * Base playback screen with a two-page pager (cover, lyrics) and transport controls. onCreate
 * wires every control to a PlayerController taken from getController(), then starts it, and
 * onDestroy stops it. The ListPlayerHelper singleton supplies the current speed and pauses or
 * resumes its timer along with play and pause, while a newly chosen speed goes to the controller.
 * Subclasses fix the data and controller types and may override onLrcTimeClicked.
 */
package com.belvatia.activity.ui.story.play.base

import android.os.Bundle
import android.widget.SeekBar
import com.gyf.immersionbar.ImmersionBar
import com.belvatia.xxb.english.R
import com.belvatia.activity.data.model.tools.NewListenerDetailBean
import com.belvatia.activity.doOnPageSelected
import com.belvatia.activity.extensions.setSafeClickListener
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.story.play.StoryPlayPagerAdapter
import com.belvatia.activity.widget.AudioPlayButton
import com.belvatia.activity.widget.dialog.StoryTimerDialog
import kotlinx.android.synthetic.main.activity_story_play.*

abstract class BasePlayerActivity<D: IBasePlayerData, P: PlayerController<D>> : BaseActivity(), PlayerHost<D, P>, LocalSentenceListener {
    override fun enableToolbar(): Boolean {
        return false
    }

    override fun enableLightStatusBar(): Boolean {
        return false
    }

    override fun provideLayout(): Int {
        return R.layout.activity_story_play
    }

    /** 当前播放速度*/
    private val playSpeed: Double
        get() = ListPlayerHelper.getInstance().getSpeed().toDouble()

    override fun onReset() {
        // A reset returns the pager to the lyric page at index 1.
        pager.currentItem = 1
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val mImmersionBar = ImmersionBar.with(this)
        mImmersionBar.titleBar(toolbarFix).statusBarDarkFont(true,0.2f)
        mImmersionBar.init()
        backIv.setOnClickListener {
            onClickBack()
        }
        // Page 0 is the cover and page 1 is the lyrics.
        pager.adapter = StoryPlayPagerAdapter(supportFragmentManager, 2)
        pager.doOnPageSelected {
            if (it == 0) {
                onCoverShown()
            } else {
                onLrcShown()
            }
        }
        // This button resumes playback rather than calling playAudio.
        lrc_play_iv.setOnClickListener {
            presenter?.resume()
        }
        // The subclass hook runs first, and then playback pauses.
        lrc_time_fl?.setSafeClickListener {
            onLrcTimeClicked()
            presenter?.pause()
        }
        lrc_speed_iv?.setSafeClickListener {
            showSpeedDialog(playSpeed)
        }

        // Each toggle drives both the controller and the helper's timer, so the timer follows the
        // audio state.
        play.setPlayStateChangedListener(object : AudioPlayButton.PlayStateListener {
            override fun onPause() {
                presenter?.pause()
                ListPlayerHelper.getInstance().pauseTimer()
            }

            override fun onPlay() {
                presenter?.playAudio()
                ListPlayerHelper.getInstance().resumeTimer()
            }
        })
        play_pre_iv.setOnClickListener {
            presenter?.previous()
        }
        play_next_iv.setOnClickListener {
            presenter?.next()
        }
        // These views switch auto-play off (next) or on (previous) and do not change track.
        next?.setOnClickListener {
            presenter?.setAutoPlay(false)
        }
        previous?.setOnClickListener {
            presenter?.setAutoPlay(true)
        }
        // seeking is true only while the thumb is dragged. The seek is sent once, on release,
        // using the bar's progress, or 0 if the bar is null.
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seeking = false
                presenter?.seekTo(seekBar?.progress ?: 0)
            }

        })
        play?.setPlayBg(R.mipmap.listener_detial_play_bg)
        // The controller is assigned only after every listener is set, so earlier clicks hit null
        // and do nothing.
        presenter = getController()
        presenter?.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.stop()
    }

    override fun onSentenceSelected(info: NewListenerDetailBean.Lesson.LocalSentence, selected: Boolean) {
        super<LocalSentenceListener>.onSentenceSelected(info, selected)
    }

    private var presenter: PlayerController<D>? = null

    // Exposed to subclasses and true only during a drag of the seek bar.
    protected var seeking = false

    private fun showSpeedDialog(speed: Double) {
        val dialog = StoryTimerDialog(true)
        dialog.setSelectedSpeed(speed)
        dialog.setListener(object : StoryTimerDialog.StoryTimerListener{
            // Only speed choices act here, and timer selections are ignored.
            override fun onSpeedSelected(speed: Double, icon: Int) {
                applySpeed(speed, icon)
            }

            override fun onTimerSelected(minute: Long) {

            }

        })
        dialog.show(this)
    }

    private fun applySpeed(speed: Double?, iconResId: Int) {
        // A null speed leaves both the icon and the controller unchanged.
        speed?:return
        lrc_speed_iv?.setImageResource(iconResId)
        presenter?.setSpeed(speed)
    }

    private fun onCoverShown() {

    }

    private fun onLrcShown() {

    }

    // Base does nothing here. The time-area click calls this hook and then pauses the controller.
    open fun onLrcTimeClicked() {

    }
}
