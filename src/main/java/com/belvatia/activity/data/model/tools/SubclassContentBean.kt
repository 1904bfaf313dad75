/*
 * Represents one content entry for a multi-item list, where itemType picks a video card for type 8
 * and an item card for every other type. The score colour and type label are derived from score
 * and type. Parcelling writes the constructor fields in order, with logs encoded as a presence
 * flag, then a count, then each log. CREATOR reads them back in that same order. Properties
 * declared in the class body, such as currentStep, isNeedVip and isAvailable, are not parcelled
 * and take no part in the data class's equals or hashCode.
 */
package com.belvatia.activity.data.model.tools

import android.os.Parcel
import android.os.Parcelable
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.annotations.SerializedName
import com.belvatia.activity.data.model.course.QLogBean
import com.belvatia.xxb.english.R

data class SubclassContentBean constructor(
    @SerializedName("info")
    val count: Int = 0,
    var question: String = "",
    val type: Int = -1,
    @SerializedName("infostr")
    val videoCover: String = "",
    var score: Int = -1,
    @SerializedName("q_log")
    var logs: ArrayList<QLogBean>? = null,
    @SerializedName("correct_num")
    val correctNum: Int = -1,
    @SerializedName("use_time")
    val arithmeticTime: Int = 0,
    @SerializedName("test_time")
    val examTime: String? = null
) : MultiItemEntity, Parcelable {

    companion object CREATOR : Parcelable.Creator<SubclassContentBean> {

        override fun createFromParcel(parcel: Parcel) = SubclassContentBean(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readInt(),
            (if (parcel.readInt() == 0) null else Array(parcel.readInt()) { QLogBean.CREATOR.createFromParcel(parcel) }?.toCollection(
                ArrayList<QLogBean>()
            )),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString()
        )

        override fun newArray(size: Int): Array<SubclassContentBean?> = arrayOfNulls(size)

        /**
         * These are the values returned by itemType.
         */
        const val ITEM_CARD = 1
        const val VIDEO_CARD = 2

    }

    // Computed from the score on first access and cached afterwards
    var scoreColor: Int? = null
        get() {
            // The colour is computed once, so a later change to score keeps the old colour unless
            // scoreColor is set back to null. For example, 59 gives exam_fail, 60 to 99 give
            // exam_pass, and 100 or more give exam_good.
            if (field == null) {
                field = if (score < 60) {
                    R.color.exam_fail
                } else if (score < 100) {
                    R.color.exam_pass
                } else {
                    R.color.exam_good
                }
            }
            return field
        }

    var typeString = ""
        get() {
            // The getter never reads the backing field, so the label always comes from type, and
            // type 0 or an unknown type gives an empty string.
            return when (type) {
                0 -> ""
                1 -> "听写"
                2 -> "口算"
                3 -> "背单词"
                4 -> "听力"
                5 -> "口语"
                6 -> "练习"
                7 -> "考试"
                8 -> "视频"
                9 -> "练字"
                else -> ""
            }
        }
        set(value) {
            field = value
        }

    override val itemType: Int get() = if (type == 8) VIDEO_CARD else ITEM_CARD

    var currentStep = false

    var isNeedVip = false

    var isAvailable = false

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeInt(count)
            writeString(question)
            writeInt(type)
            writeString(videoCover)
            writeInt(score)
            // The flag distinguishes null from an empty list: an empty list writes 1 followed by a
            // count of 0.
            if (logs == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(logs!!.size)
                logs!!.forEach { log ->
                    log.writeToParcel(this, 0)
                }
            }
            // These fields come after the variable-length logs block, and createFromParcel reads
            // them in this same position.
            writeInt(correctNum)
            writeInt(arithmeticTime)
            writeString(examTime)
        }
    }
}
