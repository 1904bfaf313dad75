/*
 * Process-wide audio playback helper that wraps one AudioPlayer, fans its start, prepare,
 * completion and error events out to registered PlayerListeners, and runs an optional sleep
 * countdown that pauses playback when it ends. The player exists only after setState(1); before
 * that, play, seek and pause do nothing, and position, duration and isPlaying report 0 or false.
 * Position updates begin when the player reports prepared, driven by a ProgressRepeater whose
 * callback reads position and duration back from this class. Countdown ticks reach
 * ProgressListeners through PlaybackTimer, which writes remainingTime back into the helper.
 */
package com.belvatia.activity.ui.story.play.base

import android.net.Uri
import androidx.annotation.IntRange
import com.belvatia.activity.AppLike
import com.belvatia.activity.utils.CountDownTimer
import com.belvatia.exomedia.AudioPlayer
import com.belvatia.exomedia.listener.CompletionListener
import com.belvatia.exomedia.listener.ErrorListener
import com.belvatia.exomedia.listener.PlayerStateListener
import com.belvatia.exomedia.util.ProgressRepeater
import java.lang.ref.WeakReference

class ListPlayerHelper {

    private var player: AudioPlayer? = null

    private val listeners = arrayListOf<PlayerListener>()

    private val progressListeners = arrayListOf<ProgressListener>()

    /**
     * Id of the audio whose source is loaded; -1 means none, so the next playAudio call with a
     * player present loads its source.
     */
    private var currentId = -1

    private val progressRepeater = ProgressRepeater()

    private var timer: PlaybackTimer? = null

    private var speed = 1.0f

    /**
     * Requested countdown length; -1 means no countdown is set, which makes getRemainingTime
     * report -1.
     */
    private var countdownMillis: Long = -1

    private var remainingTime: Long = -1


    companion object {

        /**
         * Renaming the getter keeps it from clashing on the JVM with getInstance(), which Java
         * callers reach as instanceOf().
         */
        @get:JvmName("instanceProperty")
        val instance by lazy {
            ListPlayerHelper()
        }

        @JvmName("instanceOf")
        fun getInstance() = instance

    }

    /**
     * Builds the player once and wires its callbacks to the listeners; the repeater callback is
     * set on every call so it returns after release cleared it.
     */
    private fun initPlayer() {
        if (player == null) {
            player = AudioPlayer(AppLike.getInstance())
            player!!.setPlayerStateListener(object : PlayerStateListener {
                override fun onStart() {
                    listeners.forEach {
                        it.onStart()
                    }
                }

                override fun onPrepared() {
                    progressRepeater.start()
                    listeners.forEach {
                        it.onPrepared()
                    }
                }
            })
            player!!.setCompletionListener(object : CompletionListener {
                override fun onCompletion() {
                    listeners.forEach {
                        it.onComplete()
                    }
                }
            })
            player!!.setErrorListener(object : ErrorListener {
                override fun onError(e: java.lang.Exception): Boolean {
                    listeners.forEach {
                        it.onError(e)
                    }
                    return true
                }
            })
        }
        //播放进度定时器
        progressRepeater.setCallback(object : ProgressRepeater.Callback {
            override fun onRepeat() {
                listeners.forEach {
                    it.onProgress(getCurrentPosition(), getDuration())
                }
            }
        })
    }

    fun setData(data: IBasePlayerData) {

    }

    /**
     * The assignment runs even when no player exists or the player returns false, so getSpeed
     * reports the requested value while this returns false.
     */
    fun setSpeed(speed: Float): Boolean = player?.setPlaybackSpeed(speed).also {
        this.speed = speed
    } ?: false

    fun getCountdownMillis(): Long = countdownMillis

    /** Milliseconds left on the sleep countdown, -1 when none runs. */
    fun getRemainingTime(): Long = if (countdownMillis > 0) remainingTime else -1

    fun setCountdownMillis(millis: Long) {
        countdownMillis = millis
    }

    fun resetCountdown() {
        countdownMillis = -1
        timer?.cancel()
    }

    fun getCurrentPosition(): Long = player?.getCurrentPosition() ?: 0

    fun getDuration(): Long = player?.getDuration() ?: 0

    fun getSpeed(): Float = speed

