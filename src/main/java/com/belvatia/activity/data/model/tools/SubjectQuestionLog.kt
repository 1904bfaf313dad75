/*
 * A plain Gson model of one content's completion log, with content_id as its JSON key.
 */
package com.belvatia.activity.data.model.tools

import com.google.gson.annotations.SerializedName

/** The completion log of one content of a class, posted as a JSON array. */
class SubjectQuestionLog {
    @SerializedName("content_id")
    var contentId: Int = 0
    var score: Int = 0
    var log: String = ""
    var type: Int = 0
}
