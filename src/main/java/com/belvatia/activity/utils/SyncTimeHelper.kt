/*
 * startedAt maps a module key to the elapsedRealtime at which its stretch began. resume and pause
 * add and remove entries, and saveStretch turns an entry into a stored row. upload then hands
 * every pending row to LearnTimeRepository. All changes to the map go through the synchronized
 * methods.
 */
package com.belvatia.activity.utils

import android.os.SystemClock
import com.belvatia.activity.AppLike
import com.belvatia.activity.data.db.DaoManager
import com.belvatia.activity.data.model.entity.LearnTaskTime
import com.belvatia.activity.http.repository.LearnTimeRepository

/**
 * Study time per module. A screen starts its module's stretch when it comes to the front
 * ([resumeTiming] / [onResume]) and ends it when it leaves ([pauseTiming] / [onPause]); each ended
 * stretch is kept as a LearnTaskTime row and the rows are uploaded at once. Module keys are the
 * screens' own: 8 class video, 12 listen text, 101-103 the Chinese, maths and English home.
 */
class SyncTimeHelper private constructor() {

    /**
     * Start times are elapsedRealtime, so changing the wall clock does not change a stretch's
     * length.
     */
    private val startedAt = HashMap<Int, Long>()

    /**
     * Now by the server's clock (the Date of the last response, carried forward).
     */
    fun currentTimeMillis(): Long = AppLike.serverClock().currentTimeMillis()

    @Synchronized
    fun resumeTiming(key: Int) {
        // A second resume without a pause keeps the first start time.
        if (!startedAt.containsKey(key)) {
            startedAt[key] = SystemClock.elapsedRealtime()
        }
    }

    fun pauseTiming(key: Int) {
        // Uploads only when a row was stored; a stretch under one second is dropped without a row.
        if (saveStretch(key, false)) upload()
    }

    fun onResume(key: Int) = resumeTiming(key)

    fun onPause(key: Int) = pauseTiming(key)

    /**
     * Brings the server up to date: the running stretch of this module, if any, is kept so far
     * and goes on, and every row not yet uploaded is sent.
     */
    fun syncTime(key: Int) {
        // Uploads even when no row was stored, so rows left from earlier stretches still go out.
        saveStretch(key, true)
        upload()
    }

    /**
     * Ends the module's stretch (restarting it when keepRunning) and stores it when it lasted a
     * whole second or more. True when a row was stored.
     */
    @Synchronized
    private fun saveStretch(key: Int, keepRunning: Boolean): Boolean {
        // A module with no running stretch stores nothing.
        val start = startedAt[key] ?: return false
        // Truncated to whole seconds: 3,700 ms counts as 3.
        val seconds = ((SystemClock.elapsedRealtime() - start) / 1000).toInt()
        if (seconds <= 0) {
            if (!keepRunning) startedAt.remove(key)
            return false
        }
        // Keeping a stretch running moves its start forward by the whole seconds counted. With
        // start 10,000 and now 13,700, 3 seconds are stored and the start becomes 13,000, so the
        // 700 ms left over count next time.
        if (keepRunning) startedAt[key] = start + seconds * 1000L else startedAt.remove(key)
        // With no database session nothing is written and the result is false.
        val dao = DaoManager.instance.getDaoSession()?.learnTaskTimeDao ?: return false
        val now = TimeUtils.now()
        // The date and creation time come from the server clock in TimeUtils' fixed zone, not the
        // device's.
        dao.insert(LearnTaskTime(type = key, seconds = seconds, date = now.toString("yyyy-MM-dd"), createTime = now.millis))
        return true
    }

    private fun upload() {
        // The upload result is not waited for; the callback is empty.
        LearnTimeRepository.instance.uploadPendingLearnTimes {}
    }

    companion object {
        /**
         * Java sees the getter as instance(), and getInstance below gives the same object; lazy
         * creates it once under its default lock.
         */
        @get:JvmName("instance")
        val instance by lazy { SyncTimeHelper() }

        @JvmStatic
        fun getInstance(): SyncTimeHelper = instance
    }
}
