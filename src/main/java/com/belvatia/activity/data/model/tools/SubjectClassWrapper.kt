/*
 * Describes one row of a list that mixes unit headers and class rows. MultiItemEntity lets a
 * multi-type adapter choose a layout from itemType, and Parcelable lets a row be passed between
 * Android components. writeToParcel and the Parcel constructor must use the same order: three
 * strings, two ints, then three booleans stored as 1/0 ints.
 */
package com.belvatia.activity.data.model.tools

import android.os.Parcel
import android.os.Parcelable

import com.chad.library.adapter.base.entity.MultiItemEntity

data class SubjectClassWrapper(
        var unit: String? = null,
        var clazz: String? = null,
        var page: String? = null,
        var clazzId: Int = -1,
        var finishType: Int = 0,
        var latestRecord: Boolean = false,
        var isRecommend: Boolean = false,
        var hasVideo: Boolean = false) : Parcelable, MultiItemEntity {

    companion object CREATOR : Parcelable.Creator<SubjectClassWrapper> {
        /**
         * These are the only two values itemType returns, so an adapter keyed on item types must
         * use the same codes.
         */
        const val UNIT = 1
        const val CLAZZ = 0

        override fun createFromParcel(parcel: Parcel): SubjectClassWrapper {
            return SubjectClassWrapper(parcel)
        }

        override fun newArray(size: Int): Array<SubjectClassWrapper?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads fields back in writeToParcel's order; a stored 0 becomes false and any other value
     * becomes true.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(unit)
        parcel.writeString(clazz)
        parcel.writeString(page)
        parcel.writeInt(clazzId)
        parcel.writeInt(finishType)
        parcel.writeInt(if (latestRecord) 1 else 0)
        parcel.writeInt(if (isRecommend) 1 else 0)
        parcel.writeInt(if (hasVideo) 1 else 0)
    }

    // A wrapper carrying a unit title is a unit header; otherwise it is a class row.
    override val itemType: Int
        get() = if (unit != null) UNIT else CLAZZ

    override fun describeContents(): Int {
        return 0
    }
}
