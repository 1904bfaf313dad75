package com.belvatia.activity.data.model.vip

import com.google.gson.annotations.SerializedName

/** The user's VIP state as the server reports it; no VIP unless the server says so. */
data class VipBean(
    @SerializedName("vip_end_text")
    val vipEndText: String? = null,
    @SerializedName("lifelong_vip")
    val lifelongVip: Boolean = false,
    @SerializedName("vip_expire_days")
    val vipExpireDays: Int? = null
)
