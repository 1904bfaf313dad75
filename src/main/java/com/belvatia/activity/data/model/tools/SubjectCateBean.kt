/*
 * Models a subject catalogue response made of units holding sections, a list of task status codes
 * and the book's details, with Gson's SerializedName annotations mapping JSON keys to fields. Unit
 * and Section are Parcelable. Unit's writer and creator call Section's, writing each section
 * inline after a count, so each creator must read its fields in the same order its writer writes
 * them.
 */
package com.belvatia.activity.data.model.tools

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.belvatia.activity.data.model.BaseBean

data class SubjectCateBean(
    var data: Data
) : BaseBean() {
    data class Data(
        @SerializedName("sections_list")
        var units: List<Unit>?,
        @SerializedName("task_info")
        var taskInfo: ArrayList<Int>, // 1 is finished, 2 is received, 0 is not finished
        @SerializedName("book_info")
        var bookInfo: BookInfo
    )
    
    /**
     * Holds status ints under keys task1 to task5; the companion constants give the codes 0, 1 and
     * 2 also noted for Data.taskInfo.
     */
    data class TaskInfo(
        @SerializedName("task1")
        var taskOne: Int, // 1 is finished
        @SerializedName("task2")
        var taskTwo: Int, // 1 is finished
        @SerializedName("task3")
        var taskThree: Int, // 1 is finished
        @SerializedName("task4")
        var taskFour: Int, // 1 is finished
        @SerializedName("task5")
        var taskFive: Int  // 1 is finished
    ) {
        companion object {
            const val FINISHED = 1
            const val RECEIVED = 2
            const val UN_FINISH = 0
        }
    }
    
    data class Unit(
        var unit: String,
        var sections: List<Section>
    ) : Parcelable {
        /**
         * Writes the title, then the section count, then each section straight into the same
         * parcel. A unit with two sections writes one string, the int 2, then two runs of seven
         * values.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(unit)
            parcel.writeInt(sections.size)
            sections.forEach {
                it.writeToParcel(parcel, 0)
            }
        }
        
        override fun describeContents(): Int {
            return 0
        }
        
        companion object CREATOR : Parcelable.Creator<Unit> {
            override fun createFromParcel(parcel: Parcel): Unit {
                // The title was written from a non-null String, so the assertion holds for parcels
                // built by writeToParcel; a parcel with null here throws.
                val title = parcel.readString()!!
                val sectionSize = parcel.readInt()
                val sections = mutableListOf<Section>()
                // Reads exactly the count written before the sections; each Section read consumes
                // its seven values, so the next read starts in the right place.
                for (index in 0 until sectionSize) {
                    sections.add(Section.CREATOR.createFromParcel(parcel))
                }
                return Unit(title, sections)
            }
            
            override fun newArray(size: Int): Array<Unit?> {
                return arrayOfNulls(size)
            }
        }
    }
    
    data class Section(
        @SerializedName("has_finished")
        var finished: Int, // 0 not finished，1 finished,2 all finished
        @SerializedName("section_id")
        var id: Int,
        @SerializedName("section_title")
        var title: String,
        @SerializedName("sub_title")
        var subTitle: String?,
        @SerializedName("has_latest_record")
        var latestRecord: Boolean,
        @SerializedName("is_recommend")
        var isRecommend: Boolean,
        @SerializedName("has_video")
        var hasVideo: Boolean
    ) : Parcelable {
        /**
         * Order must match the argument order in createFromParcel: finished, id, title, subTitle,
         * then three flags.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(finished)
            parcel.writeInt(id)
            parcel.writeString(title)
            // subTitle may be null, and readString gives it back as null.
            parcel.writeString(subTitle)
            // Booleans are stored as ints, 1 for true and 0 for false; the creator maps any
            // non-zero back to true.
            parcel.writeInt(if (latestRecord) 1 else 0)
            parcel.writeInt(if (isRecommend) 1 else 0)
            parcel.writeInt(if (hasVideo) 1 else 0)
        }
        
        override fun describeContents(): Int {
            return 0
        }
        
        companion object CREATOR : Parcelable.Creator<Section> {
            override fun createFromParcel(parcel: Parcel): Section {
                return Section(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0
                )
            }
            
            override fun newArray(size: Int): Array<Section?> {
                return arrayOfNulls(size)
            }
            
            /**
             * Values of finished: 1 means done without the video, 2 means fully done, matching the
             * has_finished codes.
             */
            const val UNFINISHED = 0
            const val FINISHED_WITHOUT_VIDEO = 1
            const val FINISHED_ALL = 2
        }
    }

    data class BookInfo(
        @SerializedName("book_id")
        var bookId: Int,
        @SerializedName("cover")
        var cover: String?,
        @SerializedName("edition_name")
        var edition: String,
        @SerializedName("grade")
        var grade: Int,
        @SerializedName("term")
        var term: Int,
        var title: String
    )
}
