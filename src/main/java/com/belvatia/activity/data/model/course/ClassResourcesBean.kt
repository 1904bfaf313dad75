package com.belvatia.activity.data.model.course

import android.os.Parcelable
import com.belvatia.activity.data.model.BaseBean
import kotlinx.android.parcel.Parcelize

/** Learning materials of a class. */
class ClassResourcesBean(val data: List<Data>?) : BaseBean() {

    /** One material: type 1 is a PDF, 2 an image. */
    @Parcelize
    data class Data(val name: String?, val type: Int, val url: String) : Parcelable
}
