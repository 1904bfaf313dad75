/*
 * Holds the rules for video question stops, with no state: whether a stop can be shown, and an
 * all-or-nothing score for the chosen option.
 */
package com.belvatia.activity.widget.video

import com.belvatia.activity.data.model.course.CourseVideoBean

object VideoQuestionHelper {

    /** A question stop can be shown when it has a question with options and ends no earlier than it starts. */
    fun isValid(question: CourseVideoBean.VideoQuestionWrapper): Boolean =
        question.end >= question.start && question.questions.any { !it.options.isNullOrEmpty() }

    /** 100 for the right option, 0 otherwise. */
    fun score(question: CourseVideoBean.VideoQuestion, option: String): Int =
        if (option == question.answer) 100 else 0
}
