package com.belvatia.activity.data.model.common

import com.google.gson.annotations.SerializedName

/** Coins granted for a finished task, and the user's coin total after it. */
data class TaskCoinData(
    val coins: Int = 0,
    @SerializedName("total_coins")
    val totalCoins: Int = 0
)
