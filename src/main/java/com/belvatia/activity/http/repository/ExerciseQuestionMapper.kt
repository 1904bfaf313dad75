/*
 * Converts a SubjectExerciseBean into a NewQuestionListBean for
 * SubjectRepository.loadExerciseQuestions. It follows ExamQuestionMapper but uses other fixed type
 * values, takes the field id where the exam mapper uses sensorsQid, and carries the video list
 * along.
 */
package com.belvatia.activity.http.repository

import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.data.model.tools.SubjectExerciseBean
import com.belvatia.activity.utils.QuestionConverter
import io.reactivex.functions.Function

object ExerciseQuestionMapper : Function<SubjectExerciseBean, NewQuestionListBean> {

    override fun apply(bean: SubjectExerciseBean): NewQuestionListBean {
        val questions = ArrayList<NewQuestionListBean.Question>()
        // bean.data is read directly, so only questionData may be null, and a null list leaves the
        // questions empty.
        bean.data.questionData?.forEach { data ->
            QuestionConverter.toExerciseQuestion(data)?.let { question ->
                question.questionType = 6
                question.recordType = 0
                val fieldId = data.fields?.id ?: -1
                val gradeCode = data.fields?.gradeCode ?: -1
                val subject = data.fields?.subject ?: -1
                question.sensors = NewQuestionListBean.Question.QuestionSensors(fieldId, gradeCode, subject, 1)
                questions.add(question)
            }
        }
        // The video list goes into app_data unchanged, next to the converted questions, so both
        // come back in one bean.
        val questionData = NewQuestionListBean.Data(questions, app_data = bean.data.videoDataList)
        return NewQuestionListBean(questionData).apply {
            status = bean.status
        }
    }
}
