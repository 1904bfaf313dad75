/*
 * Records how one question was answered and travels between screens as a Parcelable. Lists of logs
 * keep one entry per question through addOrUpdate.
 */
package com.belvatia.activity.data.model.course

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The answer log of one question: the user's answer, its score, and status 1 right, 0 wrong,
 * 2 not answered.
 */
class QLogBean() : Parcelable {
    var qid: Int = 0
    var id: Int = 0
    @SerializedName("user_answer")
    var userAnswer: String = ""
    var score: Int = 0
    /**
     * A new log counts as not answered until a result is set.
     */
    var status: Int = 2

    /**
     * Reads in exactly the order writeToParcel writes; a change to one must be mirrored in the
     * other, or fields shift.
     */
    constructor(parcel: Parcel) : this() {
        qid = parcel.readInt()
        id = parcel.readInt()
        userAnswer = parcel.readString() ?: ""
        score = parcel.readInt()
        status = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(qid)
        parcel.writeInt(id)
        parcel.writeString(userAnswer)
        parcel.writeInt(score)
        parcel.writeInt(status)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR so the companion compiles to the static CREATOR field Android looks up when
     * unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<QLogBean> {
        override fun createFromParcel(parcel: Parcel) = QLogBean(parcel)

        override fun newArray(size: Int): Array<QLogBean?> = arrayOfNulls(size)

        /** Replaces the log of the same question (same qid), or appends a new one. */
        fun addOrUpdate(list: MutableList<QLogBean>, item: QLogBean) {
            // Example: with logs for qid 5 and 8, a new qid 8 log replaces the second entry, while
            // a qid 9 log is appended.
            val index = list.indexOfFirst { it.qid == item.qid }
            if (index >= 0) list[index] = item else list.add(item)
        }
    }
}
