package com.belvatia.activity.data.model.tools

import android.os.Parcelable
import com.belvatia.activity.data.model.BaseBean
import com.belvatia.activity.data.model.course.QLogBean
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/** The report of a finished class exam. */
class SubjectExamResultBean(val data: Data) : BaseBean() {

    /** useTime in seconds; logs are the answer logs of the exam's questions. */
    @Parcelize
    data class Data(
        val score: Int = 0,
        @SerializedName("right_count")
        val rightCount: Int = 0,
        @SerializedName("total_count")
        val totalCount: Int = 0,
        @SerializedName("use_time")
        val useTime: Int = 0,
        @SerializedName("test_time")
        val examTime: String? = null,
        @SerializedName("q_log")
        val logs: ArrayList<QLogBean>? = null
    ) : Parcelable
}
