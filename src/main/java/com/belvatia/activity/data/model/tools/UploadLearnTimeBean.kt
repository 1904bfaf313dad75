/*
 * Reads the study-time upload reply inside the BaseBean envelope; its data may be null, so callers
 * must check it.
 */
package com.belvatia.activity.data.model.tools

import com.belvatia.activity.data.model.BaseBean
import com.google.gson.annotations.SerializedName

/** Answer to the study-time upload: today's and the total study seconds. */
class UploadLearnTimeBean(val data: Data?) : BaseBean() {

    data class Data(
        val today: Int,
        val total: Int,
        @SerializedName("received_scholar")
        val receivedScholar: Boolean
    )
}
