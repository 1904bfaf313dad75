/*
 * Routes a banner tap to the in-app browser or to an app Activity found by reflection.
 */
package com.belvatia.activity.utils

import android.app.Activity
import android.content.Intent
import com.belvatia.activity.data.model.common.BannerImagesBean
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.browser.BrowserActivity

object JumpUtils {

    private const val APP_PACKAGE = "com.belvatia.activity"

    /**
     * Opens what a banner links to: link type 1 is a web page shown in the in-app browser, 2 an
     * app screen named by its class (full, or relative to the app's package like
     * "ui.main.MainActivity"). Anything else, or a link that names no screen, does nothing.
     */
    @JvmStatic
    fun jump(activity: BaseActivity?, banner: BannerImagesBean.Banner) {
        activity ?: return
        // The link is trimmed first; a null or blank link stops here whatever the link type.
        val link = banner.link?.trim().takeUnless { it.isNullOrEmpty() } ?: return
        when (banner.linkType) {
            1 -> BrowserActivity.start(activity, link, banner.title)
            2 -> screenClass(link)?.let { activity.startActivity(Intent(activity, it)) }
        }
    }

    private fun screenClass(name: String): Class<*>? {
        // "ui.main.MainActivity" or ".ui.main.MainActivity" becomes the app package plus
        // ".ui.main.MainActivity"; a name already starting with the package is kept as is.
        val fullName = if (name.startsWith("$APP_PACKAGE.")) name else "$APP_PACKAGE.${name.trimStart('.')}"
        return try {
            // A class that exists but is not an Activity also gives null, so nothing is started.
            Class.forName(fullName).takeIf { Activity::class.java.isAssignableFrom(it) }
        } catch (e: ClassNotFoundException) {
            null
        }
    }
}
