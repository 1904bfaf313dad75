/*
 * Profile answer whose Data converts into the app-wide UserInfo.
 */
package com.belvatia.activity.data.model.common

import com.belvatia.activity.UserInfo
import com.belvatia.activity.data.model.BaseBean
import com.google.gson.annotations.SerializedName

/** The signed-in user's profile. */
class UserInfoBean(val data: Data?) : BaseBean() {

    data class Data(
        val id: Int = -1,
        val nickname: String? = null,
        val avatar: String? = null,
        val name: String? = null,
        val grade: Int = 0,
        @SerializedName("is_vip")
        val isVip: Boolean = false,
        @SerializedName("vip_days")
        val vipDays: Int = 0,
        @SerializedName("secondary_id")
        val secondaryId: Int = -1
    ) {
        /**
         * The profile carries no token, so the caller passes the session token it already holds.
         * An id of -1 left by a missing field yields a guest.
         */
        fun toUserInfo(token: String?) =
            UserInfo(id, nickname, avatar, name, grade, isVip, vipDays, secondaryId, token)
    }
}
