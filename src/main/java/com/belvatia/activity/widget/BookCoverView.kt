/*
 * A frame holding one rounded, centre-cropped image that fills it and shows the cover placeholder
 * until setImageByUrl hands a URL to the image loader.
 */
package com.belvatia.activity.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.belvatia.activity.image.XXBImageLoader
import com.belvatia.activity.utils.DensityUtils
import com.belvatia.xxb.english.R
import com.makeramen.roundedimageview.RoundedImageView

/**
 * The textbook cover in the course tab's header: a rounded image loaded from a URL, with a
 * placeholder until there is one.
 */
class BookCoverView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val image = RoundedImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        // A corner radius of 6 dp, converted to pixels.
        cornerRadius = DensityUtils.dpToPx(6f).toFloat()
        setImageResource(R.mipmap.ic_main_book_cover_holder)
    }

    init {
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setImageByUrl(url: String) {
        // Hands the loader the same placeholder resource that the image starts with.
        XXBImageLoader.getInstance().load(context, url, image, R.mipmap.ic_main_book_cover_holder)
    }
}
