package com.belvatia.activity.eye

import android.content.Context

/**
 * Keeps when the current stretch of use began, for the eye-protection rest reminder. The main
 * screen calls [reset] when the app is left, so the next start counts from zero.
 */
class EyeProtectionHelper private constructor() {

    fun start(context: Context) {
        val prefs = prefs(context)
        if (!prefs.contains(KEY_USE_START)) {
            prefs.edit().putLong(KEY_USE_START, System.currentTimeMillis()).apply()
        }
    }

    fun usedMillis(context: Context): Long {
        val start = prefs(context).getLong(KEY_USE_START, -1L)
        return if (start < 0) 0 else System.currentTimeMillis() - start
    }

    fun reset(context: Context) {
        prefs(context).edit().remove(KEY_USE_START).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS = "eye_protection"
        private const val KEY_USE_START = "use_start"

        val instance by lazy { EyeProtectionHelper() }
    }
}
