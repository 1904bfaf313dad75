/*
 * Three nested lists describe the books on offer: each edition holds its grades and each grade its
 * terms. isDefault marks the edition and the term selected first.
 */
package com.belvatia.activity.data.model.course

import com.belvatia.activity.data.model.BaseBean
import com.google.gson.annotations.SerializedName

/** The textbook tree of a subject: edition, then grade, then term, for switching books. */
class CourseStructureBean(val data: Data) : BaseBean() {

    class Data(val list: List<Edition>?)

    /**
     * edition_name needs no SerializedName because the field name already matches its JSON key.
     */
    data class Edition(
        val edition: Int,
        val edition_name: String,
        @SerializedName("is_default")
        val isDefault: Boolean,
        @SerializedName("grade_list")
        val gradeList: List<Grade>?
    )

    data class Grade(
        val grade: Int,
        @SerializedName("grade_name")
        val gradeName: String,
        @SerializedName("term_list")
        val termList: List<Term>?
    )

    data class Term(
        val term: Int,
        @SerializedName("term_name")
        val termName: String,
        @SerializedName("is_default")
        val isDefault: Boolean
    )
}
