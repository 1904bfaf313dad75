/*
 * Plays a single story item for StoryPlayActivity through the shared ListPlayerHelper singleton.
 * start registers the listener and shows the data before any playback begins. The listener turns
 * player callbacks into host UI updates and a PlayStateEvent through showState. stop has to run to
 * remove the listener and release the player, because the helper is shared.
 */
package com.belvatia.activity.ui.story.play

import com.belvatia.activity.eventbus.events.PlayStateEvent
import com.belvatia.activity.ui.story.play.base.IBasePlayerData
import com.belvatia.activity.ui.story.play.base.ListPlayerHelper
import com.belvatia.activity.ui.story.play.base.PlayerController
import org.greenrobot.eventbus.EventBus

/**
 * Plays the story player's one item through ListPlayerHelper. Locked items are not played.
 */
class StoryPlayPresenter(
    private val host: StoryPlayActivity,
    private val data: IBasePlayerData?
) : PlayerController<IBasePlayerData> {

    private var autoPlay = true

    private val helper: ListPlayerHelper
        get() = ListPlayerHelper.getInstance()

    private val listener = object : ListPlayerHelper.PlayerListener {
        override fun onStart() {
            showState(true)
        }

        override fun onProgress(currentPosition: Long, duration: Long) {
            // Clamps the position to the duration so the host never shows more than the total.
            host.updateProgress(minOf(currentPosition, duration), duration)
        }

        override fun onError(e: Exception) {
            showState(false)
            host.toast(e.localizedMessage ?: "播放出错了")
        }

        override fun onComplete() {
            showState(false)
        }

        override fun onPrepared() {
        }

        override fun onResume() {
            showState(true)
        }
    }

    override fun start() {
        val item = data
        if (item == null) {
            host.toast("没有可播放的内容")
            return
        }
        helper.setState(1)
        // The listener is added before playAudio so that the start and progress callbacks of this
        // playback reach the host.
        helper.addListener(listener)
        host.showData(item)
        if (autoPlay) {
            playAudio()
        }
    }

    override fun setAutoPlay(isAutoPlay: Boolean) {
        autoPlay = isAutoPlay
    }

    override fun playAudio() {
        val item = data ?: return
        if (item.isLocked) {
            host.toast("开通VIP会员后即可收听")
            showState(false)
            return
        }
        // A repeated id reports its state through onResume and onStart.
        if (helper.playAudio(item.audioId, item.audioUrl, false)) showState(true)
    }

    override fun prepare() {
        // prepare only pauses the player and reports that nothing is playing.
        pause()
    }

    override fun resume() {
        // resume goes through playAudio, so the locked check applies again.
        playAudio()
    }

    override fun pause() {
        helper.pause()
        showState(false)
    }

    override fun stop() {
        // The listener is removed first so that no later callback of the shared helper reaches
        // this host.
        helper.removeListener(listener)
        helper.release()
    }

    override fun seekTo(progress: Int) {
        helper.seekTo(progress)
    }

    override fun setSpeed(speed: Double) {
        helper.setSpeed(speed.toFloat())
    }

    override fun next() {
        // Moves 15 seconds (SEEK_STEP_MS) on from the current position; previous moves back by the
        // same amount.
        helper.seekTo(helper.getCurrentPosition() + SEEK_STEP_MS)
    }

    override fun previous() {
        helper.seekTo(helper.getCurrentPosition() - SEEK_STEP_MS)
    }

    private fun showState(isPlaying: Boolean) {
        host.updatePlayState(isPlaying)
        EventBus.getDefault().post(PlayStateEvent(isPlaying))
    }

    companion object {
        private const val SEEK_STEP_MS = 15 * 1000L
    }
}
