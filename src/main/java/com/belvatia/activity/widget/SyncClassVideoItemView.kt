/*
 * Shows one video from a list as a card: a cover image, a learned or not-learned icon chosen by
 * score > 0, and, when multiVideos is not 0, a line with the total count and how many videos have
 * a positive score. bindView() runs from init and again from setPositionAndRefresh(), and each run
 * replaces the click listener with one that reports ready and the current video.
 */
package com.belvatia.activity.widget

import android.content.Context
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.belvatia.activity.data.model.tools.SubjectClassContentBean
import com.belvatia.activity.image.XXBImageLoader
import com.belvatia.activity.image.base.ImageLoadScaleType
import com.belvatia.xxb.english.R

import kotlinx.android.synthetic.main.layout_sync_class_video_item.view.*

class SyncClassVideoItemView(context: Context, var multiVideos: Int, var currentPosition: Int, val videos: List<SubjectClassContentBean.Content>?) : ConstraintLayout(context) {

    private var currentVideo: SubjectClassContentBean.Content? = null

    var onItemClickListener: ((ready: Boolean, content: SubjectClassContentBean.Content) -> Unit)? = null

    // False while the first bindView() in init runs, and true afterwards.
    private var ready: Boolean = false

    // Counts videos with a score above 0; a null list counts as 0.
    private fun getHadPlayVideoCount(): Int = videos?.count { it.score > 0 } ?: 0

    private fun bindView() {
        // A null list skips binding, and a position outside the list throws from get().
        videos?.get(currentPosition)?.let {
            currentVideo = it
            XXBImageLoader.getInstance().loadImage(context, it.videoCover, sync_class_video_cover_iv, ImageLoadScaleType.TYPE_FIT_XY)
            sync_class_video_status_iv.setImageResource(if (it.score > 0) R.mipmap.sync_composition_video_had_learn_ic else R.mipmap.sync_composition_video_no_learn_ic)
        }
        // multiVideos 0 (a single video) hides the watched-count text.
        if (multiVideos == 0) {
            play_status_tv?.visibility = View.GONE
        } else {
            play_status_tv?.text = "${videos?.size}个精品视频，已观看${getHadPlayVideoCount()}个"
            play_status_tv?.visibility = View.VISIBLE
        }
        sync_class_video_cl?.setOnClickListener {
            currentVideo?.let {
                onItemClickListener?.invoke(ready, it)
            }
        }
    }

    init {
        View.inflate(context, R.layout.layout_sync_class_video_item, this)
        bindView()
        ready = true
    }

    fun setPositionAndRefresh(position: Int) {
        currentPosition = position
        bindView()
    }
}
