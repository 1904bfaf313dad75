/*
 * Puts an image into an ImageView on the calling thread. Every public load variant first adjusts
 * the target if asked, then goes through show. show finds a local file with localFile, decodes it,
 * and otherwise falls back to a placeholder. A null target makes every variant return without
 * doing anything.
 */
package com.belvatia.activity.image

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.widget.ImageView
import com.belvatia.activity.image.base.ImageLoadScaleType
import com.makeramen.roundedimageview.RoundedImageView
import java.io.File

/**
 * Shows an image in an ImageView. No network image library is served here, so a local file (a
 * path or file:// url) is decoded, and anything else shows the placeholder (a resource, or a
 * light grey).
 */
class XXBImageLoader private constructor() {

    companion object {
        val loader: XXBImageLoader by lazy { XXBImageLoader() }

        fun getInstance(): XXBImageLoader = loader

        fun instance(): XXBImageLoader = loader

        /**
         * The light grey shown for a url that could not be loaded when no placeholder resource is
         * given.
         */
        private const val PLACEHOLDER_COLOR = 0xFFEEEEEE.toInt()
    }

    fun load(context: Context?, url: String?, target: ImageView?, scaleType: ImageLoadScaleType) {
        target ?: return
        target.scaleType = scaleType.scaleType
        show(url, target, 0)
    }

    fun load(context: Context?, url: String?, target: ImageView?, placeholderRes: Int) {
        target ?: return
        show(url, target, placeholderRes)
    }

    fun loadImage(context: Context?, url: String?, target: ImageView?, scaleType: ImageLoadScaleType? = null) {
        target ?: return
        // Unlike the first load, a null scale type leaves the view's current scale type untouched.
        scaleType?.let { target.scaleType = it.scaleType }
        show(url, target, 0)
    }

    fun loadRoundedImage(context: Context?, url: String?, target: ImageView?, radiusDp: Float) {
        target ?: return
        if (target is RoundedImageView) {
            // The radius is given in dp and converted to pixels with the screen density; for
            // example, 8 dp at density 3 gives 24 px. Other ImageView kinds get no rounding.
            target.cornerRadius = radiusDp * target.resources.displayMetrics.density
        }
        show(url, target, 0)
    }

    private fun show(url: String?, target: ImageView, placeholderRes: Int) {
        val file = localFile(url)
        // decodeFile decodes at full size and returns null for a file that is not a decodable
        // image, which then falls through to the placeholder.
        val bitmap = file?.let { BitmapFactory.decodeFile(it.absolutePath) }
        when {
            bitmap != null -> target.setImageBitmap(bitmap)
            // A given resource placeholder takes priority over the colour fallback. With none (0),
            // an empty or null url shows transparent, and any other url that failed to load shows
            // the light grey.
            placeholderRes != 0 -> target.setImageResource(placeholderRes)
            else -> target.setImageDrawable(ColorDrawable(if (url.isNullOrEmpty()) Color.TRANSPARENT else PLACEHOLDER_COLOR))
        }
    }

    private fun localFile(url: String?): File? {
        if (url.isNullOrEmpty()) return null
        val path = if (url.startsWith("file://")) Uri.parse(url).path else url
        // takeIf drops paths that do not exist or that name a directory, so show gets null and
        // uses the placeholder.
        return path?.let { File(it) }?.takeIf { it.isFile }
    }
}
