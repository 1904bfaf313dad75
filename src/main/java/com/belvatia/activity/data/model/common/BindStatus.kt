package com.belvatia.activity.data.model.common

/** Whether the account has a phone number and a WeChat account bound. */
data class BindStatus(val phone: Boolean = false, val wechat: Boolean = false)
