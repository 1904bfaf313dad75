package com.belvatia.activity.ui.subject

import com.belvatia.activity.data.model.tools.SubjectClassWrapper
import com.belvatia.activity.ui.base.BasePresenter

/**
 * 同步课程Presenter
 */
interface SubjectPresenter : BasePresenter {
    fun requestCourseStructure()

    fun requestClassList()

    fun requestBannerDetail()

    /**
     * Takes no term; the selection is made by subject, edition and grade.
     */
    fun selectCourse(subjectId: Int, edition: Int, grade: Int)

    fun openSubjectClass(subjectClass: SubjectClassWrapper)

    fun resume()

    fun stop()
}
