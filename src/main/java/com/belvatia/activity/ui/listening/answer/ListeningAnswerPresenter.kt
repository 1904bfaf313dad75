/*
 * start() must run before loadQuestions, since it reads the content id the load uses. The first
 * load fetches the questions, and later calls replay the same list. restart clears the logs and
 * starts the main-thread tick. The question page then calls onFragmentCallback with each answer
 * until there is one log per question, when the score is posted and the result shows.
 */
package com.belvatia.activity.ui.listening.answer

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.data.model.course.QLogBean
import com.belvatia.activity.http.repository.ListeningRepository
import com.belvatia.activity.ui.base.FragmentCallback
import com.belvatia.activity.ui.questions.base.postAnswerLogs
import com.belvatia.activity.utils.DurationFormatter

/**
 * Loads the listening questions of the "contentId" extra, keeps the index and the timer while
 * they are answered (each answer comes from the question page as a QLogBean), then scores them,
 * posts the log (type 4) and shows the result.
 */
class ListeningAnswerPresenter(private val context: Context, private val view: ListeningAnswerView) :
    ListeningAnswerControl, FragmentCallback {

    private var contentId = -1
    private var questions = listOf<NewQuestionListBean.Question>()
    private val logs = mutableListOf<QLogBean>()
    private var seconds = 0L
    /**
     * True from a restart until the last answer or stop(); answers and resume() are ignored while
     * false.
     */
    private var answering = false
    /**
     * Main-looper handler, so the tick can update the view directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        override fun run() {
            view.showTimer(DurationFormatter.formatTime(seconds))
            seconds++
            handler.postDelayed(this, 1000)
        }
    }

    override fun start() {
        // Without an Activity context the id stays -1.
        contentId = (context as? Activity)?.intent?.getIntExtra("contentId", -1) ?: -1
    }

    // Once loaded, answering again replays the same questions.
    override fun loadQuestions() {
        if (questions.isNotEmpty()) {
            restart()
            view.refreshQuestions()
            return
        }
        // The repository call needs a LifecycleOwner; without one nothing loads.
        val owner = context as? LifecycleOwner ?: return
        view.showContentLoading()
        ListeningRepository.instance.loadSubjectQuestions(owner, contentId, { list ->
            if (list.isEmpty()) {
                view.showEmpty()
            } else {
                questions = list
                view.showContent()
                restart()
                view.showQuestions(ArrayList(list))
            }
        }) {
            view.showError()
        }
    }

    private fun restart() {
        logs.clear()
        seconds = 0
        answering = true
        view.showIndex("1/${questions.size}")
        // Removing a pending tick first keeps a replay from running two timers at once.
        handler.removeCallbacks(tick)
        tick.run()
    }

    override fun onFragmentCallback(type: Int, data: Any?) {
        // Anything that is not a QLogBean is ignored, and type is never read.
        val log = data as? QLogBean ?: return
        if (!answering) return
        QLogBean.addOrUpdate(logs, log)
        // The number of logs drives progress: with 5 questions, 3 logs show 4/5, and the fifth log
        // finishes.
        if (logs.size < questions.size) {
            view.showIndex("${logs.size + 1}/${questions.size}")
        } else {
            finishAnswering()
        }
    }

    private fun finishAnswering() {
        answering = false
        handler.removeCallbacks(tick)
        val right = logs.count { it.score > 0 }
        // Whole percent rounded down: 2 right of 3 gives 66; questions is never empty here, since
        // answering only starts after a non-empty load.
        val score = right * 100 / questions.size
        (context as? LifecycleOwner)?.let { owner ->
            postAnswerLogs(owner, contentId, 4, score, logs, { }) {
                view.toast("练习记录上传失败")
            }
        }
        // The result shows at once without waiting for the upload, with isInTask false and no task
        // lesson id.
        view.showResult(right, questions.size, score, false, -1)
    }

    // A class content has no next lesson here: the class screen opens the next content.
    override fun nextLesson() {
        view.finish()
    }

    override fun pause() {
        // Seconds are kept, so resume continues the count.
        handler.removeCallbacks(tick)
    }

    override fun resume() {
        if (answering) {
            handler.removeCallbacks(tick)
            // Waits a full second before the next tick, so resuming does not add a second at once.
            handler.postDelayed(tick, 1000)
        }
    }

    override fun stop() {
        answering = false
        handler.removeCallbacks(tick)
    }
}
