/*
 * Binds lyric lines to list rows and maps a playback time to the line that contains it. The
 * constructor converts each line's "mm:ss" time to seconds once and in data order, so timeList
 * indices match adapter positions. findIndexAt searches that list. setSelectedPosition marks one
 * row, whose text view is enabled only when highlighting is on.
 */
package com.belvatia.activity.ui.story.play

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.belvatia.activity.data.model.tools.StoryLrcTransformer
import com.belvatia.xxb.english.R
import com.tencent.bugly.crashreport.CrashReport
import kotlinx.android.synthetic.main.layout_story_text_item.view.*

class StoryTextAdapter(lines: ArrayList<StoryLrcTransformer>,
                       private val gravity: Int,
                       private val highlightEnabled: Boolean): BaseQuickAdapter<StoryLrcTransformer, BaseViewHolder>(
    R.layout.layout_story_text_item,lines) {

    // Start seconds for each line, in adapter order. findIndexAt assumes they ascend.
    private val timeList: ArrayList<Int> = ArrayList()

    /** 选中position*/
    private var selectedPosition = 0

    init {
        lines.forEach {
            timeList.add(parseTimeToSeconds(it.time))
        }
    }


    override fun convert(helper: BaseViewHolder, transformer: StoryLrcTransformer) {
        helper.itemView.run {
            transformer?.let {
                if (highlightEnabled) {
                    // The enabled state doubles as the highlight, so only the selected row is
                    // enabled.
                    player_item_text.isEnabled = helper.adapterPosition == selectedPosition
                }
                player_item_text.text = transformer.text
                // Gravity is written only when it differs from the current value.
                if (player_item_text.gravity != gravity) {
                    player_item_text.gravity = gravity
                }
            }
        }
    }

    /** 根据播放位置寻找在当前的text*/
    fun findIndexAt(time: Int): Int {
        // An empty list yields 0.
        if (timeList.size == 0) {
            return 0
        }
        // A time at or past the last start maps to the last line. For example, with starts
        // [0,5,12] and time 20 the result is 2.
        if (time >= timeList.last()) {
            return timeList.size - 1
        }
        // Otherwise the result is the line whose range [start, next start) holds the time, so time
        // 7 gives 1. A time before the first start falls through to 0.
        for (i in 0 until (timeList.size - 1)) {
            if (time >= timeList[i]) {
                if (time < timeList[i + 1])
                    return i
            }
        }
        return 0
    }

    /** 用于设置当前播放的*/
    fun setSelectedPosition(position: Int) {
        // Reselecting the current row triggers no refresh.
        if (selectedPosition == position) return
        val oldPosition = selectedPosition
        selectedPosition = position
        // Both rows are rebound, so the highlight leaves the old row and lands on the new one.
        notifyItemChanged(oldPosition)
        notifyItemChanged(position)
    }

    /**
     * 00:00 转s
     */
    private fun parseTimeToSeconds(time: String): Int {
        val times = time.split(":")
        var duration = 0
        try {
            // Any other shape, such as "1:02:03", yields 0. A non-numeric part is reported to
            // crash reporting and also yields 0.
            if (times.size == 2) {
                duration = times[0].toInt() * 60 + times[1].toInt()
            }
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
            e.printStackTrace()
        }
        return duration
    }
}
