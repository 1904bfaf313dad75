/*
 * The presenter calls these to switch the video page between the resource-loading layout, the
 * error views and the player. It also uses them to report load progress, completion and VIP tips,
 * to load both stream URLs with a quality preference, to seek, pause, resume or restart playback,
 * and to pop up in-video questions.
 */
package com.belvatia.activity.ui.video

import com.belvatia.activity.data.model.course.CourseVideoBean
import com.belvatia.activity.ui.base.BaseView

/**
 * What VideoPresenter drives on the video page.
 */
interface VideoFragmentView : BaseView {
    fun showLoadResLayout()
    fun bindLoadResLayout()
    fun hideLoadResLayout()
    fun setLoading(loading: Boolean)
    fun setLoadProgress(progress: Float)
    fun showCompleteStatus()
    fun showVipTip(seconds: Long, msg: String)
    fun showNetworkError()
    fun showErrorView()
    fun showLoadError()
    fun setProgressTicks(ticks: List<Int>)
    fun loadVideo(hdUrl: String?, sdUrl: String?, preferHd: Boolean, title: String)
    fun restartVideo()
    fun stopVideo()
    fun pauseVideo()
    fun playVideo()
    fun resumeVideoPlayback()
    fun seekTo(positionMs: Long)
    fun showVideoMessageTip(msg: String)
    fun showVideoQuestion(question: CourseVideoBean.VideoQuestionWrapper, end: Long)
}
