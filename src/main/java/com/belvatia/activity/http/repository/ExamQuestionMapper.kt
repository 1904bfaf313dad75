/*
 * Converts a SubjectExamBean response into a NewQuestionListBean and serves as the RxJava map step
 * in SubjectRepository.loadExamQuestions. Each data entry that QuestionConverter turns into a
 * question gets fixed type values and a sensors record, and the response status is copied across.
 */
package com.belvatia.activity.http.repository

import com.google.gson.Gson
import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.data.model.tools.SubjectExamBean
import com.belvatia.activity.utils.QuestionConverter
import io.reactivex.functions.Function

object ExamQuestionMapper : Function<SubjectExamBean, NewQuestionListBean> {

    override fun apply(bean: SubjectExamBean): NewQuestionListBean {
        val questions = ArrayList<NewQuestionListBean.Question>()
        // A null data list gives an empty question list, not an error, so callers still get a bean
        // that carries the status.
        bean.data?.let { list ->
            val gson = Gson()
            list.forEach { data ->
                QuestionConverter.toExamQuestion(data, gson)?.let { question ->
                    question.questionType = 7
                    question.recordType = 0
                    // Entries the converter returns null for are dropped, and a missing fields
                    // object sets each sensors id to -1.
                    val sensorsQid = data.fields?.sensorsQid ?: -1
                    val gradeCode = data.fields?.gradeCode ?: -1
                    val subject = data.fields?.subject ?: -1
                    question.sensors = NewQuestionListBean.Question.QuestionSensors(sensorsQid, gradeCode, subject, 10)
                    questions.add(question)
                }
            }
        }
        val questionData = NewQuestionListBean.Data(questions)
        return NewQuestionListBean(questionData).apply {
            status = bean.status
        }
    }
}
