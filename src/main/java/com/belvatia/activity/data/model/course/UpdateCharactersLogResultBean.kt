/*
 * Wraps the reply to a character log in the shared BaseBean envelope. Gson fills Data from its
 * snake_case keys, and every field falls back to 0 when its key is missing. Data is Parcelable so
 * it can go into an Intent or Bundle.
 */
package com.belvatia.activity.data.model.course

import android.os.Parcelable
import com.belvatia.activity.data.model.BaseBean
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/** The answer to a character log: how many of the content's characters are mastered, and its score. */
class UpdateCharactersLogResultBean(val data: Data) : BaseBean() {

    @Parcelize
    data class Data(
        @SerializedName("mastered_count")
        val masteredCount: Int = 0,
        @SerializedName("total_count")
        val totalCount: Int = 0,
        val score: Int = 0
    ) : Parcelable
}
