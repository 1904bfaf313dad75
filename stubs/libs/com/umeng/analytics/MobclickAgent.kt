// Stand-in for umeng analytics (com.umeng.analytics.MobclickAgent): no analytics service is
// reachable here, so events are recorded in memory (newest last) for whoever needs to see them;
// page starts are not kept.
package com.umeng.analytics

import android.content.Context

/**
 * events returns a snapshot, and each recorded event keeps its own copy of the attributes.
 */
object MobclickAgent {

    class Event(val id: String, val attributes: Map<String, String>)

    private val recorded = mutableListOf<Event>()

    val events: List<Event>
        get() = synchronized(recorded) { recorded.toList() }

    @JvmStatic
    fun onEvent(context: Context?, eventId: String) {
        onEvent(context, eventId, emptyMap())
    }

    @JvmStatic
    fun onEvent(context: Context?, eventId: String, attributes: Map<String, String>) {
        synchronized(recorded) { recorded.add(Event(eventId, HashMap(attributes))) }
    }

    @JvmStatic
    fun onPageStart(page: String) {
    }
}
