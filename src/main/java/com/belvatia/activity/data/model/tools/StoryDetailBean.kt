/*
 * Wraps a story detail response and exposes it to the player through IBasePlayerData, reading
 * fields of the nested Data and Detail objects on each access. Parcelling is nested:
 * StoryDetailBean writes only its Data, Data writes four ints and then its Detail, and each
 * CREATOR reads the values back in exactly that order. A change to any write sequence must
 * therefore be made to the matching read. SerializedName maps the snake_case JSON keys onto these
 * properties for Gson.
 */
package com.belvatia.activity.data.model.tools

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.belvatia.activity.data.model.BaseBean
import com.belvatia.activity.ui.story.play.base.IBasePlayerData

data class StoryDetailBean(
    val data: Data
) : BaseBean(), IBasePlayerData, Parcelable {

    override val dataCover: String? get() = data.detail.cover

    override val dataTitle: String get() = data.detail.title

    override val audioUrl: String get() = data.detail.audio

    override val audioLength: Long get() = data.detail.length

    override val audioId: Int get() = data.detail.id

    override val nextAudioId: Int get() = data.nextStoryId

    /**
     * The flag is inverted, so unlock = true in the response reports isLocked = false.
     */
    override val isLocked get() = !data.unlock

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The bean carries no parcelled state besides data, so writing data is the whole payload
        // that createFromParcel reads back.
        data.writeToParcel(parcel, 0)
    }

    companion object CREATOR : Parcelable.Creator<StoryDetailBean> {
        /**
         * This must mirror writeToParcel: it reads one Data and wraps it.
         */
        override fun createFromParcel(parcel: Parcel) = StoryDetailBean(Data.CREATOR.createFromParcel(parcel))

        override fun newArray(size: Int): Array<StoryDetailBean?> = arrayOfNulls(size)
    }

    data class Data(
        @SerializedName("next_story_id")
        val nextStoryId: Int,
        @SerializedName("previous_story_id")
        val previousStoryId: Int,
        val skip: Int,
        val unlock: Boolean,
        @SerializedName("story_detail")
        val detail: Detail
    ) : Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.run {
                writeInt(nextStoryId)
                writeInt(previousStoryId)
                writeInt(skip)
                // The Boolean is stored as an int and read back as readInt() != 0, so any nonzero
                // value reads as unlocked.
                writeInt(if (unlock) 1 else 0)
                detail.writeToParcel(this, 0)
            }
        }

        companion object CREATOR : Parcelable.Creator<Data> {
            override fun createFromParcel(parcel: Parcel): Data = parcel.run {
                // The arguments are evaluated left to right, so the reads follow the write order:
                // next, previous, skip, unlock, detail.
                Data(
                        readInt(),
                        readInt(),
                        readInt(),
                        readInt() != 0,
                        Detail.CREATOR.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<Data?> = arrayOfNulls(size)
        }
    }

    data class Detail(
        val id: Int,
        val title: String,
        @SerializedName("audio_url")
        val audio: String,
        val lyrics: String?,
        val cover: String?,
        val length: Long,
        val text_view_type: Int
    ) : Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.run {
                writeInt(id)
                writeString(title)
                writeString(audio)
                // Lyrics and cover may be null, and writeString and readString carry null through
                // unchanged.
                writeString(lyrics)
                writeString(cover)
                writeLong(length)
                writeInt(text_view_type)
            }
        }

        companion object CREATOR : Parcelable.Creator<Detail> {
            override fun createFromParcel(parcel: Parcel): Detail = parcel.run {
                Detail(readInt(),
                        readString()!!,
                        readString()!!,
                        readString(),
                        readString(),
                        readLong(),
                        readInt())
            }

            override fun newArray(size: Int): Array<Detail?> = arrayOfNulls(size)
        }
    }
}
