/*
 * Shows a list of listening questions one after another in the same views. showQuestion rebuilds
 * the title, play button and option rows for a position. choose locks the page after the first
 * tap, reports a QLogBean and schedules the next position. playAudio and stopAudio keep at most
 * one playback subscription in audio. The index, answered and audio fields are shared by these
 * methods, and every question change and view teardown goes through stopAudio first.
 */
package com.belvatia.activity.ui.listening.single

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.data.model.course.QLogBean
import com.belvatia.activity.rxexoaudio.AudioSource
import com.belvatia.activity.rxexoaudio.RxExoAudio
import com.belvatia.activity.ui.base.BaseFragment
import com.belvatia.activity.ui.base.FragmentCallback
import com.belvatia.xxb.english.R
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_listening_single.*

/**
 * The listening questions one at a time: play the question's audio, choose an option; the choice
 * is marked right or wrong, reported to the callback as a QLogBean, and the next question follows.
 */
class ListeningSingleFragment : BaseFragment() {

    companion object {
        /**
         * The questions travel as a parcelable list. The type int is read back in choose as the
         * callback's first argument, and a missing type there becomes 0.
         */
        fun newInstance(questions: ArrayList<NewQuestionListBean.Question>, type: Int) = ListeningSingleFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList("questions", questions)
                putInt("type", type)
            }
        }
    }

    // Set from outside through setCallback. While it is null, choices are still marked on screen
    // but no log is reported.
    private var callback: FragmentCallback? = null
    private var questions = listOf<NewQuestionListBean.Question>()
    // The shown position: choose reads it to decide whether a next question exists, and playAudio
    // reads it to pick the URL.
    private var index = 0
    // Set by the first tap and cleared by each showQuestion, so only the first option tapped on a
    // question counts.
    private var answered = false
    // Non-null exactly while a playback subscription is held, which is what the play button
    // toggles on.
    private var audio: Disposable? = null

    fun setCallback(callback: FragmentCallback) {
        this.callback = callback
    }

    override fun provideLayout(): Int = R.layout.fragment_listening_single

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments give an empty list. showQuestion(0) then returns at once and the views
        // stay as the layout has them.
        questions = arguments?.getParcelableArrayList<NewQuestionListBean.Question>("questions").orEmpty()
        listeningPlayTv.setOnClickListener { if (audio == null) playAudio() else stopAudio() }
        showQuestion(0)
    }

    // Starts again from the first question of the same list, with the answered flag reset.
    fun refreshQuestions() {
        showQuestion(0)
    }

    private fun showQuestion(position: Int) {
        // An out-of-range position returns before index or answered change, so the current
        // question stays as it was.
        val question = questions.getOrNull(position) ?: return
        index = position
        answered = false
        // Stops the previous question's audio before the views switch over.
        stopAudio()
        // Numbered from 1 on screen: position 0 shows as 1.
        listeningTitleTv.text = getString(R.string.quiz_listening_title, position + 1, question.title.orEmpty())
        // With no audio the button is hidden, so playAudio cannot be reached for this question.
        listeningPlayTv.visibility = if (question.audio.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Old option rows are removed first, otherwise the new question's rows would be appended
        // below them.
        listeningOptionsLl.removeAllViews()
        question.options.orEmpty().forEach { option ->
            val optionView = LayoutInflater.from(context).inflate(R.layout.layout_reading_option, listeningOptionsLl, false) as TextView
            optionView.text = option
            optionView.setOnClickListener { choose(question, option, optionView) }
            listeningOptionsLl.addView(optionView)
        }
    }

    private fun choose(question: NewQuestionListBean.Question, option: String, optionView: TextView) {
        // A second tap, or a tap during the 600 ms before the switch, is ignored.
        if (answered) return
        answered = true
        // Exact string equality with the stored answer. A null answer never matches.
        val right = option == question.answer
        optionView.isSelected = true
        optionView.setTextColor(ContextCompat.getColor(optionView.context, if (right) R.color.quiz_right else R.color.quiz_wrong))
        // A right choice logs score 100 and status 1; a wrong one logs 0 and 0.
        callback?.onFragmentCallback(arguments?.getInt("type") ?: 0, QLogBean().apply {
            qid = question.qid
            id = question.id
            userAnswer = option
            score = if (right) 100 else 0
            status = if (right) 1 else 0
        })
        // The last question stays on screen. With 3 questions, index 2 gives 2 < 2, so nothing is
        // scheduled.
        if (index < questions.size - 1) {
            // The delay leaves the coloured choice visible. The view check skips the switch if the
            // fragment's view is gone by then.
            listeningOptionsLl.postDelayed({ if (view != null) showQuestion(index + 1) }, 600)
        }
    }

    private fun playAudio() {
        val url = questions.getOrNull(index)?.audio ?: return
        listeningPlayTv.setText(R.string.quiz_stop)
        // Both completion and error run stopAudio, which clears audio and resets the button, so
        // the next tap plays again.
        audio = RxExoAudio.instance.play(AudioSource.of(url)).subscribe({ }, { stopAudio() }, { stopAudio() })
    }

    private fun stopAudio() {
        // Disposes first, then stops the shared player only when a subscription existed, so an
        // idle stop leaves the player alone.
        audio?.dispose()
        if (audio != null) RxExoAudio.instance.stop()
        audio = null
        // Safe call because this also runs from onDestroyView, when the synthetic view may already
        // be unavailable.
        listeningPlayTv?.setText(R.string.quiz_play)
    }

    override fun onDestroyView() {
        // Playback ends before the views are torn down.
        stopAudio()
        super.onDestroyView()
    }
}
