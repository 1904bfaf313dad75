/*
 * Declares, on top of BaseView, the drawing callbacks a subject screen implements; every method
 * returns Unit, so data only flows into the view.
 */
package com.belvatia.activity.ui.subject

import com.belvatia.activity.data.model.common.BannerImagesBean
import com.belvatia.activity.data.model.course.CourseStructureBean
import com.belvatia.activity.data.model.tools.SubjectClassWrapper
import com.belvatia.activity.ui.base.BaseView

/**
 * 同步课程View
 */
interface SubjectView : BaseView {
    fun showCourseStructure(courseStructure: CourseStructureBean, edition: Int, grade: Int, term: Int)

    /**
     * The banner may be null, so implementers must handle the case where there is no banner.
     */
    fun showBanner(banner: BannerImagesBean.Banner?)

    fun showSubjectInfo(coverUrl: String, edition: String, gradeTitle: String)

    fun showBannerDetail(banner: BannerImagesBean.Banner?)

    /**
     * An empty list is possible; showEmpty is the separate path for no content.
     */
    fun showSubjectClasses(classes: List<SubjectClassWrapper>)

    fun setToolbarTitle(title: String)

    fun refreshClassList()
}
