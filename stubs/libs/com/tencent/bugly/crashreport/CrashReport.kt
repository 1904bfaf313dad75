// Stand-in for Tencent bugly (com.tencent.bugly.crashreport.CrashReport): no crash service is
// reachable here, so caught exceptions are logged.
package com.tencent.bugly.crashreport

import android.util.Log

/**
 * A null throwable is ignored, and nothing is uploaded.
 */
object CrashReport {

    @JvmStatic
    fun postCatchedException(throwable: Throwable?) {
        throwable ?: return
        Log.w("CrashReport", "caught exception", throwable)
    }
}
