package com.belvatia.activity.ui.subject.clazz

import com.belvatia.activity.data.model.tools.SubjectClassContentBean
import com.belvatia.activity.data.model.tools.SubjectClassContentWrapper
import com.belvatia.activity.ui.base.BasePresenter

interface SyncClassVideoPresenter : BasePresenter {

    fun loadContent(wrapper: SubjectClassContentWrapper)

    fun refresh()

    /**
     * Reports a content item together with whether it is now chosen.
     */
    fun onContentSelected(select: Boolean, content: SubjectClassContentBean.Content)

    fun resume()

    fun stop()
}
