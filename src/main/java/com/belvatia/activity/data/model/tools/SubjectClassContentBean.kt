/*
 * Holds a list of content entries mapped from snake_case JSON keys and lets each entry pass
 * between Android components as a Parcelable. Content is flattened field by field in writeToParcel
 * and rebuilt by the Parcel constructor that CREATOR calls. Both must keep the same field order
 * and the same encoding of booleans and nullable values, or every value after the first mismatch
 * lands in the wrong field.
 */
package com.belvatia.activity.data.model.tools

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.belvatia.activity.data.model.BaseBean

/**
 * The data list is nullable, so callers must handle a missing list as well as an empty one.
 */
data class SubjectClassContentBean(
        var data: List<Content>?) : BaseBean() {

    /**
     * score, examQuestionCount, examTime and videoUniqueId take -1 when the Kotlin constructor is
     * called without them, and that -1 is parcelled and restored unchanged.
     */
    data class Content(
            @SerializedName("content_id")
            var id: Int,
            var type: Int,
            var name: String,
            @SerializedName("sub_title")
            var subTitle: String?,
            @SerializedName("video_id")
            var videoId: Int?,
            @SerializedName("video_cover")
            var videoCover: String?,
            var score: Int = -1,
            @SerializedName("question_count")
            var examQuestionCount: Int = -1,
            @SerializedName("time_length")
            var examTime: Int = -1,
            @SerializedName("video_locked")
            var videolocked: Boolean,
            @SerializedName("vip_only")
            var vipOnly: Boolean?,
            @SerializedName("video_times")
            var videoTimes: Int?,
            @SerializedName("question_unique_id")
            var videoUniqueId: Int = -1,
            @SerializedName("first_video_time")
            var isFirstVideo: Boolean = false
    ) : Parcelable {
        // Nullable values are preceded by a 1/0 presence flag in the parcel.
        constructor(parcel: Parcel) : this(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt() != 0,
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readInt(),
                parcel.readInt() != 0)

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(id)
            parcel.writeInt(type)
            parcel.writeString(name)
            parcel.writeString(subTitle)
            // Example: videoId 42 writes 1 then 42, while null writes a single 0, so the reader
            // sees 0 and skips the second read.
            videoId?.let {
                parcel.writeInt(1)
                parcel.writeInt(it)
            } ?: parcel.writeInt(0)
            parcel.writeString(videoCover)
            parcel.writeInt(score)
            parcel.writeInt(examQuestionCount)
            parcel.writeInt(examTime)
            // Booleans are written as 1 or 0, and the reader turns any nonzero int back into true.
            parcel.writeInt(if (videolocked) 1 else 0)

            // When present, vipOnly takes two ints: flag 1, then 1 or 0 for the value; null writes
            // only flag 0 and comes back as null.
            vipOnly?.let {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            } ?: parcel.writeInt(0)
            videoTimes?.let {
                parcel.writeInt(1)
                parcel.writeInt(it)
            } ?: parcel.writeInt(0)

            parcel.writeInt(videoUniqueId)
            parcel.writeInt(if (isFirstVideo) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Content> {
            override fun createFromParcel(parcel: Parcel): Content {
                return Content(parcel)
            }

            override fun newArray(size: Int): Array<Content?> {
                return arrayOfNulls(size)
            }
        }
    }

}
