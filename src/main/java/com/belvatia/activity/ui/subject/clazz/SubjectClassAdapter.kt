/*
 * Binds a multi-type RecyclerView list of SubjectClassContentWrapper rows: init registers one
 * layout per item type, and convert sends each holder to the bind method for its view type
 * (header, content, videos or camp). Content rows choose an icon from the content type code, then
 * a score display of stars, a scored text, or an arrow or done icon, from the type and the score.
 * The videos row builds a SyncClassVideoItemView for the selected video and, when there is more
 * than one video, a horizontal list whose taps go through VideoListClickListener. That listener
 * writes the tapped index back through setSelectedVideoIndex, so selectedVideoIndex is the state
 * shared between rebinds and taps.
 */
package com.belvatia.activity.ui.subject.clazz

import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.belvatia.activity.R as ActivityR
import com.belvatia.activity.data.model.tools.SubjectClassContentBean
import com.belvatia.activity.data.model.tools.SubjectClassContentWrapper
import com.belvatia.activity.data.source.ScoreStarMapper
import com.belvatia.activity.image.XXBImageLoader
import com.belvatia.activity.image.base.ImageLoadScaleType
import com.belvatia.activity.widget.ArithmeticStars
import com.belvatia.activity.widget.SyncClassVideoItemView
import com.belvatia.xxb.english.R
import com.makeramen.roundedimageview.RoundedImageView

