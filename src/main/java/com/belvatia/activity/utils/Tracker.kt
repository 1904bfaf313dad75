/*
 * Reports screen views to Analytics under the class's simple name, through one shared, lazily made
 * instance.
 */
package com.belvatia.activity.utils

import com.belvatia.activity.analytics.Analytics

class Tracker private constructor() {

    fun trackPage(page: Class<*>) {
        Analytics.trackPage(page.simpleName)
    }

    companion object {
        val instance by lazy { Tracker() }
    }
}
