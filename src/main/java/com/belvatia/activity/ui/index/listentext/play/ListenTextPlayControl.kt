/*
 * Declares the presenter operations a listen-text playback screen calls: audio transport, lesson
 * navigation, a timer, playback speed, and seeking by absolute position or by percentage.
 */
package com.belvatia.activity.ui.index.listentext.play

import com.belvatia.activity.ui.base.BasePresenter

interface ListenTextPlayControl : BasePresenter {

    fun prepareAudio()
    fun stop()
    fun previousLesson()
    fun setTimer(timerMs: Long)
    fun playAudio()
    fun nextLesson()
    fun seekForward()
    fun seekBackward()
    fun pauseAudio()
    fun getLessonCount(): Int
    fun getFromType(): Int
    fun getSubject(): Int
    /**
     * An Int argument picks seekTo(Int) and a Long picks seekTo(Long).
     */
    fun seekTo(position: Long)
    fun seekTo(percentage: Int)
    fun setSpeed(speed: Double)

}
