/*
 * Supplies a per-installation id kept in private preferences and a signing key derived from the
 * package name.
 */
package com.belvatia.activity.utils

import android.content.Context
import com.belvatia.activity.AppLike
import com.belvatia.activity.md5
import java.util.UUID

object AuthKeyHelper {

    private const val PREFS = "auth_key"
    private const val KEY_DEVICE_ID = "device_id"

    @Volatile
    private var deviceId: String? = null

    /**
     * A random id made on first use and kept, so it stays the same for this installation.
     */
    @JvmStatic
    @Synchronized
    fun getDeviceId(): String {
        // The in-memory copy saves a preferences read on later calls. @Synchronized keeps two
        // first callers from creating different ids. The new id is a UUID without hyphens, 32 hex
        // characters. apply() stores it without blocking.
        deviceId?.let { return it }
        val prefs = AppLike.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().replace("-", "").also {
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }
        deviceId = id
        return id
    }

    /**
     * The key the video URLs are signed with (auth_key = md5 of path, expiry and this key).
     */
    @JvmStatic
    fun generateKey(): String = AppLike.getContext().packageName.md5()
}
