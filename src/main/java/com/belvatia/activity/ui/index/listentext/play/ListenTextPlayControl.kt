package com.belvatia.activity.ui.index.listentext.play

import com.belvatia.activity.ui.base.BasePresenter

interface ListenTextPlayControl : BasePresenter {

    fun prepareAudio()
    fun stop()
    fun releasePlayer()
    fun seekToMs(positionMs: Long)
    fun playAudio()
    fun pauseAudio()
    fun next()
    fun previous()
    fun resumeAudio()
    fun getBufferedPosition(): Int
    fun getCurrentPosition(): Int
    fun getDurationMs(): Int
    /**
     * An Int argument picks seekTo(Int) and a Long picks seekTo(Long); seekToMs is a separate
     * call.
     */
    fun seekTo(position: Long)
    fun seekTo(position: Int)
    fun setSpeed(speed: Double)

}
