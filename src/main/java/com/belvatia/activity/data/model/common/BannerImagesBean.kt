/*
 * Answer listing the banners set up for one screen slot. Each Banner carries the image to draw and
 * the link to follow when tapped.
 */
package com.belvatia.activity.data.model.common

import android.os.Parcelable
import com.belvatia.activity.data.model.BaseBean
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Operation banners of one group (position on a screen) and weight (slot): popups and banner
 * images, each with the link it opens.
 */
class BannerImagesBean(val data: Data) : BaseBean() {

    class Data(val banners: List<Banner>)

    /**
     * linkType: 1 opens link in the in-app browser, 2 opens an app page named by link, 0 does
     * nothing.
     */
    @Parcelize
    data class Banner(
        val id: Int = 0,
        val title: String? = null,
        val image: Image = Image(),
        val link: String? = null,
        @SerializedName("link_type")
        val linkType: Int = 0
    ) : Parcelable

    @Parcelize
    data class Image(val url: String = "", val width: Int = 0, val height: Int = 0) : Parcelable
}
