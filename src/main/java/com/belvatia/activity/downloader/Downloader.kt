/*
 * Sends the user to the full app's download page by opening its URL in whatever app handles VIEW
 * intents.
 */
package com.belvatia.activity.downloader

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.belvatia.activity.config.ApiConfig

/**
 * Gets the full "学宝" app: opens its download page for the system to fetch and install.
 */
object Downloader {

    @JvmStatic
    fun download(activity: Activity) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ApiConfig.appDownloadUrl()))
        // Without a browser, startActivity throws; a short toast is shown instead of crashing.
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "未找到可用的浏览器", Toast.LENGTH_SHORT).show()
        }
    }
}
