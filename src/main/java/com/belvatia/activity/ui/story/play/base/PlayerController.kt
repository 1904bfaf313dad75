/*
 * Presenter contract for a player screen: autoplay, playback, seeking, speed, and moving to the
 * next or previous item.
 */
package com.belvatia.activity.ui.story.play.base

import com.belvatia.activity.ui.base.BasePresenter

interface PlayerController<D> : BasePresenter{
    //设置是否自动开始播放
    fun setAutoPlay(isAutoPlay: Boolean)
    fun playAudio()
    fun prepare()
    fun resume()
    fun pause()
    fun stop()
    fun seekTo(progress: Int)
    fun setSpeed(speed: Double)
    fun next()
    fun previous()
}
