/*
 * Holds its state in weak maps keyed by adapter, so an adapter's entries go away once nothing else
 * references it. Both public calls share show and differ only in the map they use and the text
 * they set.
 */
package com.belvatia.activity.ui.subject

import android.view.View
import android.widget.TextView
import com.belvatia.activity.R
import com.belvatia.activity.data.model.tools.SubjectClassWrapper
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import java.util.WeakHashMap

/**
 * The bubble tips beside the course list's rows: "上次学到这里" on the last-learned class, which is
 * also scrolled into view once per list, and "想学这里" on the recommended class. A row shows at
 * most one tip of each kind per list: showing it on a row hides it on the row that had it.
 */
object TipManager {

    private val latestTips = WeakHashMap<SubjectMainAdapter, TextView>()
    private val recommendTips = WeakHashMap<SubjectMainAdapter, TextView>()
    private val movedAdapters = WeakHashMap<SubjectMainAdapter, Boolean>()

    fun addTipForSubjectMainLatest(anchor: View, adapter: SubjectMainAdapter, holder: BaseViewHolder, item: SubjectClassWrapper) {
        show(latestTips, anchor, adapter, "上次学到这里")
        // Scrolls to the latest row once per adapter, and only for a holder bound to a position;
        // -1 is RecyclerView's no-position value.
        if (movedAdapters[adapter] != true && holder.adapterPosition != -1) {
            movedAdapters[adapter] = true
            adapter.callToMove(anchor)
        }
    }

    fun addTip(anchor: View, adapter: SubjectMainAdapter, holder: BaseViewHolder, item: SubjectClassWrapper) {
        show(recommendTips, anchor, adapter, "想学这里")
    }

    private fun show(tips: WeakHashMap<SubjectMainAdapter, TextView>, anchor: View, adapter: SubjectMainAdapter, text: String) {
        val tip = anchor.findViewById<TextView>(R.id.class_tip_tv) ?: return
        // A row without the tip view shows nothing. The old tip is not hidden when it is the same
        // view, which happens when a recycled row shows the tip again.
        tips[adapter]?.takeIf { it !== tip }?.visibility = View.GONE
        tip.text = text
        tip.visibility = View.VISIBLE
        tips[adapter] = tip
    }
}
