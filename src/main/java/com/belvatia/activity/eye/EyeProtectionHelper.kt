/*
 * A singleton that clears the saved use-start time from the "eye_protection" SharedPreferences
 * file. It removes the key rather than storing 0, so the value is left absent.
 */
package com.belvatia.activity.eye

import android.content.Context

/**
 * The stored start of the current stretch of use, for the eye-protection rest reminder. The main
 * screen calls [reset] when the app is left, so the next start counts from zero.
 */
class EyeProtectionHelper private constructor() {

    fun reset(context: Context) {
        prefs(context).edit().remove(KEY_USE_START).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS = "eye_protection"
        private const val KEY_USE_START = "use_start"

        // One shared instance, created on first access.
        val instance by lazy { EyeProtectionHelper() }
    }
}
