/*
 * Reads this app's own PackageInfo with no extra flags, giving null when the package manager
 * cannot find it.
 */
package com.belvatia.activity.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

object AppPackageUtils {

    @JvmStatic
    fun getPackageInfo(context: Context): PackageInfo? = try {
        context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
