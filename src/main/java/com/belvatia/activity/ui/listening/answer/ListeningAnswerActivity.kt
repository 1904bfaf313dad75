/*
 * Hosts a listening quiz. The companion starts it with a contentId extra. onCreate wires the retry
 * and back controls, creates the presenter and asks it to load questions. The presenter then calls
 * back through the view methods to show loading states, the questions in a single fragment, the
 * index, the timer and the results. canLeaveWithoutAsking turns false once questions appear, so a
 * back press asks for confirmation, and turns true again when results are shown. Pause, resume and
 * destroy are passed on to the presenter, and the result answer decides whether to reload, go to
 * the next lesson or close.
 */
package com.belvatia.activity.ui.listening.answer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.base.FragmentCallback
import com.belvatia.activity.ui.listening.single.ListeningSingleFragment
import com.belvatia.activity.ui.result.listen.HomeListenResultActivity
import com.belvatia.activity.widget.dialog.ConfirmDialog
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.activity_listening_answer.*

class ListeningAnswerActivity : BaseActivity(), ListeningAnswerView {

    companion object ListeningAnswerLauncher {

        /**
         * Returns silently on a null context.
         */
        fun start(context: Context?, contentId: Int) {
            if (context == null) {
                return
            }
            Intent(context, ListeningAnswerActivity::class.java)
                .apply { putExtra("contentId", contentId) }
                .also {
                    context.startActivity(it)
                }
        }
    }

    private var presenter: ListeningAnswerControl? = null
    // While false, leaving the page asks for confirmation first
    private var canLeaveWithoutAsking: Boolean = true
    private var singleFragment: ListeningSingleFragment? = null

    override fun baseMode(): Boolean = false

    override fun provideLayout(): Int = R.layout.activity_listening_answer

    override fun enableToolbar(): Boolean = false

    override fun enableMultiStatus(): Boolean = true

    override fun enableShadow(): Boolean = false

    override fun onClickBack() {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("听力练习页")

        loadingLl?.apply {
            setMessage("老师正在准备试题...")
            setOnRetryClickListener(View.OnClickListener {
                presenter?.loadQuestions()
            })
        }

        // The on-screen back view calls finish directly, so it skips the confirmation in
        // onBackPressed.
        back.setOnClickListener {
            finish()
        }

        // presenter is assigned inside also, before start runs, so any callback made during start
        // can already reach it; loadQuestions follows start.
        ListeningAnswerPresenter(this, this).also { presenter = it }.start()
        presenter?.loadQuestions()
    }

    override fun onBackPressed() {
        // The isFinishing check keeps the dialog from opening while the activity is already
        // closing.
        if (!canLeaveWithoutAsking && !isFinishing) {
            ConfirmDialog(this).apply {
                setMessage("确认放弃本次练习吗？")
                setPositiveButton("放弃") {
                    finish()
                }
                setNegativeButton("继续", null)
                show()
            }
        } else {
            finish()
        }
    }

    override fun showQuestions(questions: List<NewQuestionListBean.Question>) {
        try {
            // Once questions are shown, the practice counts as in progress and a back press asks
            // first.
            canLeaveWithoutAsking = false
            getShadow().visibility = View.GONE
            // The list is cast to ArrayList for newInstance, and the fragment gets the presenter
            // as its callback only when the presenter implements FragmentCallback.
            singleFragment = ListeningSingleFragment.newInstance(questions as ArrayList<NewQuestionListBean.Question>, 1).apply {
                (this@ListeningAnswerActivity.presenter as? FragmentCallback)?.also {
                    setCallback(it)
                }
            }
            // commitAllowingStateLoss lets the replace go through even after state has been saved,
            // at the cost that the change may be lost when state is restored.
            supportFragmentManager.beginTransaction().replace(R.id.fl_container, singleFragment!!).commitAllowingStateLoss()
        } catch (e: Exception) {
        }
    }

    override fun showIndex(indexContent: String) {
        indexTv.text = indexContent
    }

    override fun showTimer(time: String) {
        // The first update reveals the timer, and every update sets its text; hideTimer hides it
        // again.
        timer.also {
            if (it.visibility != View.VISIBLE) {
                it.visibility = View.VISIBLE
            }
        }.text = time
    }

    override fun hideTimer() {
        timer.visibility = View.GONE
    }

    override fun getShadow(): View = shadowTop

    override fun showContent() {
        loadingLl?.showContent()
    }

    override fun showContentLoading() {
        loadingLl?.showLoading()
    }

    override fun showEmpty() {
        loadingLl?.showEmpty()
    }

    override fun showError() {
        loadingLl?.showError()
    }

    override fun showResult(rightQuestionCount: Int, questionCount: Int, score: Int, isInTask: Boolean, taskLessonId: Int) {
        // Unlike showResultAndFinish, this keeps the activity open after starting the result
        // screen.
        canLeaveWithoutAsking = true
        HomeListenResultActivity.start(this, rightQuestionCount, questionCount, score, isInTask, taskLessonId, 1)
    }

    override fun showResultAndFinish(rightQuestionCount: Int, questionCount: Int, score: Int) {
        canLeaveWithoutAsking = true
        HomeListenResultActivity.start(this, rightQuestionCount, questionCount, score)
        finish()
    }

    override fun refreshQuestions() {
        singleFragment?.refreshQuestions()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.stop()
    }

    override fun onPause() {
        super.onPause()
        presenter?.pause()
    }

    override fun onResume() {
        super.onResume()
        presenter?.resume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> {
                // Only request code 1 is handled. With RESULT_OK, again wins over next, and when
                // neither is set the page closes. A null data intent counts as both flags false.
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val again = data?.getBooleanExtra("again", false) ?: false
                        val next = data?.getBooleanExtra("next", false) ?: false
                        if (again) {
                            presenter?.loadQuestions()
                        } else if (next) {
                            presenter?.nextLesson()
                        } else {
                            finish()
                        }
                    }
                    // A cancel closes the page; other result codes leave it open.
                    Activity.RESULT_CANCELED -> {
                        finish()
                    }
                }
            }
        }
    }
}
