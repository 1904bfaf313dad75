package com.belvatia.activity.ui.subject.exercise

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.belvatia.activity.AppTest
import com.belvatia.activity.R
import com.belvatia.activity.ui.questions.reading.ReadingComprehensionFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SubjectExerciseTest : AppTest() {

    private fun option(root: View, text: String): View? = when (root) {
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { option(root.getChildAt(it), text) }
        is TextView -> root.takeIf { it.text.toString() == text }
        else -> null
    }

    @Test
    fun exerciseLoadsItsQuestionsAndShowsTheExplainVideos() {
        val app = RuntimeEnvironment.getApplication()
        // 111106: the type-6 content of class 1111.
        SubjectExerciseActivity.start(app, 111106, null, "课后练习", 3)
        val activity = Robolectric.buildActivity(SubjectExerciseActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(idleUntil { visibleTexts(activity).contains("1/4") })
        assertTrue(visibleTexts(activity).containsAll(listOf("课后练习", "Choose the right word: I ___ a pen.")))

        listOf("have", "My name's John.", "red", "an apple").forEach { choice ->
            val page = activity.supportFragmentManager.fragments.filterIsInstance<ReadingComprehensionFragment>().single { !it.isHidden }.requireView()
            option(page, choice)!!.performClick()
            page.findViewById<View>(R.id.readingNextTv).performClick()
            idleUntil { true }
        }
        assertTrue(visibleTexts(activity).contains("答对 3/4 题"))
        val videos = activity.findViewById<RecyclerView>(R.id.exerciseVideoRv).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        assertEquals(listOf("have 和 has 的用法", "颜色单词"), (0 until videos.childCount).flatMap { visibleTexts(videos.getChildAt(it)) })
    }
}
