package com.belvatia.activity.ui.index.listentext.play

import com.belvatia.activity.data.model.tools.ListenTextDetailBean
import com.belvatia.activity.data.model.tools.ListenTextListBean
import com.belvatia.activity.data.model.tools.NewListenerDetailBean
import com.belvatia.activity.ui.base.BaseView

interface ListenTextPlayView : BaseView {

    /**
     * Overrides inherit the null default for data and cannot restate it, so callers may omit it.
     */
    fun onLoadNewListenerData(lesson: NewListenerDetailBean.Lesson, max: Int, index: Int, data: NewListenerDetailBean.Data? = null)
    fun showSection(section: ListenTextListBean.Unit.Section, max: Int)
    fun showDetail(detail: ListenTextDetailBean)
    fun showError()
    fun showTitle(title:String)
    fun setPlaying(bufferProgress:Boolean)
    fun setProgressBar(value: Int)
    fun updateProgress(progress: Long, bufferProgress: Long)
    fun showLoading()
    /**
     * Calls that omit isFromUser count as not user-driven.
     */
    fun onTimingTimeChanged(currentPos: Long, isFromUser: Boolean = false)
    fun isPlaying(): Boolean
    fun isCompleted(): Boolean
}
