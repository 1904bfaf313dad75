/*
 * Handles taps in the horizontal video list of the videos row. It stores the new index in
 * SubjectClassAdapter so later rebinds show the same video, then updates the list scroll, title,
 * highlight and player view in place rather than rebinding the row.
 */
package com.belvatia.activity.ui.subject.clazz

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.belvatia.activity.data.model.tools.SubjectClassContentWrapper
import com.belvatia.activity.widget.SyncClassVideoItemView

internal class VideoListClickListener(private val recyclerView: RecyclerView?,
                                      private val titleView: TextView?,
                                      private val videoListAdapter: SyncClassVideoListAdapter?,
                                      private val videoItemView: SyncClassVideoItemView?,
                                      private val wrapper: SubjectClassContentWrapper,
                                      private val subjectAdapter: SubjectClassAdapter,
                                      val rootView: View
) : OnItemClickListener{
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>,
                             view: View,
                             position: Int) {
        // Stored first, so if the row rebinds later it restores this video.
        subjectAdapter.setSelectedVideoIndex(position)
        recyclerView?.scrollToPosition(position)
        // The position comes from the list adapter built from this same wrapper's videos, so it
        // indexes wrapper.videos.
        titleView?.text = wrapper.videos?.get(position)?.subTitle
        // The list is refreshed only when the highlight actually moves. With a null adapter the
        // safe calls make this block do nothing.
        if (videoListAdapter == null || position!=videoListAdapter.selectedPosition) {
            videoListAdapter?.selectedPosition = position
            videoListAdapter?.notifyDataSetChanged()
        }
        // The player view switches to the tapped video last, after the title and highlight are
        // updated.
        videoItemView?.setPositionAndRefresh(position)
    }


}
