/*
 * Drives the exam resource screen. start reads the content id and title from the hosting
 * activity's intent, shows the title, then loads exam info for that id in the view's coroutine
 * scope. Each exam becomes one entry in resourceList at the same index as its row, so a tap on a
 * position opens the matching paper and then posts a completion log for the content. start must
 * run first, since contentId stays empty until it does.
 */
package com.belvatia.activity.ui.main.course.examres

import android.content.Context
import com.google.gson.Gson
import com.belvatia.activity.data.model.course.ClassResourcesBean
import com.belvatia.activity.data.model.course.SyncCourseExamInfo
import com.belvatia.activity.data.model.tools.SubjectQuestionLog
import com.belvatia.activity.extensions.viewScope
import com.belvatia.activity.http.repository.CourseRepository
import com.belvatia.activity.http.repository.ResultRepository
import com.belvatia.activity.ui.resource.ClassResourceViewActivity
import com.belvatia.activity.utils.NetworkUtils
import kotlinx.coroutines.launch

class ExamResourcePresenter(
    private val context: Context?,
    private val view: ExamResourceViewContract
) : ExamResourcePresenterContract {
    /**
     * Empty until start reads the intent extra; while empty, updateCompleteLog posts nothing.
     */
    private var contentId: String = ""

    override fun start() {
        // Only an ExamResourceActivity carries the intent, so any other view leaves contentId
        // empty and loads nothing.
        val activity = view as? ExamResourceActivity ?: return
        this.contentId = activity.intent.getStringExtra("contentId") ?: ""
        val title = activity.intent.getStringExtra("title")
        title?.let {
            view.showTitle(it)
        }
        loadExamResources()
    }

    override fun onItemClick(position: Int) {
        if (resourceList.isEmpty()) return
        val count = resourceList.size
        // Positions outside 0 until size are ignored, and a null entry returns before opening or
        // logging, so only papers that open are logged.
        if (position in 0 until count) {
            ClassResourceViewActivity.start(context, resourceList[position] ?: return)
            updateCompleteLog()
        }
    }

    override fun loadExamResources() {
        viewScope(view).launch {
            // The network check comes before the loading state, so an offline screen never shows a
            // spinner.
            if (!NetworkUtils.isNetworkAvailable(context!!)) {
                view.showNetworkUnavailable()
                return@launch
            }
            view.showContentLoading()
            val ret = CourseRepository.getInstance().getExamInfo(contentId)
            when {
                ret.isSuccess -> {
                    ret.value?.let {
                        addExamResources(it.data)
                        view.showExamList(it.data.examList)
                    }
                }
            }
            // This is checked apart from isSuccess, so a failure shows the error after the loading
            // state. A success with a null value shows neither list nor error.
            ret.exception?.let {
                view.showError()
            }
        }

    }

    /**
     * Appends one entry per exam in list order, so indexes match the rows from showExamList. For
     * example, exams A (url), B (no url) and C (url) give A, null, C, and a tap on position 2
     * opens C.
     */
    private fun addExamResources(data: SyncCourseExamInfo.Data) {
        data.examList.forEach {
            if (it.url.isNullOrEmpty()) {
                // The row keeps its place with nothing to open, so later rows open their own papers.
                resourceList.add(null)
                return@forEach
            }
            val item = ClassResourcesBean.Data(it.title, 1, it.url)
            resourceList.add(item)
        }
    }

    private fun updateCompleteLog() {
        if (contentId.isEmpty()) return
        val slogList: MutableList<SubjectQuestionLog> = ArrayList<SubjectQuestionLog>()

        val slog = SubjectQuestionLog()
        // contentId must be numeric here; toInt throws on any other text.
        slog.contentId =
            contentId.toInt()
        slog.score = 100
        slog.log = ""
        slog.type = 35
        slogList.add(slog)

        // Posts a one-entry JSON list. Both callbacks are empty, so the result never reaches the
        // screen.
        ResultRepository.getInstance().postSubjectQuestionLog(
            view as ExamResourceActivity,
            contentId.toInt(),
            35,
            Gson().toJson(slogList), {}, {

            }
        )
    }

    private val resourceList = ArrayList<ClassResourcesBean.Data?>()
}
