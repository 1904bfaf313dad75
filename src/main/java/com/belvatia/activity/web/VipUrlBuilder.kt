/*
 * Gives the VIP page address marked with source 2, a class.
 */
package com.belvatia.activity.web

object VipUrlBuilder {

    const val SOURCE_CLASS = 2

    /**
     * The VIP purchase page opened from a locked class.
     */
    @JvmStatic
    fun build(): String = WebUrlHelper.getVipUrl(SOURCE_CLASS)
}
