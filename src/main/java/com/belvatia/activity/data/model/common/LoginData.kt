package com.belvatia.activity.data.model.common

import com.google.gson.annotations.SerializedName

/**
 * The answer to a code login: the session token and the signed-in user. type is the login kind
 * the server reports ("login" for an existing account, "register" for a new one).
 */
data class LoginData(
    val token: String? = null,
    val type: String? = null,
    @SerializedName("sms_id")
    val smsId: String? = null,
    val message: String? = null,
    val user: UserInfoBean.Data? = null
)
