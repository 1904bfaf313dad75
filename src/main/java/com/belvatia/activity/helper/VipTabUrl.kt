/*
 * Builds the VIP tab's page URL by passing its source code to WebUrlHelper.
 */
package com.belvatia.activity.helper

import com.belvatia.activity.web.WebUrlHelper

object VipTabUrl {

    const val SOURCE_VIP_TAB = 1

    /**
     * The VIP page shown in the main screen's VIP tab.
     */
    @JvmStatic
    fun buildUrl(): String = WebUrlHelper.getVipUrl(SOURCE_VIP_TAB)
}
