/*
 * Resolves the server base URL on each call and joins relative paths onto it, so every page and
 * API address follows one setting.
 */
package com.belvatia.activity.config

/**
 * Where the app's server is. The base URL is a setting: the system property
 * `belvatia.api.base`, else the local default.
 */
object ApiConfig {

    const val DEFAULT_BASE_URL = "http://127.0.0.1:8866/"
    const val BASE_URL_PROPERTY = "belvatia.api.base"

    @JvmStatic
    fun baseUrl(): String {
        // A blank property counts as unset. The result always ends in one slash, so url can append
        // a path directly.
        val url = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: DEFAULT_BASE_URL
        return if (url.endsWith("/")) url else "$url/"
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
}
