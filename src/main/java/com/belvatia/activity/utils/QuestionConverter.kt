/*
 * Both converters end in the shared hasContent check, so an item passes only when its question has
 * text, media, options or sub-questions.
 */
package com.belvatia.activity.utils

import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.data.model.tools.SubjectExamBean
import com.belvatia.activity.data.model.tools.SubjectExerciseBean
import com.google.gson.Gson
import com.google.gson.JsonParseException

/**
 * Turns the raw items of the exam and exercise responses into the app's one question form. An item
 * that holds no question, or one that can't be read, gives null and is left out.
 */
object QuestionConverter {

    /**
     * The exam item carries its question as JSON text; its own id and qid fill what the JSON
     * leaves out.
     */
    @JvmStatic
    fun toExamQuestion(item: SubjectExamBean.Item, gson: Gson): NewQuestionListBean.Question? {
        // Null or blank content gives null before any parsing.
        val content = item.content?.takeIf { it.isNotBlank() } ?: return null
        // Malformed JSON gives null here, and so does JSON that parses to null, through the elvis
        // below.
        val question = try {
            gson.fromJson(content, NewQuestionListBean.Question::class.java)
        } catch (e: JsonParseException) {
            null
        } ?: return null
        // 0 counts as unset. A question whose JSON has id 0 takes the item's id, while a nonzero
        // id in the JSON wins.
        if (question.id == 0) question.id = item.id
        if (question.qid == 0) question.qid = item.qid
        return question.takeIf { hasContent(it) }
    }

    /**
     * Works on a copy() of the item's question; an item without one gives null.
     */
    @JvmStatic
    fun toExerciseQuestion(item: SubjectExerciseBean.Item): NewQuestionListBean.Question? =
        item.question?.copy()?.takeIf { hasContent(it) }

    /**
     * Any non-blank title, content, audio or image, or any non-empty options or sub-question list,
     * is enough.
     */
    private fun hasContent(q: NewQuestionListBean.Question): Boolean =
        !q.title.isNullOrBlank() || !q.content.isNullOrBlank() || !q.audio.isNullOrBlank() || !q.image.isNullOrBlank() ||
                !q.options.isNullOrEmpty() || !q.subQuestionList.isNullOrEmpty()
}
