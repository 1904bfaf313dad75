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
     * Takes the edition, grade and term picked in the course dialog.
     */
    fun selectCourse(edition: Int, grade: Int, term: Int)

    fun openSubjectClass(subjectClass: SubjectClassWrapper)

    fun resume()

    fun stop()
}
