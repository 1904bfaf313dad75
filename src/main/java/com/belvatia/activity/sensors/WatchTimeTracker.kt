/*
 * Sums closed play stretches in watchedMillis and keeps the open one as a start time on the
 * monotonic clock, so pauses and seeks add nothing. onDestroy closes the last stretch and sends
 * one event.
 */
package com.belvatia.activity.sensors

import android.os.SystemClock
import com.belvatia.activity.data.model.course.CourseVideoBean
import org.json.JSONObject

/**
 * Adds up the time a video really plays (not the distance moved through it), and reports it when
 * the video screen goes away.
 */
class WatchTimeTracker(private val properties: CourseVideoBean.SensorProperties) : VideoListener {

    /**
     * -1 while not playing; otherwise the elapsedRealtime at which the running stretch began.
     */
    private var playingSince = -1L
    private var watchedMillis = 0L
    private var position = 0L

    fun updatePosition(positionMs: Long) {
        position = positionMs
    }

    /**
     * Seconds played so far, including a stretch that is still running.
     */
    fun getWatchTime(): Int {
        // Example: 4200 ms closed plus 900 ms running gives 5100 / 1000 = 5 seconds, rounded down.
        val running = if (playingSince >= 0) SystemClock.elapsedRealtime() - playingSince else 0
        return ((watchedMillis + running) / 1000).toInt()
    }

    override fun onPlay() {
        // A second onPlay while playing keeps the first start time.
        if (playingSince < 0) playingSince = SystemClock.elapsedRealtime()
    }

    override fun onPause() {
        stopStretch()
    }

    override fun onCompletion() {
        stopStretch()
    }

    override fun onDestroy() {
        stopStretch()
        val seconds = getWatchTime()
        // Under one second of playing sends nothing.
        if (seconds > 0) {
            val json = JSONObject()
            json.put("subsection_id_str", properties.subsectionId.toString())
            json.put("watch_time", seconds)
            json.put("position", position)
            Analytics.track("a_event_video_watch_time", json)
        }
    }

    private fun stopStretch() {
        if (playingSince >= 0) {
            watchedMillis += SystemClock.elapsedRealtime() - playingSince
            playingSince = -1
        }
    }
}
