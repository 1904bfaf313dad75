/*
 * Callback for sentence selection and reset; onSentenceSelected has an empty default, so
 * implementers need only onReset.
 */
package com.belvatia.activity.ui.story.play.base

import com.belvatia.activity.data.model.tools.NewListenerDetailBean

interface LocalSentenceListener {
    fun onSentenceSelected(info: NewListenerDetailBean.Lesson.LocalSentence, isStart: Boolean) {}

    fun onReset()
}
