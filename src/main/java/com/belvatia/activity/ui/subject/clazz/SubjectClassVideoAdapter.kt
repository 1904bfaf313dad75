/*
 * Binds the rows of a single-layout list of video contents. For each item it loads the cover with
 * rounded corners (radius 5), shows the subtitle, and picks a done or a play icon from the item's
 * score.
 */
package com.belvatia.activity.ui.subject.clazz

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.belvatia.activity.R as ActivityR
import com.belvatia.activity.data.model.tools.SubjectClassContentBean
import com.belvatia.activity.image.XXBImageLoader
import com.belvatia.xxb.english.R
import com.makeramen.roundedimageview.RoundedImageView

class SubjectClassVideoAdapter protected constructor() :
    BaseQuickAdapter<SubjectClassContentBean.Content, BaseViewHolder>(
        R.layout.layout_subject_class_video_item
    ) {
    override fun convert(helper: BaseViewHolder, item: SubjectClassContentBean.Content) {
        helper.also {
            val itemView = it.itemView
            // The cover load and the subtitle run even for a null item; only the icon choice is
            // skipped.
            XXBImageLoader.getInstance().loadRoundedImage(itemView.context,item?.videoCover,itemView.findViewById<RoundedImageView>(ActivityR.id.videoImage),5f)
            itemView.findViewById<TextView>(ActivityR.id.videoName).text = item?.subTitle
            if (item != null) {
                // Any score other than -1, including 0, shows the done icon; only -1 shows the
                // play icon.
                if (item.score != -1) {
                    itemView.findViewById<ImageView>(ActivityR.id.play).setImageResource(R.mipmap.ic_video_common_done)
                } else {
                    itemView.findViewById<ImageView>(ActivityR.id.play).setImageResource(R.mipmap.ic_video_common_play)
                }
            }
        }
    }
}
