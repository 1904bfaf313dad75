/*
 * Passes each event and its optional properties unchanged to the app's general analytics tracker.
 */
package com.belvatia.activity.sensors

import org.json.JSONObject

/**
 * The video screens' event tracking; the events go the same way as the app's other analytics.
 */
object Analytics {

    @JvmStatic
    @JvmOverloads
    fun track(event: String, props: JSONObject? = null) {
        com.belvatia.activity.analytics.Analytics.track(event, props)
    }
}
