/*
 * Holds a Gson-parsed response in which Data wraps a book's BookInfo and a catalog of units, each
 * listing its sections. SerializedName maps the snake_case JSON keys, and only Section is
 * Parcelable, so sections can travel in a Bundle or Intent.
 */
package com.belvatia.activity.data.model.tools

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.belvatia.activity.data.model.BaseBean
import kotlinx.android.parcel.Parcelize

data class ListenTextListBean(val data: Data?): BaseBean() {

    /**
     * Unit here resolves to the nested Unit class below, not kotlin.Unit, because nested names
     * take priority inside this class.
     */
    data class Data(
        @SerializedName("book_info")
        val bookInfo: BookInfo?,
        val catalog: ArrayList<Unit>?
    )

    data class BookInfo(
        val id: Int,
        val title: String,
        @SerializedName("subtitle")
        val subTitle: String?,
        val grade: Int,
        val term: Int,
        val subject: Int,
        @SerializedName("edition_name")
        val edition: String,
        val cover: String,
        val type: Int
    )

    data class Unit(
        @SerializedName("unit_id")
        val unitId: Int,
        val unit: String,
        val sections: ArrayList<Section>?
    ) {


        /**
         * sectionIndex and continued have no SerializedName, so Gson matches them by field name.
         * Both are var, so they can be set after parsing.
         */
        @Parcelize
        data class Section(
            var sectionIndex: Int,
            @SerializedName("section_id")
            val id: Int,
            @SerializedName("section_title")
            val title: String,
            @SerializedName("time_length")
            val len: Int?,
            @SerializedName("format")
            val format: Int,
            // 是否无权限
            val locked: Boolean,
            val skip: Int?,
            var continued: Boolean
        ) : Parcelable
    }
}
