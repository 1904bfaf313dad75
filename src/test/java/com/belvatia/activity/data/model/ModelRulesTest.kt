/*
 * Checks model rules with resources resolved through the app context. It covers calendar status
 * colours and date parsing, content score colours, type labels and item types, and a Parcel round
 * trip of SubclassContentBean with and without logs.
 */
package com.belvatia.activity.data.model

import android.graphics.Color
import android.os.Parcel
import androidx.core.content.ContextCompat
import com.belvatia.activity.AppLike
import com.belvatia.activity.AppTest
import com.belvatia.activity.data.model.course.CourseCalendarData
import com.belvatia.activity.data.model.course.QLogBean
import com.belvatia.activity.data.model.tools.SubclassContentBean
import com.belvatia.xxb.english.R
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelRulesTest : AppTest() {

    /**
     * Resolves a colour resource to its ARGB value so it can be compared with what
     * getBackgroundColor returns.
     */
    private fun color(id: Int) = ContextCompat.getColor(AppLike.getContext(), id)

    @Test
    fun courseCalendarStatusColourAndDate() {
        // Statuses 0, 1 and 2 map to gray, green and orange, 3 to transparent, and an unlisted 7
        // to white.
        assertEquals(
            listOf(color(R.color.gray), color(R.color.green), color(R.color.orange), Color.TRANSPARENT, Color.WHITE),
            listOf(0, 1, 2, 3, 7).map { CourseCalendarData("2026-12-15", it).getBackgroundColor() }
        )
        val date = CourseCalendarData("2026-12-15", 1).getDate()
        assertEquals(listOf(2026, 12, 15), listOf(date.year, date.monthOfYear, date.dayOfMonth))
    }

    @Test
    fun subclassContentScoreTypeItemAndParcel() {
        // Scores below 60, including -1 for never done, map to the fail colour, 60 to 99 to pass,
        // and 100 to good. scoreColor gives resource ids, not colours.
        assertEquals(
            listOf(R.color.exam_fail, R.color.exam_fail, R.color.exam_pass, R.color.exam_pass, R.color.exam_good),
            listOf(-1, 59, 60, 99, 100).map { SubclassContentBean(score = it).scoreColor }
        )
        // Types 1, 7, 8 and 9 have labels. Types 0 and 12 give an empty string.
        assertEquals(listOf("", "听写", "考试", "视频", "练字", ""), listOf(0, 1, 7, 8, 9, 12).map { SubclassContentBean(type = it).typeString })
        assertEquals(listOf(SubclassContentBean.VIDEO_CARD, SubclassContentBean.ITEM_CARD), listOf(8, 7).map { SubclassContentBean(type = it).itemType })

        val log = QLogBean().apply { qid = 4; id = 9; userAnswer = "B"; score = 5; status = 1 }
        val bean = SubclassContentBean(3, "q", 7, "cover", 80, arrayListOf(log), 2, 45, "2026-12-15")
        val back = roundTrip(bean)
        // Logs are set to null on both sides here, and their fields are compared one by one below.
        assertEquals(bean.copy(logs = null), back.copy(logs = null))
        val l = back.logs!!.single()
        assertEquals(listOf(4, 9, "B", 5, 1), listOf(l.qid, l.id, l.userAnswer, l.score, l.status))
        // A null logs list comes back null, not as an empty list.
        assertEquals(null, roundTrip(SubclassContentBean()).logs)
    }

    private fun roundTrip(bean: SubclassContentBean): SubclassContentBean {
        val parcel = Parcel.obtain()
        bean.writeToParcel(parcel, 0)
        // Rewinding to 0 is needed before reading, because writing left the position at the end.
        parcel.setDataPosition(0)
        return SubclassContentBean.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }
}
