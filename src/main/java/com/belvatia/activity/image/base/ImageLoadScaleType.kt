/*
 * Limits callers of the image loader to two ImageView scale types, each entry carrying the one it
 * applies.
 */
package com.belvatia.activity.image.base

import android.widget.ImageView

enum class ImageLoadScaleType(val scaleType: ImageView.ScaleType) {
    TYPE_FIT_XY(ImageView.ScaleType.FIT_XY),
    TYPE_CENTER_CROP(ImageView.ScaleType.CENTER_CROP)
}
