/*
 * Answer listing the characters of one class content, each with its pinyin and two question
 * identifiers.
 */
package com.belvatia.activity.data.model.course

import android.os.Parcelable
import com.belvatia.activity.data.model.BaseBean
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/** The characters to learn in a class content. */
class KnowCharactersListBean(val data: List<ItemDetailBean>?) : BaseBean() {

    /**
     * Parcelable so the list can travel between screens in a Bundle; word is never null, while
     * pinyin may be.
     */
    @Parcelize
    data class ItemDetailBean(
        @SerializedName("question_unique_id")
        val questionUniqueId: Long = 0,
        @SerializedName("question_mix_id")
        val questionMixId: String? = null,
        val word: String = "",
        val pinyin: String? = null
    ) : Parcelable
}
