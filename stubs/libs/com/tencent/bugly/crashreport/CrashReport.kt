// Stand-in for Tencent bugly (com.tencent.bugly.crashreport.CrashReport): no crash service is
// reachable here, so caught exceptions are logged and recorded in memory (newest last).
package com.tencent.bugly.crashreport

import android.util.Log

object CrashReport {

    private val recorded = mutableListOf<Throwable>()

    val caughtExceptions: List<Throwable>
        get() = synchronized(recorded) { recorded.toList() }

    @JvmStatic
    fun postCatchedException(throwable: Throwable?) {
        throwable ?: return
        Log.w("CrashReport", "caught exception", throwable)
        synchronized(recorded) { recorded.add(throwable) }
    }
}
