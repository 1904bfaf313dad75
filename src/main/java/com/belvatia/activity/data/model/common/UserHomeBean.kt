/*
 * Answer for the mine page. data is null when the server sends none, and each figure inside may be
 * null too, so screens must allow for missing values.
 */
package com.belvatia.activity.data.model.common

import com.belvatia.activity.data.model.BaseBean
import com.google.gson.annotations.SerializedName

/** The "mine" page figures: scholarship, weekly papers, the assist teacher. */
class UserHomeBean(val data: Data?) : BaseBean() {

    data class Data(
        @SerializedName("assist_teacher")
        val assistTeacher: AssistTeacher?,
        @SerializedName("is_enroll_partner")
        val isEnrollPartner: Boolean,
        val scholarship: String?,
        @SerializedName("weekly_paper")
        val weeklyPaper: Int?
    )

    data class AssistTeacher(val id: Int, val name: String)
}