    /**
     * countdownMillis keeps the requested length even when it is zero or negative; such values
     * only cancel the running countdown.
     */
    fun startCountdown(millis: Long) {
        resetCountdown()
        countdownMillis = millis
        remainingTime = millis
        if (millis <= 0) {
            return
        }
        // The first countdown builds a timer ticking every 1000 ms; later countdowns reuse it
        // through restart.
        if (timer == null) {
            timer = PlaybackTimer(this, millis, 1000).also {
                it.start()
            }
        } else {
            timer?.restart(millis)
        }
    }

    class PlaybackTimer(helper: ListPlayerHelper, millis: Long, interval: Long) : CountDownTimer(millis, interval) {

        /**
         * A weak reference lets the timer run without keeping the helper in memory; each step is
         * skipped once the helper is gone.
         */
        private val helperRef = WeakReference(helper)

        override fun onTick(millisUntilFinished: Long) {
            // Stored so getRemainingTime can report the latest tick.
            helperRef.get()?.remainingTime = millisUntilFinished
            helperRef.get()?.progressListeners?.forEach {
                it.onProgress(millisUntilFinished)
            }
        }

        /**
         * At the end playback pauses and countdownMillis returns to -1; the timer is cancelled but
         * kept for reuse by startCountdown.
         */
        override fun onFinish() {
            helperRef.get()?.progressListeners?.forEach {
               it.onFinish()
            }
            helperRef.get()?.pause()
            helperRef.get()?.setCountdownMillis(-1)
            helperRef.get()?.timer?.cancel()
        }
    }

    fun isPlaying(): Boolean {
        return player?.isPlaying() ?: false
    }

    /**
     * 状态为1时初始化播放器
     */
    fun setState(state: Int) {
        if (state == 1) {
            initPlayer()
        }
    }

    fun addListener(listener: PlayerListener) {
        if (listeners.contains(listener)) {
            return
        }
        listeners.add(listener)
    }

    fun removeListener(listener: PlayerListener) {
        listeners.remove(listener)
    }

    /**
     * Returns true only when a new id is loaded; with no player nothing happens and false comes
     * back. E.g. with currentId -1, playAudio(5, url, false) sets the source and returns true;
     * calling it again with 5 sends onResume, calls start() and returns false.
     */
    fun playAudio(id:Int, audioUrl: String, restart:Boolean): Boolean {
        var isPreparing = false
        player?.let {
            //开始播放
            if (currentId == id) {
                listeners.forEach {
                    it.onResume()
                }
                // For a repeated id, restart picks restart() over start().
                if (restart) {
                    it.restart()
                }else{
                    it.start()
                }
            } else {
                currentId = id
                it.setDataSource(Uri.parse(audioUrl))
                it.start()
                isPreparing = true
            }
        }
        return isPreparing
    }

    fun seekTo(@IntRange(from = 0, to = 100) percent:Int) {
        // percent * duration is a Long product before the float step: 50% of 200000 ms gives
        // 10000000 / 100 = 100000 ms; player!! is only evaluated when the safe call found a
        // player.
        player?.seekTo((percent * (player!!.getDuration()) * 1.0f / 100).toLong())
    }

    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }


    fun pause() {
        player?.pause()
    }

    fun pauseTimer() {
        timer?.pause()
    }

    /**
     * Drops the player and resets id, countdown and speed; PlayerListeners stay registered while
     * ProgressListeners are cleared, and setState(1) must run before playback works again.
     */
    fun release() {
        player?.release()
        player = null
        currentId = -1
        countdownMillis = -1
        speed = 1.0f
        progressListeners.clear()
        timer?.cancel()
        timer = null
        progressRepeater.stop()
        progressRepeater.setCallback(null)
    }

    fun resume() {
        player?.start()
    }

    fun resumeTimer() {
        timer?.resume()
    }

    fun addProgressListener(listener: ProgressListener) {
        // Adding an already registered listener does nothing, as in addListener.
        if (!progressListeners.contains(listener)) {
            progressListeners.add(listener)
        }
    }

    /**
     * Receives sleep countdown ticks as remaining milliseconds, then the end of the countdown.
     */
    interface ProgressListener {
        fun onProgress(remainingMs:Long)

        fun onFinish()
    }


    /**
     * Receives player events; onProgress comes from the repeater once prepared, onResume only when
     * playAudio repeats the current id.
     */
    interface PlayerListener {
        fun onStart()
        fun onProgress(currentPosition: Long, duration: Long)
        fun onError(e: Exception)
        fun onComplete()
        fun onPrepared()
        fun onResume()
    }


}
