package com.belvatia.activity.ui.subject.clazz

import com.belvatia.activity.data.model.tools.SubjectClassContentBean
import com.belvatia.activity.data.model.tools.SubjectClassContentWrapper
import com.belvatia.activity.ui.base.BasePresenter

interface SyncClassVideoPresenter : BasePresenter {

    fun loadContent(wrapper: SubjectClassContentWrapper)

    fun refresh()

    /**
     * Reports a clicked video together with its item view's ready flag, which is false only while
     * that view binds for the first time.
     */
    fun onContentSelected(ready: Boolean, content: SubjectClassContentBean.Content)

    fun resume()

    fun stop()
}
