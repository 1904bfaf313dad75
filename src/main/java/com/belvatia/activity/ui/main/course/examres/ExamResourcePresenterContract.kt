package com.belvatia.activity.ui.main.course.examres

import com.belvatia.activity.ui.base.BasePresenter

/**
 * Calls the exam resource screen makes on its presenter: loading exams and handling row taps.
 */
interface ExamResourcePresenterContract : BasePresenter {

    fun onItemClick(position: Int)

    fun loadExamResources()
}
