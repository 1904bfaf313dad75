package com.belvatia.activity.ui.subject.clazz

import com.belvatia.activity.data.model.tools.SubjectClassContentWrapper
import com.belvatia.activity.ui.base.BaseView

interface SyncClassVideoView : BaseView {

    /**
     * Moves the tab selection to the given position.
     */
    fun selectTab(position: Int)

    fun showClassList(list: List<SubjectClassContentWrapper>)
}
