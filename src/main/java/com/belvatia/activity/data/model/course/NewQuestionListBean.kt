/*
 * Answer carrying the questions to show plus any explanation videos. Every question kind,
 * including the items of a passage, uses the same Question type. Question fields are var so
 * converters from other sources can fill them after construction. subQuestionList nests Question
 * within Question, so code that walks a passage must look inside it.
 */
package com.belvatia.activity.data.model.course

import android.os.Parcelable
import com.belvatia.activity.data.model.BaseBean
import com.belvatia.activity.data.model.tools.SubjectExerciseBean
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * The one question list the question screens show, whatever source (exam, exercise, listening)
 * it was converted from.
 */
class NewQuestionListBean(val data: Data) : BaseBean() {

    /**
     * app_data keeps its JSON name as the field name; it is null when the answer has no
     * explanation videos.
     */
    data class Data(
        val questions: List<Question>,
        val app_data: List<SubjectExerciseBean.ExplainVideo>? = null
    )

    /**
     * One question. options are the choices' texts, answer the right option text (or, for fill-in,
     * the right text); subQuestionList holds the items of a reading or cloze passage.
     * questionType: 4 listening, 6 exercise, 7 exam.
     */
    @Parcelize
    data class Question(
        var id: Int = 0,
        var qid: Int = 0,
        var title: String? = null,
        var content: String? = null,
        var audio: String? = null,
        var image: String? = null,
        var options: ArrayList<String>? = null,
        var answer: String? = null,
        var analysis: String? = null,
        var score: Int = 0,
        @SerializedName("question_type")
        var questionType: Int = 0,
        @SerializedName("record_type")
        var recordType: Int = 0,
        var sensors: QuestionSensors? = null,
        @SerializedName("sub_questions")
        var subQuestionList: ArrayList<Question>? = null
    ) : Parcelable {

        /** Analytics tags of a question; source is 10 for exam, 1 for exercise. */
        @Parcelize
        data class QuestionSensors(val id: Int, val gradeCode: Int, val subject: Int, val source: Int) : Parcelable
    }
}
