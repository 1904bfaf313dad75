/*
 * Holds a mental-arithmetic exercise in the BaseBean envelope, read by Gson through the snake_case
 * names in SerializedName. One Data shape carries both the questions to solve and, after a try,
 * the score, the right count, the seconds used and the answer logs. The nullable lists are null
 * when their key is missing.
 */
package com.belvatia.activity.data.model.tools

import com.belvatia.activity.data.model.BaseBean
import com.belvatia.activity.data.model.course.QLogBean
import com.google.gson.annotations.SerializedName

/**
 * A mental-arithmetic exercise: its questions, and after a try the result (score, right count,
 * time used in seconds and the answer logs).
 */
class SubjectArithmeticBean(val data: Data) : BaseBean() {

    data class Data(
        @SerializedName("content_id")
        val contentId: Int,
        val title: String?,
        @SerializedName("time_limit")
        val timeLimit: Int,
        val questions: List<Question>?,
        val score: Int,
        @SerializedName("correct_num")
        val correctNum: Int,
        @SerializedName("use_time")
        val useTime: Int,
        @SerializedName("q_log")
        val logs: List<QLogBean>?
    )

    /** One sum, e.g. question "3+4=" with answer "7". */
    data class Question(val id: Int, val question: String, val answer: String)
}
