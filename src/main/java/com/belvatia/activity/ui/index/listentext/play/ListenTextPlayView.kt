/*
 * Declares the callbacks a listen-text playback presenter uses to drive its screen: showing
 * lesson, section and detail data, reflecting play state, progress and timer, and reading the
 * repeat-one and translation toggles held by the view.
 */
package com.belvatia.activity.ui.index.listentext.play

import com.belvatia.activity.data.model.tools.ListenTextDetailBean
import com.belvatia.activity.data.model.tools.ListenTextListBean
import com.belvatia.activity.data.model.tools.NewListenerDetailBean
import com.belvatia.activity.ui.base.BaseView

interface ListenTextPlayView : BaseView {

    /**
     * detail defaults to null, so callers may pass only the lesson, its index and the list size.
     */
    fun showLesson(lesson: NewListenerDetailBean.Lesson, index: Int, size: Int, detail: NewListenerDetailBean.Data? = null)
    fun showSection(section: ListenTextListBean.Unit.Section?, contentId: Int)
    fun showDetail(detail: ListenTextDetailBean)
    override fun showError()
    fun showTitle(title:String)
    fun updatePlayState(isPlaying: Boolean)
    fun setProgressBar(value: Int)
    fun updateProgress(current: Long, duration: Long)
    override fun showLoading()
    fun updateTiming(timeMs: Long, isFromUser: Boolean = false)
    fun isRepeatOne(): Boolean
    fun isTranslateShown(): Boolean
    fun showVipDialog(type: Int)
    fun onAudioStart()
    fun showAudioLoading()
}
