package com.belvatia.activity.data.model.course

import com.belvatia.activity.data.model.BaseBean

/** The listening questions of a listen section or of a class content, as the server sends them. */
class ListeningQuestionBean(val data: List<NewQuestionListBean.Question>?) : BaseBean()
