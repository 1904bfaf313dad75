/*
 * Binds each video entry to a list row by loading its cover image, showing either the selected or
 * the unselected frame, and marking finished videos. The row whose adapter position equals
 * selectedPosition gets a padded cover. The adapter reads selectedPosition only while binding, so
 * callers must rebind the affected rows after changing it.
 */
package com.belvatia.activity.ui.subject.clazz

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.belvatia.activity.R.id
import com.belvatia.activity.data.model.tools.SubjectClassContentBean
import com.belvatia.activity.image.XXBImageLoader
import com.belvatia.activity.image.base.ImageLoadScaleType
import com.belvatia.activity.utils.DensityUtils
import com.belvatia.xxb.english.R
import com.makeramen.roundedimageview.RoundedImageView

class SyncClassVideoListAdapter(list: MutableList<SubjectClassContentBean.Content>?) :
    BaseQuickAdapter<SubjectClassContentBean.Content, BaseViewHolder>(R.layout.layout_sync_class_video_list_item, list) {

    /**
     * This starts at 0, so the first row shows as selected until it is changed.
     */
    var selectedPosition = 0

    override fun convert(helper: BaseViewHolder, item: SubjectClassContentBean.Content) {
        val itemView = helper.itemView
        if (item != null) {
            XXBImageLoader.getInstance().loadImage(itemView.context, item.videoCover, itemView.findViewById<RoundedImageView>(id.sync_class_video_cover_iv), ImageLoadScaleType.TYPE_FIT_XY)
            // Both frames are hidden first because recycled rows keep the visibility from their
            // previous binding, which would otherwise leave two frames visible.
            itemView.findViewById<RoundedImageView>(id.sync_class_video_un_sel)?.visibility = View.GONE
            itemView.findViewById<RoundedImageView>(id.sync_class_video_sel)?.visibility = View.GONE
            // The selected item gets a padded cover so the selection frame shows around it
            val padding = if (helper.adapterPosition == selectedPosition) {
                val selectedPadding = DensityUtils.dp2px(3f)
                itemView.findViewById<RoundedImageView>(id.sync_class_video_sel)?.visibility = View.VISIBLE
                selectedPadding
            } else {
                itemView.findViewById<RoundedImageView>(id.sync_class_video_un_sel)?.visibility = View.VISIBLE
                0
            }
            // Unselected rows reset the padding to 0, which clears any padding left from an
            // earlier selected binding.
            itemView.findViewById<ConstraintLayout>(id.sync_class_video_cover_cl)?.setPadding(padding, padding, padding, padding)
            // A score of 0 or below hides the completion mark.
            itemView.findViewById<ImageView>(id.sync_class_video_complete_iv)?.visibility = if (item.score > 0) View.VISIBLE else View.GONE
        }
    }
}
