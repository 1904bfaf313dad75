/*
 * The video page calls into its presenter through these: lifecycle steps (resume, onStop,
 * onDestroyView), loading and readiness, and the repair, download and share actions. It also
 * forwards a stream of player events: ExoPlayer analytics state changes, progress, start, pause,
 * speed, drags, errors and completion. Answered in-video questions and watched seconds to save
 * come in the same way.
 */
package com.belvatia.activity.ui.video

import com.belvatia.activity.data.model.course.CourseVideoBean
import com.belvatia.activity.ui.base.BasePresenter
import com.google.android.exoplayer2.analytics.AnalyticsListener

interface VideoPresenterContract : BasePresenter {
    fun resume()
    fun loadVideo()
    fun isReadyToPlay(): Boolean
    fun onVideoLoaded()
    fun onRepairRequested()
    fun onRepairRetry()
    fun onDownloadRequested()
    fun onShareClick()
    fun seekTo(position: Long)
    /**
     * playWhenReady and playbackState come straight from ExoPlayer's AnalyticsListener callback,
     * with the EventTime it was raised at.
     */
    fun onPlayerStateChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, playbackState: Int)
    fun onProgressUpdate(position: Long)
    fun onPlaybackStarted(position: Long)
    fun onVideoPaused(isComplete: Boolean)
    fun onSpeedChanged(speed: Float)
    fun onProgressDragged(position: Long, seekPosition: Long)
    fun onPlaybackError(position: Long, e: Exception)
    fun onVideoQuestionAnswered(question: CourseVideoBean.VideoQuestion, score: Int)
    fun onCompletion()
    fun saveRecord(seconds: Int)
    fun onStop()
    fun onDestroyView()
}
