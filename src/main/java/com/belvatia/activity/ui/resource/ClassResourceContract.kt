/*
 * Presenter actions for the resource viewer: starting, showing more options, sharing to a chosen
 * platform, and saving to the album.
 */
package com.belvatia.activity.ui.resource

import com.belvatia.activity.ui.base.BasePresenter
import com.umeng.socialize.bean.SHARE_MEDIA

interface ClassResourceContract : BasePresenter {


    fun showMoreOptions()

    fun share(shareMedia: SHARE_MEDIA)

    fun saveToAlbum()
}
