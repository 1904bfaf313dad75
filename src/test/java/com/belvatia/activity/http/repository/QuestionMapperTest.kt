/*
 * Checks that the exam and exercise mappers drop items they cannot turn into a question. It also
 * checks that each field missing from Fields falls back to -1, and that a missing list maps to an
 * empty one.
 */
package com.belvatia.activity.http.repository

import com.belvatia.activity.data.model.course.NewQuestionListBean.Question
import com.belvatia.activity.data.model.course.NewQuestionListBean.Question.QuestionSensors
import com.belvatia.activity.data.model.tools.SubjectExamBean
import com.belvatia.activity.data.model.tools.SubjectExerciseBean
import org.junit.Assert.assertEquals
import org.junit.Test

class QuestionMapperTest {

    @Test
    fun examDropsWhatCannotBeConvertedAndFallsBackToMinusOne() {
        // The items are: JSON with a title and options but no fields; an empty string; broken
        // JSON; an empty object; and JSON with a qid and content, with a null middle field.
        val bean = SubjectExamBean(listOf(
            SubjectExamBean.Item(1, 101, """{"title":"Which is red?","options":["apple","sky"]}""", null),
            SubjectExamBean.Item(2, 102, "", SubjectExamBean.Fields(5, 3, 3)),
            SubjectExamBean.Item(3, 103, "{not json", SubjectExamBean.Fields(5, 3, 3)),
            SubjectExamBean.Item(4, 104, "{}", SubjectExamBean.Fields(5, 3, 3)),
            SubjectExamBean.Item(5, 105, """{"qid":7,"content":"A passage"}""", SubjectExamBean.Fields(9, null, 3))
        )).apply { status = true }
        val mapped = ExamQuestionMapper.apply(bean)
        assertEquals(true, mapped.status)
        // Only items 1 and 5 remain. Item 1 keeps the item's 101 as qid, while item 5 takes 7 from
        // its JSON. Absent or null fields become -1, and exam sensors end in 10.
        assertEquals(listOf(listOf(1, 101, 7, 0, QuestionSensors(-1, -1, -1, 10)), listOf(5, 7, 7, 0, QuestionSensors(9, -1, 3, 10))),
            mapped.data.questions.map { listOf(it.id, it.qid, it.questionType, it.recordType, it.sensors) })
        // A null item list maps to no questions rather than failing.
        assertEquals(emptyList<Question>(), ExamQuestionMapper.apply(SubjectExamBean(null)).data.questions)
    }

    @Test
    fun exerciseDropsWhatCannotBeConvertedAndKeepsTheVideos() {
        val videos = listOf(SubjectExerciseBean.ExplainVideo(id = 9, title = "why"))
        val bean = SubjectExerciseBean(SubjectExerciseBean.Data(listOf(
            SubjectExerciseBean.Item(Question(id = 1, title = "I ___ a pen."), null),
            SubjectExerciseBean.Item(null, SubjectExerciseBean.Fields(2, 3, 3)),
            SubjectExerciseBean.Item(Question(id = 3), SubjectExerciseBean.Fields(3, 3, 3)),
            SubjectExerciseBean.Item(Question(id = 4, options = arrayListOf("a", "b")), SubjectExerciseBean.Fields(4, null, 3))
        ), videos))
        val mapped = ExerciseQuestionMapper.apply(bean)
        // Items with a null question, or with neither title nor options, are dropped. Exercise
        // questions get type 6 and sensors ending in 1.
        assertEquals(listOf(listOf(1, 6, QuestionSensors(-1, -1, -1, 1)), listOf(4, 6, QuestionSensors(4, -1, 3, 1))),
            mapped.data.questions.map { listOf(it.id, it.questionType, it.sensors) })
        // The explain videos pass through unchanged as app_data.
        assertEquals(videos, mapped.data.app_data)
        assertEquals(emptyList<Question>(), ExerciseQuestionMapper.apply(SubjectExerciseBean(SubjectExerciseBean.Data(null, null))).data.questions)
    }
}
