/*
 * Holds one calendar day's date string and integer status from JSON, and maps the status to a
 * background colour and the date string to a Joda date.
 */
package com.belvatia.activity.data.model.course

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.google.gson.annotations.SerializedName
import com.belvatia.activity.AppLike
import com.belvatia.xxb.english.R
import org.joda.time.DateTime

data class CourseCalendarData(@SerializedName("date") var time: String, var status: Int) {

    /**
     * Any status outside 0 to 3 falls through to plain white.
     */
    @ColorInt
    fun getBackgroundColor(): Int = when (status) {
        //3 代表透明色
        0 -> ContextCompat.getColor(AppLike.getContext(),R.color.gray)
        1 -> ContextCompat.getColor(AppLike.getContext(),R.color.green)
        2 -> ContextCompat.getColor(AppLike.getContext(),R.color.orange)
        3 -> ContextCompat.getColor(AppLike.getContext(),android.R.color.transparent)
        else -> Color.WHITE
    }

    /**
     * The string is parsed again on every call, and malformed text throws.
     */
    fun getDate(): DateTime = DateTime.parse(time)
}
