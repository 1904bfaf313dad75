/*
 * A bottom dialog that shows either a list of playback speeds or a list of sleep-timer durations
 * in one RecyclerView, chosen by speedMode at construction. The caller sets a listener and the
 * current selection before the view is built. initView then creates the matching adapter, which
 * highlights the row equal to that stored selection. Tapping a row reports the choice through
 * StoryTimerListener and dismisses the dialog. Timer values are held in minutes and reported in
 * milliseconds, and each speed is reported together with an icon resource.
 */
package com.belvatia.activity.widget.dialog

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.dialog_story_timer.*
import kotlinx.android.synthetic.main.layout_dialog_story_timer_item.view.*

class StoryTimerDialog(private val speedMode: Boolean = false) : XXBBaseBottomDialog() {

    // May stay null, in which case a tapped row only dismisses the dialog.
    private var listener: StoryTimerListener? = null

    fun setListener(listener: StoryTimerListener?) {
        this.listener = listener
    }

    // Minutes shown as rows, where -1 is the row that turns the timer off; a row's position
    // indexes straight into this array.
    private val timerOptions = arrayOf(-1L, 5L, 10L, 15L, 20L, 25L, 30L)

    private var selectedTimer: Long = -1

    // These literals are the same values iconForSpeed matches on, so every listed speed gets its
    // own icon.
    private val speedOptions = arrayOf(0.75, 1.0, 1.25, 1.5, 1.75, 2.0)

    // -1.0 matches no option, so no row is highlighted unless setSelectedSpeed is called first.
    private var selectedSpeed: Double = -1.0

    override fun initView(view: View, savedInstanceState: Bundle?) {
        title_tv?.text = if (speedMode) "语速设置" else "定时关闭"
        (if (speedMode) {
            // The adapter captures the selection when it is built, so setSelectedSpeed or setSelectedTimer
            // must run before initView.
            val adapter = StorySpeedAdapter(selectedSpeed, speedOptions.asList())
            adapter.setOnItemClickListener { _, _, position ->
                listener?.onSpeedSelected(speedOptions[position], iconForSpeed(speedOptions[position]))
                dismiss()
            }
            timerRv.adapter = adapter
        } else {
            val adapter = StoryTimerAdapter(selectedTimer, timerOptions.asList())
            adapter.setOnItemClickListener { _, _, position ->
                listener?.onTimerSelected(timerOptions[position] * 60 * 1000L)
                dismiss()
            }
            timerRv.adapter = adapter
        })
        timerRv.layoutManager = LinearLayoutManager(context)

        cancel.setOnClickListener {
            dismiss()
        }
    }

    // Takes milliseconds and keeps minutes; -1 means the timer is off.
    fun setSelectedTimer(timer: Long) {
        // Integer division drops any remainder, for example 900000 becomes 15 but 90000 becomes 1,
        // and a result not in timerOptions highlights no row.
        this.selectedTimer = if (timer == -1L) timer else timer / 60000
    }

    fun setSelectedSpeed(speed: Double) {
        this.selectedSpeed = speed
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_story_timer
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Uses exact Double equality, and any value outside the six listed speeds falls back to the
    // 1.0x icon.
    private fun iconForSpeed(current: Double): Int {
        return when (current) {
            0.75 -> R.mipmap.lrc_speed_75_ic
            1.0 -> R.mipmap.lrc_speed_100_ic
            1.25 -> R.mipmap.lrc_speed_125_ic
            1.5 -> R.mipmap.lrc_speed_150_ic
            1.75 -> R.mipmap.lrc_speed_175_ic
            2.0 -> R.mipmap.lrc_speed_200_ic
            else -> R.mipmap.lrc_speed_100_ic
        }
    }

    interface StoryTimerListener {
        fun onTimerSelected(time: Long)
        /**
         * Has an empty default body, so a timer-only caller needs to implement only
         * onTimerSelected.
         */
        fun onSpeedSelected(value: Double, icon: Int) = Unit
    }

    class StoryTimerAdapter(private val selectedTimer: Long, list: List<Long>) :
            BaseQuickAdapter<Long, BaseViewHolder>(R.layout.layout_dialog_story_timer_item, list.toMutableList()) {

        override fun convert(helper: BaseViewHolder, item: Long) {
            with(helper.itemView) {
                name.text = when (item) {
                    -1L -> "不开启"
                    else -> "${item}分钟后停止"
                }
                // Compares minutes with minutes, so a stored -1 highlights the off row; both views
                // are set on every bind because recycled rows keep their old state.
                when (item == selectedTimer) {
                    true -> {
                        selected.isSelected = true
                        name.isSelected = true
                    }
                    false -> {
                        selected.isSelected = false
                        name.isSelected = false
                    }
                }
            }
        }
    }

    class StorySpeedAdapter(
        private val selectedSpeed: Double,
        list: List<Double>
    ) : BaseQuickAdapter<Double, BaseViewHolder>(R.layout.layout_dialog_story_timer_item, list.toMutableList()) {

        override fun convert(helper: BaseViewHolder, item: Double) {
            with(helper.itemView) {
                name.text = "${item}x"
                // Only a speed exactly equal to a listed option is highlighted, and both views are
                // reset otherwise so that recycled rows do not keep a stale highlight.
                if (item == selectedSpeed) {
                    selected.isSelected = true
                    name.isSelected = true
                } else {
                    selected.isSelected = false
                    name.isSelected = false
                }
            }
        }
    }
}
