/*
 * Adapts a detail payload, whose JSON keys are mapped by the SerializedName annotations, to the
 * player interface, and makes it passable through a Parcel. Each overridden property reads from
 * the nullable Data and supplies a default when it is missing. Both classes write their fields by
 * hand, putting an int flag before every nullable value that is not a String. Their CREATOR
 * objects must read the fields back in exactly the same order.
 */
package com.belvatia.activity.data.model.tools

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.belvatia.activity.data.model.BaseBean
import com.belvatia.activity.ui.story.play.base.IBasePlayerData

data class ListenTextDetailBean(val data: Data?) : BaseBean(),
    IBasePlayerData {
    /**
     * With no Data, the ids fall back to -1, the length to 0 and the strings to "". A null
     * nextSectionId also gives -1.
     */
    override val audioId: Int

        get() = data?.id ?: -1

    override val audioLength: Long

        get() = data?.time ?: 0

    override val audioUrl: String

        get() = data?.audio ?: ""

    override val dataCover: String

        get() = data?.cover ?: ""

    override val dataTitle: String

        get() = data?.title ?: ""

    override val nextAudioId: Int

        get() = data?.nextSectionId ?: -1

    /**
     * A missing payload or a missing Data counts as locked rather than playable.
     */
    override val isLocked: Boolean

        get() = data?.locked ?: true

    override fun describeContents() = 0

    /**
     * The layout is one int flag, then the Data fields only when the flag is 1. The outer CREATOR
     * reads the flag first to decide whether to call Data.CREATOR.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (data != null) {
            dest.writeInt(1)
            // Flags are always passed on as 0, whatever the caller gave.
            data.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
    }

    /**
     * Nullable Strings are written directly because Parcel.writeString accepts null. Nullable
     * Long, Int and Section fields need an explicit presence flag.
     */
    data class Data(
        val id: Int,
        val title: String,
        @SerializedName("audio_url") val audio: String?,
        @SerializedName("time_length") val time: Long?,
        val cover: String?,
        val lyric: String?,
        val locked: Boolean,
        val skip: Int?,
        @SerializedName("previous_section_id")
        val previousSectionId: Int?,
        @SerializedName("next_section_id")
        val nextSectionId: Int?,
        @SerializedName("text_view_type")
        val text_view_type: Int,
        @SerializedName("next_text_info")
        val nextTextInfo: ListenTextListBean.Unit.Section?,
        @SerializedName("previous_text_info")
        val previousTextInfo: ListenTextListBean.Unit.Section?
    ) : Parcelable {


        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(id)
            dest.writeString(title)
            dest.writeString(audio)
            // For example, time = 90 writes 1 and then 90L, while time = null writes a single 0
            // and no long.
            if (time != null) {
                dest.writeInt(1)
                dest.writeLong(time)
            } else {
                dest.writeInt(0)
            }
            dest.writeString(cover)
            dest.writeString(lyric)
            // The Boolean is stored as an int, and the reader treats any nonzero value as true.
            dest.writeInt(if (locked) 1 else 0)
            if (skip != null) {
                dest.writeInt(1)
                dest.writeInt(skip)
            } else {
                dest.writeInt(0)
            }
            if (previousSectionId != null) {
                dest.writeInt(1)
                dest.writeInt(previousSectionId)
            } else {
                dest.writeInt(0)
            }
            if (nextSectionId != null) {
                dest.writeInt(1)
                dest.writeInt(nextSectionId)
            } else {
                dest.writeInt(0)
            }

            // This field is non-null, so it is written without a flag and read back as a plain
            // int.
            dest.writeInt(text_view_type)

            // Each Section serialises itself after its flag. The reader rebuilds it through
            // SECTION_CREATOR, so both sides must stay in step.
            if (nextTextInfo != null) {
                dest.writeInt(1)
                nextTextInfo.writeToParcel(dest, 0)
            } else {
                dest.writeInt(0)
            }

            if (previousTextInfo != null) {
                dest.writeInt(1)
                previousTextInfo.writeToParcel(dest, 0)
            } else {
                dest.writeInt(0)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Data> = object : Parcelable.Creator<Data> {
                override fun createFromParcel(source: Parcel): Data {
                    // The arguments are evaluated in source order, and that order mirrors
                    // writeToParcel field by field. Moving any read or write shifts every value
                    // after it.
                    return Data(
                        source.readInt(),
                        source.readString()!!,
                        source.readString(),
                        if (source.readInt() != 0) source.readLong() else null,
                        source.readString(),
                        source.readString(),
                        source.readInt() != 0,
                        if (source.readInt() != 0) source.readInt() else null,
                        if (source.readInt() != 0) source.readInt() else null,
                        if (source.readInt() != 0) source.readInt() else null,
                        source.readInt(),
                        if (source.readInt() != 0)
                            SECTION_CREATOR.createFromParcel(source)
                        else null,
                        if (source.readInt() != 0)
                            SECTION_CREATOR.createFromParcel(source)
                        else null
                    )
                }

                override fun newArray(size: Int): Array<Data?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object {
        const val TEXT_GRAVITY_LEFT = 1
        const val TEXT_GRAVITY_CENTER = 2
        const val TEXT_GRAVITY_CENTER_LEFT = 3

        @JvmField
        val CREATOR: Parcelable.Creator<ListenTextDetailBean> =
            object : Parcelable.Creator<ListenTextDetailBean> {
                // A 0 flag yields a bean with null data, so every getter returns its default.
                override fun createFromParcel(source: Parcel): ListenTextDetailBean {
                    return ListenTextDetailBean(
                        if (source.readInt() != 0) Data.CREATOR.createFromParcel(source) else null
                    )
                }

                override fun newArray(size: Int): Array<ListenTextDetailBean?> {
                    return arrayOfNulls(size)
                }
            }
    }
}

/** The CREATOR that @Parcelize generates for Section, which Kotlin code cannot name directly. */
@Suppress("UNCHECKED_CAST")
private val SECTION_CREATOR = ListenTextListBean.Unit.Section::class.java.getField("CREATOR").get(null)
        as Parcelable.Creator<ListenTextListBean.Unit.Section>