class SubjectClassAdapter(
    contents: MutableList<SubjectClassContentWrapper>,
    private val listener: VideoClickListener?
) : BaseMultiItemQuickAdapter<SubjectClassContentWrapper, BaseViewHolder>(contents) {
    /**
     * Index into the videos row's list, read on every bind for the title, the player view and the
     * list highlight. It starts at 0 and must be a valid index when the videos row binds, because
     * it is read with get.
     */
    private var selectedVideoIndex = 0

    /**
     * Each registered id must equal the itemType the wrapper reports, because convert dispatches
     * on these same four constants.
     */
    init {
        addItemType(SubjectClassContentWrapper.HEADER, R.layout.layout_subject_class_content_head)
        addItemType(SubjectClassContentWrapper.CONTENT, R.layout.layout_subject_class_content_item)
        addItemType(SubjectClassContentWrapper.VIDEOS, R.layout.layout_subject_class_content_videos)
        addItemType(SubjectClassContentWrapper.CAMP, R.layout.layout_subject_class_content_camp_ad)
    }

    /**
     * Receives taps from the player view; ready and content are passed on unchanged from
     * SyncClassVideoItemView's callback.
     */
    interface VideoClickListener {
        fun onVideoClick(ready: Boolean, content: SubjectClassContentBean.Content)
    }

    private fun bindHeader(view: View, item: SubjectClassContentWrapper?) {
        view.findViewById<TextView>(ActivityR.id.contentTitle).text = item?.title
        view.findViewById<TextView>(ActivityR.id.pageTitle).text = item?.subTitle
    }

    private fun bindItem(view: View, item: SubjectClassContentWrapper?) {
        view.findViewById<TextView>(ActivityR.id.name).text = item?.content?.name
        // isNullOrEmpty is true for a null anywhere in the chain, so a missing item, content or
        // subTitle all hide desc.
        if (!item?.content?.subTitle.isNullOrEmpty()) {
            view.findViewById<TextView>(ActivityR.id.desc).run {
                visibility = View.VISIBLE
                text = item?.content?.subTitle
            }
        } else {
            view.findViewById<TextView>(ActivityR.id.desc).visibility = View.GONE
        }

        // A missing item or content gives -1, which falls to the default icon, as does any code
        // not listed here.
        val resId = when (item?.content?.type ?: -1) {
            1 -> R.mipmap.ic_class_detail_dictation
            2 -> R.mipmap.ic_class_detail_arithmetic
            3 -> R.mipmap.ic_class_detail_word
            4 -> R.mipmap.ic_class_detail_listening
            5 -> R.mipmap.ic_class_detail_speaking
            6 -> R.mipmap.ic_class_detail_exercise
            7 -> R.mipmap.ic_class_detail_exam
            9 -> R.mipmap.ic_class_detail_calligraphy
            10 -> R.mipmap.ic_class_detail_character
            12 -> R.mipmap.ic_class_listener_text
            35 -> R.mipmap.ic_class_real_exam
            36 -> R.mipmap.ic_class_sync_composition
            37 -> R.mipmap.ic_class_spoken_language
            else -> R.mipmap.ic_app_new
        }
        view.findViewById<ImageView>(ActivityR.id.icon).setImageResource(resId)

        // Each branch sets the visibility of all three of star, examScore and arrow, so a recycled
        // view does not keep the previous row's state. Types with no branch, including -1, leave
        // these three views as they were last bound.
        when (item?.content?.type ?: -1) {
            2,
            4,
            6 -> {
                // A score of -1 shows only the gray arrow, with no stars or score text.
                if (item?.content?.score == -1) {
                    view.findViewById<ArithmeticStars>(ActivityR.id.star).visibility = View.GONE
                    view.findViewById<TextView>(ActivityR.id.examScore).visibility = View.GONE
                    view.findViewById<ImageView>(ActivityR.id.arrow).visibility = View.VISIBLE
                    view.findViewById<ImageView>(ActivityR.id.arrow).setImageResource(R.mipmap.ic_subject_class_arrow_gray)
                } else {
                    // Any score other than -1 is turned into a star count by
                    // ScoreStarMapper.scoreToStars; a null score is mapped as 0.
                    view.findViewById<ArithmeticStars>(ActivityR.id.star).setLightStars(ScoreStarMapper.scoreToStars(item?.content?.score ?: 0))
                    view.findViewById<ArithmeticStars>(ActivityR.id.star).visibility = View.VISIBLE
                    view.findViewById<TextView>(ActivityR.id.examScore).visibility = View.GONE
                    view.findViewById<ImageView>(ActivityR.id.arrow).visibility = View.GONE
                }
            }
            5 -> {
                if (item?.content?.score == -1) {
                    view.findViewById<ArithmeticStars>(ActivityR.id.star).visibility = View.GONE
                    view.findViewById<TextView>(ActivityR.id.examScore).visibility = View.GONE
                    view.findViewById<ImageView>(ActivityR.id.arrow).visibility = View.VISIBLE
                    view.findViewById<ImageView>(ActivityR.id.arrow).setImageResource(R.mipmap.ic_subject_class_arrow_gray)
                } else {
                    // Same layout as types 2, 4 and 6, but the stars come from
                    // speakingScoreToStars.
                    view.findViewById<ArithmeticStars>(ActivityR.id.star).setLightStars(ScoreStarMapper.speakingScoreToStars(item?.content?.score ?: 0))
                    view.findViewById<ArithmeticStars>(ActivityR.id.star).visibility = View.VISIBLE
                    view.findViewById<TextView>(ActivityR.id.examScore).visibility = View.GONE
                    view.findViewById<ImageView>(ActivityR.id.arrow).visibility = View.GONE
                }
            }
            7 -> {
                if (item?.content?.score == -1) {
                    view.findViewById<TextView>(ActivityR.id.examScore).visibility = View.GONE
                    view.findViewById<ArithmeticStars>(ActivityR.id.star).visibility = View.GONE
                    view.findViewById<ImageView>(ActivityR.id.arrow).visibility = View.VISIBLE
                    view.findViewById<ImageView>(ActivityR.id.arrow).setImageResource(R.mipmap.ic_subject_class_arrow_gray)
                } else {
                    // For example, score 85 gives the string "85" plus the suffix character. The
                    // span covers indices 0 to 2, so only the digits are drawn at 1.6 times the
                    // size.
                    val scoreStr = (item?.content?.score ?: 0).toString()
                    val span = SpannableString("${scoreStr}分").apply {
                        this.setSpan(RelativeSizeSpan(1.6f), 0, scoreStr.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                    view.findViewById<TextView>(ActivityR.id.examScore).run {
                        text = span
                        visibility = View.VISIBLE
                    }
                    view.findViewById<ArithmeticStars>(ActivityR.id.star).visibility = View.GONE
                    view.findViewById<ImageView>(ActivityR.id.arrow).visibility = View.GONE
                }
            }
            1,
            3,
            9,
            10,
            12,
            35,
            36,
            37 -> {
                view.findViewById<ArithmeticStars>(ActivityR.id.star).visibility = View.GONE
                view.findViewById<TextView>(ActivityR.id.examScore).visibility = View.GONE
                view.findViewById<ImageView>(ActivityR.id.arrow).visibility = View.VISIBLE
                // A null score becomes -1, so only a score of exactly 100 shows the done icon;
                // every other value shows the gray arrow.
                val score = item?.content?.score ?: -1
                if (score == 100) {
                    view.findViewById<ImageView>(ActivityR.id.arrow).setImageResource(R.mipmap.ic_subject_class_done_blue)
                } else {
                    view.findViewById<ImageView>(ActivityR.id.arrow).setImageResource(R.mipmap.ic_subject_class_arrow_gray)
                }
            }
        }

        // The safe call skips this step when the inflated layout has no vip_iv view.
        view.findViewById<ImageView>(ActivityR.id.vip_iv)?.run {
            visibility =  if (item?.content?.vipOnly == true) View.VISIBLE else View.GONE
        }
    }

    /**
     * Nothing is rebound when the item or its videos is null, so the row keeps its earlier
     * children.
     */
    private fun bindVideos(view: View, item: SubjectClassContentWrapper?) {
        if (item != null) {
            item.videos?.let {
                var video_title_tv: TextView? = view.findViewById<TextView>(ActivityR.id.video_title_tv)
                video_title_tv?.text =  it.get(selectedVideoIndex)?.subTitle
                // Passed to the player view as 1 when there are several videos and 0 when there is
                // only one.
                val hasMultiVideos = it.size > 1
                val itemView = (SyncClassVideoItemView(view.context,
                        if (hasMultiVideos) 1 else 0, selectedVideoIndex, it).apply {
                       onItemClickListener = {ready, content ->
                           listener?.onVideoClick(ready, content)
                       }
                })
                // The holder is cleared before adding, so rebinding does not stack several player
                // views in it.
                view.findViewById<FrameLayout>(ActivityR.id.video_hold_cl).run { removeAllViews(); addView(itemView) }

                if (it.size == 1) {
                    view.findViewById<RecyclerView>(ActivityR.id.videosRv)?.visibility =  View.GONE
                } else {
                    view.findViewById<RecyclerView>(ActivityR.id.videosRv)?.visibility =  View.VISIBLE
                    val videoListAdapter = SyncClassVideoListAdapter(it)
                    view.findViewById<RecyclerView>(ActivityR.id.videosRv).run {
                        layoutManager = LinearLayoutManager(view.context).apply {
                            orientation = RecyclerView.HORIZONTAL
                        }
                        // Set before the adapter is attached so the first layout already
                        // highlights the current video. A new adapter and listener are created on
                        // each bind.
                        videoListAdapter.selectedPosition = selectedVideoIndex
                        adapter = videoListAdapter
                        // The listener gets the list, title, adapter and player view, so a tap can
                        // update all of them without rebinding the whole row.
                        videoListAdapter.setOnItemClickListener(VideoListClickListener(this, video_title_tv, videoListAdapter, itemView, item, this@SubjectClassAdapter, view))
                        scrollToPosition(selectedVideoIndex)
                    }
                }
            }
        }
    }

    /**
     * Only stores the index and does not notify; the visible row changes on its next bind or
     * through VideoListClickListener.
     */
    fun setSelectedVideoIndex(index: Int) {
        selectedVideoIndex = index
    }

    fun onVideoIndexChanged(index: Int) {
    }

    /**
     * The holder's itemViewType, not the item itself, chooses which bind method fills the recycled
     * view.
     */
    override fun convert(helper: BaseViewHolder, item: SubjectClassContentWrapper) {
        helper.also {
            val view = it.itemView
            when (it.itemViewType) {
                SubjectClassContentWrapper.HEADER -> bindHeader(view, item)
                SubjectClassContentWrapper.CONTENT -> bindItem(view, item)
                SubjectClassContentWrapper.VIDEOS -> bindVideos(view, item)
                SubjectClassContentWrapper.CAMP -> bindCamp(view, item)
            }
        }
    }

    private fun bindCamp(view: View, item: SubjectClassContentWrapper?) {
        // The image is loaded only when the camp has an image; otherwise campIv is left untouched.
        if (item?.camp?.image!=null) {
            XXBImageLoader.getInstance().let {
                view.findViewById<RoundedImageView>(ActivityR.id.campIv).run {
                    // TYPE_FIT_XY scales the image to fill the rounded view.
                    it.loadImage(view.context, item?.camp?.image?.url, this, ImageLoadScaleType.TYPE_FIT_XY)
                }
            }
        }
    }
}
