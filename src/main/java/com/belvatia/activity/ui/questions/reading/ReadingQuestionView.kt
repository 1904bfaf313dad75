/*
 * Reading question view that adds a way to enable the next step.
 */
package com.belvatia.activity.ui.questions.reading

import com.belvatia.activity.ui.questions.base.QuestionView

interface ReadingQuestionView : QuestionView<String> {
    fun enableNextStep()
}
