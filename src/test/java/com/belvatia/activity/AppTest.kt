package com.belvatia.activity

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belvatia.activity.config.ApiConfig
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import server.StubServer
import java.time.Duration

/** Robolectric host with the server stand-in on a loopback port for each test class. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            StubServer.start(0)
            System.setProperty(ApiConfig.BASE_URL_PROPERTY, StubServer.baseUrl())
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = StubServer.stop()

        /** Runs the main looper (network answers arrive from worker threads) until [done] or 10 s. */
        fun idleUntil(done: () -> Boolean): Boolean {
            val end = System.nanoTime() + 10_000_000_000L
            while (System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                if (done()) return true
                Thread.sleep(20)
            }
            return false
        }

        /** The texts a person sees: every shown TextView with text, in layout order. */
        fun visibleTexts(root: View): List<String> = when {
            !root.isShown -> emptyList()
            root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
            root is ViewGroup -> (0 until root.childCount).flatMap { visibleTexts(root.getChildAt(it)) }
            else -> emptyList()
        }

        fun visibleTexts(activity: Activity): List<String> = visibleTexts(activity.window.decorView)

        /** The first shown TextView under [root] that reads [text]. */
        fun shownText(root: View, text: String): TextView? = when {
            !root.isShown -> null
            root is TextView -> root.takeIf { it.text.toString() == text }
            root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { shownText(root.getChildAt(it), text) }
            else -> null
        }
    }
}
