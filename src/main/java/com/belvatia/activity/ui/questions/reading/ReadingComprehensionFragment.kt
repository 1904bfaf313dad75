/*
 * Builds a reading page from its question argument. answerItems gives the items, each gets a block
 * of option rows, and taps go to ReadingPresenter as SubQuestionToHomeQuestionData records. After
 * each choice the presenter re-reads the state and may call enableNextStep, and the next button
 * submits the whole question. The fragment never changes answerState: 0 makes the options
 * tappable, and any other value lets refreshState mark the right answers.
 */
package com.belvatia.activity.ui.questions.reading

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.data.model.course.SubQuestionToHomeQuestionData
import com.belvatia.activity.ui.base.BaseFragment
import com.belvatia.activity.ui.questions.ISubjectExamToClozeAndReadingListener
import com.belvatia.activity.ui.questions.base.QuestionHost
import com.belvatia.activity.ui.questions.base.answerItems
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.fragment_reading_comprehension.*
import kotlinx.android.synthetic.main.layout_reading_sub_question.view.*

/**
 * A passage with its sub questions (a question without sub questions is its own single item).
 * The host activity is the QuestionHost that collects the answer logs.
 */
class ReadingComprehensionFragment : BaseFragment(), ReadingQuestionView {

    companion object {
        fun newInstance(
            question: NewQuestionListBean.Question,
            answerState: Int,
            listener: ISubjectExamToClozeAndReadingListener?
        ) = ReadingComprehensionFragment().apply {
            arguments = Bundle().apply {
                putParcelable("question", question)
                putInt("answerState", answerState)
                // The listener may be null; the interface describes what its presence means.
                putParcelable("subjectExamListener", listener)
            }
        }
    }

    // Null until the end of onViewCreated.
    private var presenter: ReadingPresenter? = null

    // Each option row paired with its item, so refreshState can compare the row's text with that
    // item's answer.
    private val optionViews = mutableListOf<Pair<NewQuestionListBean.Question, TextView>>()

    override val parent: QuestionHost?
        get() = activity as? QuestionHost

    override fun provideLayout(): Int = R.layout.fragment_reading_comprehension

    override fun question(): NewQuestionListBean.Question? = arguments?.getParcelable("question")

    // Missing arguments count as answering (0).
    override fun answerState(): Int = arguments?.getInt("answerState") ?: 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a question nothing is filled in and no presenter is made, so the next button
        // stays unwired.
        val question = question() ?: return
        readingTitleTv.text = question.title
        readingContentTv.text = question.content
        readingContentTv.visibility = if (question.content.isNullOrEmpty()) View.GONE else View.VISIBLE
        val items = question.answerItems()
        // The identity check is false only when answerItems returned listOf(question) itself, so a
        // question without sub questions hides the item title it already shows above.
        items.forEachIndexed { index, item -> addItem(index, item, item !== question) }
        // Stays disabled until the presenter calls enableNextStep.
        readingNextTv.isEnabled = false
        readingNextTv.setOnClickListener { presenter?.submitQuestion(question) }
        // Made after the views exist. start() copies the question and state, then checkState runs.
        presenter = ReadingPresenter(requireContext(), this).also {
            it.start()
            it.checkState()
        }
    }

    // A sub question shows its own numbered title; a question that is its own item has it above.
    private fun addItem(index: Int, item: NewQuestionListBean.Question, isSub: Boolean) {
        val itemView = LayoutInflater.from(context).inflate(R.layout.layout_reading_sub_question, readingItemsLl, false)
        // Numbered from 1: the third item shows as "3. " followed by its title.
        itemView.subTitleTv.text = "${index + 1}. ${item.title.orEmpty()}"
        itemView.subTitleTv.visibility = if (isSub) View.VISIBLE else View.GONE
        item.options.orEmpty().forEach { option ->
            val optionView = LayoutInflater.from(context).inflate(R.layout.layout_reading_option, itemView.subOptionsLl, false) as TextView
            optionView.text = option
            // Each listener keeps its own item and option group, so a tap affects only that item.
            optionView.setOnClickListener { choose(item, option, itemView.subOptionsLl, optionView) }
            itemView.subOptionsLl.addView(optionView)
            optionViews.add(item to optionView)
        }
        readingItemsLl.addView(itemView)
    }

    private fun choose(item: NewQuestionListBean.Question, option: String, options: ViewGroup, chosen: View) {
        // In the review states taps change nothing.
        if (answerState() != 0) return
        for (i in 0 until options.childCount) {
            // Single choice per item: only the tapped row in this group is selected, and other
            // items keep theirs.
            options.getChildAt(i).isSelected = options.getChildAt(i) == chosen
        }
        presenter?.saveAnswer(
            SubQuestionToHomeQuestionData(
                qid = item.qid,
                id = item.id,
                questionType = item.questionType,
                option = option,
                isAnswerRight = option == item.answer
            )
        )
        // The state is re-read before completion is reported.
        presenter?.checkState()
        presenter?.reportCompletion()
    }

    // While reviewing, the right options are marked.
    override fun refreshState() {
        // While answering, no answers are shown.
        if (answerState() == 0) return
        optionViews.forEach { (item, view) ->
            if (view.text.toString() == item.answer) {
                view.setTextColor(ContextCompat.getColor(view.context, R.color.quiz_right))
            }
        }
    }

    override fun enableNextStep() {
        readingNextTv.isEnabled = true
    }
}
