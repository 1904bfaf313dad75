/*
 * An image button that holds its own playing flag. A tap flips the icon first and then tells the
 * listener, while callers use the show methods to match the icon to the real player.
 */
package com.belvatia.activity.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.belvatia.xxb.english.R

/**
 * Play/pause toggle of the audio players. A tap flips the shown state and reports it; the
 * showPlaying/showPaused/reset calls only change what is shown.
 */
class AudioPlayButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var listener: PlayStateListener? = null

    var isPlaying = false
        private set

    /**
     * Starts with the paused look, so isPlaying is false until a tap or a call to showPlaying.
     */
    init {
        scaleType = ScaleType.CENTER_INSIDE
        showPaused()
        setOnClickListener {
            if (isPlaying) {
                showPaused()
                listener?.onPause()
            } else {
                showPlaying()
                listener?.onPlay()
            }
        }
    }

    fun setPlayStateChangedListener(l: PlayStateListener) {
        listener = l
    }

    fun setPlayBg(resId: Int) {
        setBackgroundResource(resId)
    }

    fun reset() {
        showPaused()
    }

    /**
     * Changes only the flag and icon; the listener is not called, so a caller that mirrors the
     * player's state cannot set off play or pause again.
     */
    fun showPlaying() {
        isPlaying = true
        setImageResource(R.mipmap.ic_player_audio_pause)
    }

    fun showPaused() {
        isPlaying = false
        setImageResource(R.mipmap.ic_player_audio_play)
    }

    interface PlayStateListener {
        fun onPause()
        fun onPlay()
    }
}
