// Stand-in for Tencent MMKV (com.tencent.mmkv.MMKV), a native key-value store: here the default
// store is the android SharedPreferences file "mmkv.default", written at once.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

/**
 * initialize returns the usual root path but nothing is written there, unlike MMKV, and calling
 * initialize again drops the cached default store.
 */
class MMKV private constructor(private val prefs: SharedPreferences) {

    companion object {
        @Volatile
        private var appContext: Context? = null

        private var default: MMKV? = null

        /** Returns the root directory, as MMKV does. */
        @JvmStatic
        @Synchronized
        fun initialize(context: Context): String {
            val app = context.applicationContext ?: context
            appContext = app
            default = null
            return app.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        @Synchronized
        fun defaultMMKV(): MMKV = default ?: run {
            val context = appContext ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
            MMKV(context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE)).also { default = it }
        }
    }

    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()

    fun decodeInt(key: String, defaultValue: Int = 0): Int = prefs.getInt(key, defaultValue)
}
