/*
 * Sends named events, with optional properties, and page starts to umeng. It uses the application
 * context, so it works from any caller once AppLike.onCreate has run.
 */
package com.belvatia.activity.analytics

import com.belvatia.activity.AppLike
import com.umeng.analytics.MobclickAgent
import org.json.JSONObject

/**
 * App analytics, handed on to umeng's MobclickAgent.
 */
object Analytics {

    @JvmStatic
    @JvmOverloads
    fun track(event: String, props: JSONObject? = null) {
        val context = AppLike.getContext()
        if (props == null) {
            MobclickAgent.onEvent(context, event)
        } else {
            val map = HashMap<String, String>()
            // umeng takes string values only, so every property is flattened with toString; a
            // nested object becomes its JSON text.
            props.keys().forEach { key -> map[key] = props.get(key).toString() }
            MobclickAgent.onEvent(context, event, map)
        }
    }

    @JvmStatic
    fun trackPage(page: String) {
        MobclickAgent.onPageStart(page)
    }
}
