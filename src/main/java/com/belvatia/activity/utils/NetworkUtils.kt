/*
 * Reports connectivity through ConnectivityManager's active network info, giving false whenever
 * the service or an active network is missing.
 */
package com.belvatia.activity.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Same answer as isNetworkAvailable, under another name.
     */
    @JvmStatic
    fun isAvailable(context: Context): Boolean = isNetworkAvailable(context)

    @JvmStatic
    fun isConnected(context: Context): Boolean = isNetworkAvailable(context)

    @JvmStatic
    fun isWifi(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val info = manager.activeNetworkInfo ?: return false
        // True only for a connected active network of type WIFI; mobile data or no network gives
        // false.
        return info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }
}
