package com.belvatia.activity.data.model.course

/**
 * The user's answer to one sub-question, handed from a question page to its presenter. option is
 * the chosen text; answers the filled texts of a type-2 (fill-in) question.
 */
data class SubQuestionToHomeQuestionData(
    var qid: Int = 0,
    var id: Int = 0,
    var questionType: Int = 0,
    var answers: Any = emptyList<String>(),
    var option: String = "",
    var isAnswerRight: Boolean = false
)
