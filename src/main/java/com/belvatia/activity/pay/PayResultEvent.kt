package com.belvatia.activity.pay

/** A payment's outcome in one form for every pay channel, posted sticky. */
data class PayResultEvent(val type: String, val success: Boolean, val code: String, val extra: Any?)
