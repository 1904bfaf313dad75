/*
 * Holds a class exam's questions, still as JSON text, plus per-question fields read from
 * snake_case keys, inside the BaseBean envelope.
 */
package com.belvatia.activity.data.model.tools

import com.belvatia.activity.data.model.BaseBean
import com.google.gson.annotations.SerializedName

/**
 * The raw questions of a class exam. Each item carries its question as JSON text in content (the
 * shape of NewQuestionListBean.Question), which QuestionConverter parses.
 */
class SubjectExamBean(val data: List<Item>?) : BaseBean() {

    /**
     * content and fields may be null when the server omits them, so readers must check before
     * parsing.
     */
    data class Item(
        val id: Int,
        val qid: Int,
        val content: String?,
        val fields: Fields?
    )

    data class Fields(
        @SerializedName("sensors_qid")
        val sensorsQid: Int?,
        @SerializedName("grade_code")
        val gradeCode: Int?,
        val subject: Int?
    )
}
