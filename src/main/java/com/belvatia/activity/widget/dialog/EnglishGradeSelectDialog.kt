/*
 * Bottom dialog that lets the user pick an edition, a grade and a term from a CourseStructureBean,
 * each shown in its own three-column grid. The choices cascade. initData fills the editions, then
 * the grades of the selected edition, then the terms of the selected grade. Tapping an edition or
 * a grade refills the levels below it through the same update methods. The three selected fields
 * hold the current choice: they start from the constructor values and fall back to defaults when a
 * value is -1. Only the confirm button hands the three values to callback, while cancel and close
 * just dismiss.
 */
package com.belvatia.activity.widget.dialog

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.belvatia.activity.AppLike
import com.belvatia.activity.data.model.course.CourseStructureBean
import com.belvatia.activity.ui.subject.SwitchCourseAdapter
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.popup_switch_course.*

class EnglishGradeSelectDialog(
    private val adapterData: CourseStructureBean,
    private val initEdition: Int,
    private val initGrade: Int,
    private val initTerm: Int
) : XXBBaseBottomDialog() {

    // 版本，年级，学期选中的post返回值
    private var selectedEdition = -1
    private var selectedGrade = -1
    private var selectedTerm = -1

    private lateinit var currentData: CourseStructureBean
    // Each adapter is built once, on first use, and after that only gets a new selected id and new
    // data, so later taps refill the same grids.
    private var editionAdapter: SwitchCourseAdapter? = null
    private var gradeAdapter: SwitchCourseAdapter? = null
    private var termAdapter: SwitchCourseAdapter? = null
    // Receives edition, grade and term on confirm; a value may still be -1 when its initial value
    // was -1 and the matching list was empty or missing.
    var callback: ((edition: Int, grade: Int, term: Int) -> Unit)? = null

    override fun getLayoutId(): Int = R.layout.popup_switch_course

    override fun initView(view: View, savedInstanceState: Bundle?) {
        switch_version_rlv.layoutManager = GridLayoutManager(context, 3)
        switch_course_grade_rlv.layoutManager = GridLayoutManager(context, 3)
        switch_term_rlv.layoutManager = GridLayoutManager(context, 3)

        switch_course_cancel.setOnClickListener {
            dismiss()
        }

        switch_version_rlv.isNestedScrollingEnabled = false
        switch_course_grade_rlv.isNestedScrollingEnabled = false
        switch_term_rlv.isNestedScrollingEnabled = false

        switch_course_comfirm?.setOnClickListener {
            callback?.invoke(selectedEdition, selectedGrade, selectedTerm)
            dismiss()
        }

        grade_select_close_iv?.setOnClickListener { dismiss() }

        initData()
    }

    private fun initData() {
        currentData = adapterData
        selectedEdition = initEdition
        selectedGrade = initGrade
        selectedTerm = initTerm
        // The edition loop runs after updateEditions, so it matches against the edition that may
        // have just been picked as the default rather than against a raw -1.
        currentData.data.list?.let {
            updateEditions(it)
            it.forEach { i ->
                if (i.edition == selectedEdition) {
                    i.gradeList?.let { gradeList ->
                        updateGrades(gradeList)
                        gradeList.forEach { g ->
                            if (g.grade == selectedGrade)
                                g.termList?.let { termList -> updateTerms(termList) }
                        }
                    }
                }
            }
        }
    }

    private fun updateEditions(list: List<CourseStructureBean.Edition>) {
        if (list.isEmpty()) return
        // Only the first edition marked default is taken. If none is, edition 1 is chosen.
        if (selectedEdition == -1) {
            for (i in list.indices) {
                if (list[i].isDefault) {
                    selectedEdition = list[i].edition
                    break
                }
                if (i == list.size - 1 && selectedEdition == -1) selectedEdition = 1
            }
        }
        if (editionAdapter == null) {
            editionAdapter = SwitchCourseAdapter(arrayListOf(), selectedEdition)
            // Tapping an edition keeps selectedGrade and selectedTerm; updateGrades only moves the
            // grade when it falls outside the new list's range.
            editionAdapter?.itemCallBack = {
                (it as? CourseStructureBean.Edition)?.let { courseItem ->
                    selectedEdition = courseItem.edition

                    courseItem.gradeList?.let { gradeList ->
                        updateGrades(gradeList)
                    }
                }
            }
            switch_version_rlv.adapter = editionAdapter
        }
        editionAdapter?.setSelectedId(selectedEdition)
        editionAdapter?.replaceData(list)
    }


    private fun updateGrades(list: List<CourseStructureBean.Grade>) {
        if (list.isEmpty()) return
        // A grade of -1 falls back to the app-wide grade before the range check; for example, app
        // grade 8 with grades 3 to 6 ends up as 3.
        if (selectedGrade == -1) selectedGrade = AppLike.getInstance().grade
        // 超出列表范围时取第一个年级
        if (selectedGrade < list.first().grade) selectedGrade = list.first().grade
        else if (selectedGrade > list.last().grade) selectedGrade = list.first().grade
        if (gradeAdapter == null) {
            gradeAdapter = SwitchCourseAdapter(arrayListOf(), selectedGrade)
            gradeAdapter?.itemCallBack = {
                (it as? CourseStructureBean.Grade)?.let { gradeItem ->
                    selectedGrade = gradeItem.grade

                    gradeItem.termList?.let { termList ->
                        updateTerms(termList)
                    }
                }
            }
            switch_course_grade_rlv.adapter = gradeAdapter
        }
        gradeAdapter?.setSelectedId(selectedGrade)
        gradeAdapter?.replaceData(list)
        // Once the grade is settled, the terms of the matching grade are shown; if no grade
        // matches, the term grid keeps its old content.
        list.forEach { g ->
            if (g.grade == selectedGrade) {
                g.termList?.let { termList -> updateTerms(termList) }
            }
        }
    }

    private fun updateTerms(list: List<CourseStructureBean.Term>) {
        if (list.isEmpty()) return
        // There is no break here, so if several terms are default, the last one wins. If none is,
        // the first term is chosen.
        if (selectedTerm == -1) {
            for (i in list.indices) {
                if (list[i].isDefault) selectedTerm = list[i].term
                // For example, with terms 1 and 2, neither marked default, and selectedTerm at -1,
                // the last pass sets it to 1.
                if (i == list.size - 1 && selectedTerm == -1) selectedTerm = list.first().term
            }
        }
        // A single-term list overrides any earlier choice, even one kept over from another grade.
        if (list.size == 1) selectedTerm = list.first().term
        if (termAdapter == null) {
            termAdapter = SwitchCourseAdapter(ArrayList(), selectedTerm)
            // Term taps only record the value, since nothing sits below terms that needs
            // refreshing.
            termAdapter?.itemCallBack = {
                (it as? CourseStructureBean.Term)?.let { termItem ->
                    selectedTerm = termItem.term
                }
            }
            switch_term_rlv.adapter = termAdapter
        }
        termAdapter?.setSelectedId(selectedTerm)
        termAdapter?.replaceData(list)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
