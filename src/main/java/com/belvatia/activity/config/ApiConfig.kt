package com.belvatia.activity.config

import android.content.Context
import com.belvatia.activity.AppLike

/**
 * Where the app's server is. The base URL is a setting: the system property
 * `belvatia.api.base`, else the value stored by [setBaseUrl], else the local default.
 */
object ApiConfig {

    const val DEFAULT_BASE_URL = "http://127.0.0.1:8866/"
    const val BASE_URL_PROPERTY = "belvatia.api.base"

    private const val PREFS = "api_config"
    private const val KEY_BASE_URL = "base_url"

    @JvmStatic
    fun baseUrl(): String {
        val url = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: storedBaseUrl()
            ?: DEFAULT_BASE_URL
        return if (url.endsWith("/")) url else "$url/"
    }

    @JvmStatic
    fun setBaseUrl(url: String?) {
        prefs()?.edit()?.putString(KEY_BASE_URL, url)?.apply()
    }

    /**
     * A path on the app's server, e.g. "h5/vip" -> "http://127.0.0.1:8866/h5/vip".
     */
    @JvmStatic
    fun url(path: String): String = baseUrl() + path.trimStart('/')

    @JvmStatic
    fun shareVideoUrl(): String = url("h5/share/video")

    @JvmStatic
    fun appDownloadUrl(): String = url("download/app")

    private fun storedBaseUrl(): String? = prefs()?.getString(KEY_BASE_URL, null)?.takeIf { it.isNotBlank() }

    private fun prefs() = try {
        AppLike.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    } catch (e: Exception) {
        null
    }
}
