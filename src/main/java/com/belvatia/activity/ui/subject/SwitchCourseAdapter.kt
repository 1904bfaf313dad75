/*
 * Shows one list of course choices as text rows, where each item may be an edition, a grade or a
 * term, and highlights the row whose number equals the stored selection. Clicking a row stores
 * that row's number, redraws the whole list so the old highlight clears, and then passes the item
 * to itemCallBack. itemCallBack is lateinit, so it must be assigned before the first click.
 */
package com.belvatia.activity.ui.subject

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.belvatia.activity.R
import com.belvatia.activity.data.model.course.CourseStructureBean

/**
 * 换班级Adapter
 */
class SwitchCourseAdapter(data: List<Any>, selectId: Int) :
    BaseQuickAdapter<Any, BaseViewHolder>(com.belvatia.xxb.english.R.layout.layout_switch_course_item, data.toMutableList()) {

    /**
     * Compared with each row's edition, grade or term number, so rows of different kinds with
     * equal numbers would all be highlighted.
     */
    private var selectedId = selectId

    /**
     * Only stores the value; rows change highlight only after the list is next redrawn.
     */
    fun setSelectedId(selectId : Int){
        this.selectedId = selectId
    }

    override fun convert(helper: BaseViewHolder, item: Any) {
        if (item != null) {
            with(helper.itemView) {
                // Stays 0 for unknown item types, so such rows show as selected when selectedId is
                // 0.
                var selectId = 0
                when {
                    item is CourseStructureBean.Edition -> {
                        findViewById<TextView>(R.id.switch_course_tv).text = item.edition_name
                        selectId = item.edition
                    }
                    item is CourseStructureBean.Grade -> {
                        findViewById<TextView>(R.id.switch_course_tv).text = item.gradeName
                        selectId = item.grade
                    }
                    item is CourseStructureBean.Term -> {
                        findViewById<TextView>(R.id.switch_course_tv).text = item.termName
                        selectId = item.term
                    }
                    else -> {
                        findViewById<TextView>(R.id.switch_course_tv).text = ""
                    }
                }

                if(selectId == selectedId){
                    findViewById<TextView>(R.id.switch_course_tv).isSelected = true
                    findViewById<TextView>(R.id.switch_course_tv).setTextColor(Color.parseColor("#00D0A9"))
                }else{
                    findViewById<TextView>(R.id.switch_course_tv).isSelected = false
                    findViewById<TextView>(R.id.switch_course_tv).setTextColor(Color.parseColor("#1A1A1A"))
                }

                // Each bind captures that row's own selectId, so the click stores the right number
                // even after rows are recycled.
                setOnClickListener { selectedId = selectId; notifyDataSetChanged(); itemCallBack(item) }
            }
        }
    }

    lateinit var itemCallBack: (Any) -> Unit
}
