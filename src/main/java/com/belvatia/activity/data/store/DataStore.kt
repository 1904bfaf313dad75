/*
 * Keeps cached data in its own "data_store" SharedPreferences file, so clear wipes all of it
 * without touching AppStore's file.
 */
package com.belvatia.activity.data.store

import android.content.Context
import com.belvatia.activity.AppLike

/** Per-class cached data, kept apart from AppStore so that it can be dropped whole. */
object DataStore {

    private val prefs
        get() = AppLike.getContext().getSharedPreferences("data_store", Context.MODE_PRIVATE)

    fun clear() = prefs.edit().clear().apply()
}
