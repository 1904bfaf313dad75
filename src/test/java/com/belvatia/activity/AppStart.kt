/*
 * Launches MainActivity with the launcher Intent and waits until some shown text contains "Unit".
 * It prints every visible text under the activity's name, then asserts on them.
 */
package com.belvatia.activity

import android.content.Intent
import com.belvatia.activity.ui.main.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The start command of README: the launcher Intent, then what the first screen shows. */
class AppStart : AppTest() {

    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The timeout result is ignored. The assert below fails instead, with the texts it found
        // in its message.
        idleUntil { visibleTexts(activity).any { it.contains("Unit") } }
        val texts = visibleTexts(activity)
        println("=== ${activity.javaClass.simpleName} ===")
        texts.forEach { println(it) }
        assertTrue(texts.toString(), texts.any { it.contains("Unit") })
    }
}
