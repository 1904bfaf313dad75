/*
 * Runs the exercise screen for content 111106 through all four questions and checks the score and
 * the explain-video list. For each question it clicks a choice and then the next button on the one
 * ReadingComprehensionFragment that is not hidden. The choices picked should score three of four,
 * and the list should then show exactly two cards with the given titles.
 */
package com.belvatia.activity.ui.subject.exercise

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belvatia.activity.AppTest
import com.belvatia.activity.R
import com.belvatia.activity.ui.questions.reading.ReadingComprehensionFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SubjectExerciseTest : AppTest() {

    @Test
    fun exerciseLoadsItsQuestionsAndShowsTheExplainVideos() {
        // 111106: the type-6 content of class 1111.
        val activity = startedBy<SubjectExerciseActivity> { SubjectExerciseActivity.start(it, 111106, null, "课后练习", 3) }.get()
        assertTrue(idleUntil { visibleTexts(activity).containsAll(listOf("课后练习", "1/4", "Choose the right word: I ___ a pen.")) })

        listOf("have", "My name's John.", "red", "an apple").forEach { choice ->
            val page = activity.supportFragmentManager.fragments.filterIsInstance<ReadingComprehensionFragment>().single { !it.isHidden }.requireView()
            shownText(page, choice)!!.performClick()
            page.findViewById<View>(R.id.readingNextTv).performClick()
            idleUntil { true }
        }
        assertTrue(visibleTexts(activity).contains("答对 3/4 题"))
        // The RecyclerView is measured and laid out by hand at 1000x1000 so it binds child views
        // whose texts can then be read.
        val videos = activity.findViewById<RecyclerView>(R.id.exerciseVideoRv).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        assertEquals(listOf("have 和 has 的用法", "颜色单词"), (0 until videos.childCount).flatMap { visibleTexts(videos.getChildAt(it)) })
    }
}
