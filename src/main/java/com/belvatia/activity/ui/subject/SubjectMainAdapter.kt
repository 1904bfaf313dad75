/*
 * Binds a sectioned lesson list where unit header rows group the class rows that follow them. Each
 * row gets layout and padding from its adapter position, and class rows show a learned or
 * not-learned icon based on video and finish state. Binding a class row marked as the latest
 * record or as recommended stores its position, posts a tip onto the row, and logs an exposure
 * record. The boundary checks read the constructor list, while the last-row padding check reads
 * the adapter's own copy.
 */
package com.belvatia.activity.ui.subject

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.belvatia.activity.R.id
import com.belvatia.activity.data.model.tools.SubjectCateBean
import com.belvatia.activity.data.model.tools.SubjectClassWrapper
import com.belvatia.activity.http.repository.CommonRepository
import com.belvatia.activity.utils.DensityUtils
import com.belvatia.xxb.english.R

import kotlin.math.abs

/**
 * The base adapter gets a mutable copy of items, but the items field still points at the original
 * list.
 */
class SubjectMainAdapter(private val items : List<SubjectClassWrapper>)
    : BaseMultiItemQuickAdapter<SubjectClassWrapper, BaseViewHolder>(items.toMutableList()) {

    /**
     * -1 means no such row has been bound yet; each position is only updated while rows are bound.
     */
    private var latestPosition = -1
    private var recommendPosition = -1
    lateinit var callToMove: (View) -> Unit

    init {
        addItemType(SubjectClassWrapper.UNIT, R.layout.layout_subject_unit_item)
        addItemType(SubjectClassWrapper.CLAZZ, R.layout.layout_subject_class_item)
    }

    // 下一个位置越界或为单元标题
    private fun isNextItemBoundary(position: Int) : Boolean {
        // With five items, position 4 checks index 5, which is past the end, so the row counts as
        // the last in its group.
        return (position + 1).let { it < 0 || items.size <= it || items[it].itemType == SubjectClassWrapper.UNIT }
    }

    // 上一个位置越界或为单元标题
    private fun isPrevItemBoundary(position: Int) : Boolean {
        return (position - 1).let { it < 0 || items.size <= it || items[it].itemType == SubjectClassWrapper.UNIT }
    }

    /**
     * 是否是最后一次学到的位置
     */
    fun isLatestPosition(position: Int) : Boolean {
        return latestPosition != -1 && latestPosition == position
    }

    /**
     * 是否在推荐位置附近
     */
    fun isNearRecommendPosition(position: Int) : Boolean {
        // With recommendPosition 10, positions 8 to 12 count as near, because the distance must be
        // below 3.
        return recommendPosition != -1 && abs(recommendPosition - position) < 3
     }

    override fun convert(helper: BaseViewHolder, wrapper: SubjectClassWrapper) {
        val itemView = helper.itemView

        // Only the first row gets the rounded top and 20dp top padding. The last row gets 15dp
        // bottom padding, and other rows reset both to 0 because views are reused.
        if (helper.adapterPosition == 0) {
            itemView.setBackgroundResource(R.drawable.bg_white_top_round_10dp)
            itemView.setPadding(itemView.paddingLeft, DensityUtils.dp2px(20f), itemView.paddingRight, 0)
        }
        else  {
            itemView.setBackgroundColor(Color.WHITE)
            if (helper.adapterPosition == data.size - 1) {
                itemView.setPadding(itemView.paddingLeft, 0, itemView.paddingRight, DensityUtils.dp2px(15f))
            } else {
                itemView.setPadding(itemView.paddingLeft, 0, itemView.paddingRight, 0)
            }
        }

        // The view type matches one of the two layouts registered in init.
        when (helper.itemViewType) {
            SubjectClassWrapper.UNIT -> {
                itemView.findViewById<TextView>(id.unitTitle).text = wrapper?.unit
                itemView.findViewById<ImageView>(id.unit_iv)?.setImageResource(R.mipmap.subject_main_item_unit_eng_ic)
            }
            SubjectClassWrapper.CLAZZ -> {
                itemView.findViewById<TextView>(id.classTitle).text = wrapper?.clazz

                wrapper ?: return

                // The badge is hidden first so a recycled view does not keep the icon from an
                // earlier row.
                itemView.findViewById<ImageView>(id.classImg).visibility = View.GONE

                // latestRecord takes priority, so a row that is both latest and recommended gets
                // only the latest badge and tip. The tip is posted so it runs after this binding
                // returns, once the view is attached. The exposure record is added on every bind,
                // including rebinds after scrolling.
                if (wrapper.latestRecord) {
                    itemView.findViewById<ImageView>(id.classImg).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(id.classImg).setImageResource(R.mipmap.ic_subject_class_item_last)
                    latestPosition = helper.adapterPosition
                    itemView.post { TipManager.addTipForSubjectMainLatest(itemView, this, helper, wrapper) }
                    CommonRepository.getInstance().addRecord("O_E_LearnHereExposure")
                } else if (wrapper.isRecommend) {
                    itemView.findViewById<ImageView>(id.classImg).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(id.classImg).setImageResource(R.mipmap.ic_subject_class_item_like)
                    recommendPosition = helper.adapterPosition
                    itemView.post { TipManager.addTip(itemView, this, helper, wrapper) }
                    CommonRepository.getInstance().addRecord("O_E_WantLearnExposure")
                }

                // 学习状态
                val wrapperStatus = wrapper.hasVideo.let {
                    if (it && wrapper.finishType != SubjectCateBean.Section.FINISHED_ALL) R.mipmap.subject_main_item_no_learn_ic
                    else if (it.not() && wrapper.finishType != SubjectCateBean.Section.FINISHED_WITHOUT_VIDEO) R.mipmap.subject_main_item_no_learn_ic
                    else R.mipmap.subject_main_item_learned_ic
                }

                itemView.findViewById<ImageView>(id.class_iv)?.setImageResource(wrapperStatus)

                // Connector lines are hidden where the neighbouring row is a unit header or
                // outside the list, so each group's line starts and ends at its own first and last
                // class.
                itemView.findViewById<View>(id.class_line_top)
                        ?.visibility = if (isPrevItemBoundary(helper.adapterPosition)) View.INVISIBLE else View.VISIBLE
                itemView.findViewById<View>(id.class_line_bottom)
                        ?.visibility = if (isNextItemBoundary(helper.adapterPosition)) View.INVISIBLE else View.VISIBLE
            }
        }

    }

}
