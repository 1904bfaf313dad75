/*
 * Holds a class exercise reply in the BaseBean envelope. Unlike in SubjectExamBean, each item's
 * question arrives already parsed as a NewQuestionListBean.Question, next to its fields and the
 * list of explain videos.
 */
package com.belvatia.activity.data.model.tools

import android.os.Parcelable
import com.belvatia.activity.data.model.BaseBean
import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/** The raw questions of a class exercise, with the videos that explain them. */
class SubjectExerciseBean(val data: Data) : BaseBean() {

    /**
     * Both lists are nullable, because Gson leaves them null when their key is missing.
     */
    data class Data(
        @SerializedName("question_data")
        val questionData: List<Item>?,
        @SerializedName("video_data")
        val videoDataList: List<ExplainVideo>?
    )

    data class Item(
        val question: NewQuestionListBean.Question?,
        val fields: Fields?
    )

    data class Fields(
        val id: Int?,
        @SerializedName("grade_code")
        val gradeCode: Int?,
        val subject: Int?
    )

    /** A video that explains the question qid. */
    @Parcelize
    data class ExplainVideo(
        val id: Int = 0,
        val qid: Int = 0,
        val title: String? = null,
        val cover: String? = null,
        val url: String? = null
    ) : Parcelable
}
