/*
 * Builds the VIP page address from the configured base, the source code and the current user's id.
 */
package com.belvatia.activity.web

import com.belvatia.activity.AppLike
import com.belvatia.activity.config.ApiConfig

object WebUrlHelper {

    /**
     * The VIP purchase page; source tells the page which screen sent the user there.
     */
    @JvmStatic
    fun getVipUrl(source: Int): String =
        ApiConfig.url("h5/vip") + "?source=$source&user_id=${AppLike.getUser().getId()}"
}
