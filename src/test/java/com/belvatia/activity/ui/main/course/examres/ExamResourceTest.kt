/*
 * Opens the exam resource list with the extras its caller writes, then checks the list, opening
 * papers and the load error. Tapping a row starts ClassResourceViewActivity with a
 * ClassResourcesBean.Data parcel and records the content's completion on the server. A row with no
 * file opens nothing, and the rows after it still open their own files.
 */
package com.belvatia.activity.ui.main.course.examres

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.belvatia.activity.AppTest
import com.belvatia.activity.R
import com.belvatia.activity.data.model.course.ClassResourcesBean
import com.belvatia.activity.ui.resource.ClassResourceViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer

/** Content 111114 is the type-35 row of class 1111; the server lists two papers, the second VIP-only (no URL for a non-VIP). */
class ExamResourceTest : AppTest() {

    @Test
    fun listLoadsAndOpensAResourcePostingItsCompletion() {
        // The extras the class screen's type-35 row writes (ExamResourceActivity.start).
        val intent = Intent(RuntimeEnvironment.getApplication(), ExamResourceActivity::class.java)
            .putExtra("contentId", "111114").putExtra("title", "Let's talk")
        val activity = Robolectric.buildActivity(ExamResourceActivity::class.java, intent).setup().get()
        assertTrue(idleUntil { visibleTexts(activity).contains("期中测试卷") })
        val texts = visibleTexts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("Let's talk", "Unit 1 单元测试卷", "一年级 · 上学期 · Unit 1")))
        // The score starts at -1 and reaches 100 only after a row is opened, which shows that the
        // open itself posts the completion.
        assertEquals(-1, serverScore(111114))

        val list = activity.findViewById<RecyclerView>(R.id.examRecycler)
        // Rows are reached by adapter position, and the holder must be laid out already, or the !!
        // fails.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ClassResourceViewActivity::class.java.name, opened.component?.className)
        val data = opened.getParcelableExtra<ClassResourcesBean.Data>("data")!!
        assertEquals(ClassResourcesBean.Data("Unit 1 单元测试卷", 1, StubServer.baseUrl() + "files/pdf/unit1_test.pdf"), data)
        assertTrue(idleUntil { serverScore(111114) == 100 })

        // The VIP paper has no file for this user: its row opens nothing rather than another paper.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // A null next started activity means the tap started nothing.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // The paper after it still opens its own file.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(StubServer.baseUrl() + "files/pdf/unit2_test.pdf", shadowOf(activity).nextStartedActivity.getParcelableExtra<ClassResourcesBean.Data>("data")!!.url)
    }

    @Test
    fun failedLoadShowsTheErrorState() {
        // For content 111101 the list load fails and the retry text shows.
        val intent = Intent(RuntimeEnvironment.getApplication(), ExamResourceActivity::class.java)
            .putExtra("contentId", "111101").putExtra("title", "x")
        val activity = Robolectric.buildActivity(ExamResourceActivity::class.java, intent).setup().get()
        val shown = idleUntil { visibleTexts(activity).contains("加载失败，请重试") }
        // The visible texts become the failure message, so a wrong state can be seen.
        assertTrue(visibleTexts(activity).toString(), shown)
    }
}
