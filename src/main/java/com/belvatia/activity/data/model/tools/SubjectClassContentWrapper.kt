/*
 * Puts the different row kinds of the class-detail list into one type for a multi-type adapter.
 * Which field is set decides the row's layout type.
 */
package com.belvatia.activity.data.model.tools

import com.belvatia.activity.data.model.common.BannerImagesBean
import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * One row of the class-detail list: the header (title), a content, the class videos together, or
 * the camp banner.
 */
data class SubjectClassContentWrapper(
    var title: String? = null,
    var subTitle: String? = null,
    var content: SubjectClassContentBean.Content? = null,
    var videos: MutableList<SubjectClassContentBean.Content>? = null,
    var camp: BannerImagesBean.Banner? = null
) : MultiItemEntity {

    override val itemType: Int
        get() = when {
            title != null -> HEADER
            videos != null -> VIDEOS
            camp != null -> CAMP
            else -> CONTENT
        }

    companion object {
        const val CONTENT = 0
        const val HEADER = 1
        const val VIDEOS = 2
        const val CAMP = 4
    }
}
