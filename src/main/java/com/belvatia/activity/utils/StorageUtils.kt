/*
 * Picks the app's files directory, creating it when missing.
 */
package com.belvatia.activity.utils

import android.content.Context
import java.io.File

object StorageUtils {

    /**
     * The app's own files directory, on external storage when asked and mounted.
     */
    @JvmStatic
    fun getStorageDir(context: Context, external: Boolean): File {
        // Without external storage, getExternalFilesDir gives null and the internal filesDir is
        // used, so the result is never null.
        val dir = (if (external) context.getExternalFilesDir(null) else null) ?: context.filesDir
        if (!dir.exists()) dir.mkdirs()
        return dir
    }
}
