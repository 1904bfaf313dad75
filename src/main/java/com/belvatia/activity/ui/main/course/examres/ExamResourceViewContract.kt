package com.belvatia.activity.ui.main.course.examres

import com.belvatia.activity.data.model.course.SyncCourseExamInfo
import com.belvatia.activity.ui.base.BaseView

/**
 * Screen updates the exam presenter makes: the title from the intent and the loaded exam rows.
 */
interface ExamResourceViewContract : BaseView {

    fun showTitle(title: String)

    fun showExamList(list: List<SyncCourseExamInfo.ExamInfo>)
}
