/*
 * Models a response whose data holds a list of exam entries read from JSON, and lets both the list
 * wrapper and each entry travel through an Android Parcel. Data writes the list size and then each
 * ExamInfo in turn. Its CREATOR reads the size back and rebuilds that many entries by calling
 * ExamInfo's CREATOR on the same parcel, so the write and read sides must keep the same field
 * order.
 */
package com.belvatia.activity.data.model.course

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.belvatia.activity.data.model.BaseBean

class SyncCourseExamInfo(val data: Data) : BaseBean() {
    data class Data(
        @SerializedName("file_list")
        val examList: MutableList<ExamInfo>
    ) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The count goes first so that createFromParcel knows how many entries to read back.
            parcel.writeInt(examList.size)
            examList.forEach {
                it.writeToParcel(parcel, 0)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Data> {
            override fun createFromParcel(parcel: Parcel): Data {
                val size = parcel.readInt()
                // With a stored count of 0, repeat runs no times and an empty list comes back.
                val list = ArrayList<ExamInfo>(size)
                repeat(size) {
                    list.add(ExamInfo.CREATOR.createFromParcel(parcel))
                }
                return Data(list)
            }

            override fun newArray(size: Int): Array<Data?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class ExamInfo(
        @SerializedName("semester")
        val semester: String,
        @SerializedName("is_vip_course")
        val isVipCourse: Boolean,
        @SerializedName("cover")
        val cover: String,
        @SerializedName("unit")
        val unit: String,
        @SerializedName("study_year_str")
        val studyYearStr: String?,
        @SerializedName("url")
        val url: String?,
        @SerializedName("grade")
        val grade: String,
        @SerializedName("subject")
        val subject: String,
        @SerializedName("title")
        val title: String,
        @SerializedName("user_is_vip")
        val userIsVip: Boolean
    ) : Parcelable {
        /**
         * The field order here must match the argument order in createFromParcel exactly, since
         * swapping two strings would silently swap their values.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(semester)
            // Booleans are written as 1 or 0 and read back as true for any non-zero int.
            parcel.writeInt(if(isVipCourse) 1 else 0)
            parcel.writeString(cover)
            parcel.writeString(unit)
            parcel.writeString(studyYearStr)
            parcel.writeString(url)
            parcel.writeString(grade)
            parcel.writeString(subject)
            parcel.writeString(title)
            parcel.writeInt(if (userIsVip) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<ExamInfo> {
            override fun createFromParcel(parcel: Parcel): ExamInfo {
                // The arguments follow the write order: semester, the VIP-course flag, cover
                // through title, and last the user's VIP flag.
                return ExamInfo(
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                )
            }

            override fun newArray(size: Int): Array<ExamInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
