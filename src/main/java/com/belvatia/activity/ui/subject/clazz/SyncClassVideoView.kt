package com.belvatia.activity.ui.subject.clazz

import com.belvatia.activity.data.model.tools.SubjectClassContentWrapper
import com.belvatia.activity.ui.base.BaseView

interface SyncClassVideoView : BaseView {

    /**
     * Redraws the list item at the given position.
     */
    fun refreshItem(position: Int)

    fun showClassList(list: List<SubjectClassContentWrapper>)
}
