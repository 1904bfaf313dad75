/*
 * Fields every typed answer inherits, so the network layer can check status and error on any
 * answer before reading its data.
 */
package com.belvatia.activity.data.model

/**
 * The envelope of every server answer: `{status, code, error, data}`. millis and serverTime are not
 * sent in the body; filterResponse stamps them from the response's Date header.
 */
open class BaseBean {
    var status: Boolean = false
    var code: Int = 0
    var error: String? = null
    var millis: Long = 0
    var serverTime: String? = null
}
