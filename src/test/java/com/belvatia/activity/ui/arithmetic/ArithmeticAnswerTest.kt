/*
 * Opens the arithmetic answer screen for content 111102 and types ten answers through the input
 * and confirm views. The result shown must be a score of 90 with 9 of 10 correct.
 */
package com.belvatia.activity.ui.arithmetic

import android.view.View
import android.widget.EditText
import com.belvatia.activity.AppTest
import com.belvatia.activity.R
import com.belvatia.activity.ui.arithmetic.answer.ArithmeticAnswerActivity
import org.junit.Assert.assertTrue
import org.junit.Test

class ArithmeticAnswerTest : AppTest() {

    @Test
    fun sumsAreLoadedAnsweredAndTheDetailShown() {
        // 111102: the type-2 content of class 1111.
        val activity = startedBy<ArithmeticAnswerActivity> { ArithmeticAnswerActivity.start(it, 111102, "口算练习") }.get()
        // Waits for the title, the progress "1/10" and the first question, which shows the
        // questions have loaded.
        assertTrue(idleUntil { visibleTexts(activity).containsAll(listOf("20以内加减法", "1/10", "3+4=")) })

        // Each answer is typed and confirmed in turn, one per question. A score of 90 with 9 of 10
        // correct means exactly one of them is scored wrong.
        listOf("7", "4", "13", "7", "16", "9", "14", "8", "8", "6").forEach {
            activity.findViewById<EditText>(R.id.arithmeticInputEt).setText(it)
            activity.findViewById<View>(R.id.arithmeticConfirmTv).performClick()
        }
        assertTrue(idleUntil { visibleTexts(activity).containsAll(listOf("得分：90", "答对 9/10 题")) })
        // When the result shows, the question text is gone from the screen.
        assertTrue(visibleTexts(activity).none { it == "3+4=" })
    }
}
