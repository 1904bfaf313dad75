/*
 * Bottom dialog that shows one numbered cell per answer entry in a five-column grid and reports
 * the user's choices through AnswerCardListener. setup must run before the view is built, because
 * initView reads the lateinit answerList. Tapping a cell passes its position to the listener and
 * closes the dialog. The complete button is shown only when setup received true, and it calls
 * onComplete before closing.
 */
package com.belvatia.activity.widget.dialog

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.belvatia.activity.data.model.course.QLogBean
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.dialog_exam_answer_card.*
import kotlinx.android.synthetic.main.layout_dialog_exam_answer_item.view.*

class ExamAnswerCardDialog : XXBBaseBottomDialog() {

    private lateinit var answerList: List<QLogBean>
    private var completeVisible: Boolean = false
    private var listener: AnswerCardListener? = null

    // Returns the dialog itself, so the call can be chained before the dialog is shown.
    fun setup(answers: List<QLogBean>, complete: Boolean, listener: AnswerCardListener) = apply {
        answerList = answers
        completeVisible = complete
        this.listener = listener
    }

    override fun getLayoutId(): Int = R.layout.dialog_exam_answer_card

    override fun initView(view: View, savedInstanceState: Bundle?) {
        exam_answer_dialog_rv?.layoutManager = GridLayoutManager(context, 5)
        val adapter =
            ExamAnswerCardDialogAdapter(answerList)

        exam_answer_dialog_rv?.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            listener?.onQuestionSelected(position)
            dismiss()
        }
        exam_answer_close_iv?.setOnClickListener { dismiss() }
        exam_answer_complete_btn?.setOnClickListener {
            listener?.onComplete()
            dismiss()
        }
        // The title counts every entry in answerList; for example, 20 entries give a count of 20.
        exam_answer_title_tv?.text = "答题卡（共${answerList.size}道）"
        exam_answer_complete_btn?.visibility = if (completeVisible) View.VISIBLE else View.GONE
    }

    // The adapter gets its own mutable copy of the list, so later changes to answerList are not
    // shown in the grid.
    inner class ExamAnswerCardDialogAdapter(list: List<QLogBean>) :
        BaseQuickAdapter<QLogBean, BaseViewHolder>(
            R.layout.layout_dialog_exam_answer_item,
            list.toMutableList()
        ) {
        override fun convert(helper: BaseViewHolder, bean: QLogBean) {
            with(helper.itemView) {
                bean ?: return
                // Cells are numbered from 1, so the item at position 0 reads "1".
                exam_answer_item_status_tv.text = (helper.adapterPosition + 1).toString()
                // Status 2 shows the tip and leaves the number unselected; every other status
                // hides the tip and marks the number selected.
                exam_answer_item_status_tv.isSelected = when (bean.status) {
                    2 -> {
                        exam_answer_item_tip.visibility = View.VISIBLE
                        false
                    }
                    else -> {
                        exam_answer_item_tip.visibility = View.GONE
                        true
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface AnswerCardListener {
        /**
         * 选中某道题
         *
         * @param position 题目位置
         */
        fun onQuestionSelected(position: Int)

        /**
         * 全部完成
         */
        fun onComplete()
    }
}
