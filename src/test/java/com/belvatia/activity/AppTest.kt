/*
 * Base for the Robolectric tests. Each test class starts the shared server stub once and points
 * the ApiConfig base-URL system property at it, and the companion holds the helpers the tests
 * share. The main looper is paused, so work posted to it runs only when a test idles it. idleUntil
 * pairs that idling with real sleeps because network answers come from other threads. The view
 * helpers walk the window's view tree to find texts as shown, and the sign-in helpers drive the
 * phone and code screens through their view ids.
 */
package com.belvatia.activity

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvatia.activity.config.ApiConfig
import com.belvatia.activity.ui.login.onestep.PhoneLoginActivity
import com.belvatia.activity.ui.login.verify.LoginCodeActivity
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast
import server.StubServer
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.Executor

/** Robolectric host with the server stand-in on a loopback port for each test class. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            StubServer.start(0)
            // Set after start so the URL carries the port the stub actually bound.
            System.setProperty(ApiConfig.BASE_URL_PROPERTY, StubServer.baseUrl())
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = StubServer.stop()

        /** Runs [block] with the app pointed at a server that answers every request with [body]. */
        fun withServerAnswering(body: String, block: () -> Unit) = withServer({ body.toByteArray() }, block)

        /** Runs [block] with the app pointed at a server that answers each request, on its own thread, with what [answer] gives. */
        fun withServer(answer: (HttpExchange) -> ByteArray, block: () -> Unit) {
            // Port 0 lets the system choose a free loopback port, and backlog 0 uses the system
            // default.
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            // Each exchange gets its own thread, so a slow answer can't hold up the others.
            server.executor = Executor { Thread(it).start() }
            server.createContext("/") { ex ->
                val bytes = answer(ex)
                // Always status 200 with the exact length. An empty answer gives length 0, which
                // HttpServer sends as a chunked body, still ended by close.
                ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.write(bytes); ex.close()
            }
            server.start()
            // The trailing slash matches how serverScore joins paths onto the stub server's base
            // URL.
            System.setProperty(ApiConfig.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/")
            try {
                block()
            } finally {
                // Restored even when block throws, so later tests reach the shared stub again.
                System.setProperty(ApiConfig.BASE_URL_PROPERTY, StubServer.baseUrl())
                server.stop(0)
            }
        }

        /** Runs the main looper (network answers arrive from worker threads) until [done] or 10 s. */
        fun idleUntil(done: () -> Boolean): Boolean {
            // The 10 s deadline uses nanoTime, which wall-clock changes can't move.
            val end = System.nanoTime() + 10_000_000_000L
            while (System.nanoTime() < end) {
                // Advances the paused looper's clock by 50 ms and runs the tasks that are due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                if (done()) return true
                // This real sleep gives worker threads time to post their answers before the next
                // idle.
                Thread.sleep(20)
            }
            // On timeout this returns false, and the caller decides whether that fails the test.
            return false
        }

        /** Calls a screen's own start from a plain host activity and builds the screen it started. */
        inline fun <reified A : Activity> startedBy(start: (Activity) -> Unit): ActivityController<A> {
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            start(host)
            // The Intent that start() fired builds the target screen. If nothing was started, that
            // Intent is null.
            return Robolectric.buildActivity(A::class.java, shadowOf(host).nextStartedActivity).setup()
        }

        /** The texts a person sees: every shown TextView with text, in layout order. */
        fun visibleTexts(root: View): List<String> = when {
            // A view that is not shown hides its whole subtree, because isShown also checks
            // ancestors.
            !root.isShown -> emptyList()
            // EditTexts and buttons count as TextViews. Blank texts are dropped.
            root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
            root is ViewGroup -> (0 until root.childCount).flatMap { visibleTexts(root.getChildAt(it)) }
            else -> emptyList()
        }

        fun visibleTexts(activity: Activity): List<String> = visibleTexts(activity.window.decorView)

        /** The first shown TextView under [root] that reads [text]. */
        fun shownText(root: View, text: String): TextView? = when {
            !root.isShown -> null
            // The text must match exactly, not just contain it.
            root is TextView -> root.takeIf { it.text.toString() == text }
            root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { shownText(root.getChildAt(it), text) }
            else -> null
        }

        /** The list row (the RecyclerView's child) that shows [text]. */
        fun row(root: View, text: String): View {
            var v: View = shownText(root, text) ?: throw AssertionError("no \"$text\" in ${visibleTexts(root)}")
            // Climbs to the row directly under the RecyclerView. A text outside any RecyclerView
            // throws once the climb passes the top view.
            while (v.parent !is RecyclerView) v = v.parent as View
            return v
        }

        /**
         * The phone step that a guest's tap opened (the sign-in stand-in): enters [phone], taps its button and
         * gives the code screen it went on to, or null when it stayed (a toast says why).
         */
        fun phoneStep(phone: String): LoginCodeActivity? {
            // The guest tap started this screen from the application, so its Intent is read from
            // the application's shadow.
            val step = Robolectric.buildActivity(PhoneLoginActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
            step.findViewById<EditText>(R.id.phone_login_et).setText(phone)
            // The toast count before the click tells a new toast apart from earlier ones.
            val toasts = ShadowToast.shownToastCount()
            step.findViewById<View>(R.id.phone_login_btn).performClick()
            // The wait result is ignored, and whatever the step started is read regardless.
            idleUntil { step.isFinishing || ShadowToast.shownToastCount() > toasts }
            // Null when the phone step started nothing, for example when it rejected the number.
            return shadowOf(step).nextStartedActivity?.let { Robolectric.buildActivity(LoginCodeActivity::class.java, it).setup().get() }
        }

        /** Enters [code] on the code screen and taps its sign-in button. */
        fun LoginCodeActivity.signIn(code: String) {
            findViewById<EditText>(R.id.login_code_et).setText(code)
            findViewById<View>(R.id.login_code_login_btn).performClick()
        }

        /** The score the server stand-in lists for a content of class 1111 (-1: never done). */
        fun serverScore(contentId: Int): Int {
            // Fetched directly on the test thread with blocking I/O, bypassing the app.
            val json = URL(StubServer.baseUrl() + "api/subject/class/contents?class_id=1111").readText()
            // The comma after the id stops 7 from matching 70. The lazy match stops at the first
            // score after that id, and -? admits the -1 for never done. If no entry is found, the
            // !! throws.
            return Regex("\"content_id\":$contentId,.*?\"score\":(-?\\d+)").find(json)!!.groupValues[1].toInt()
        }
    }
}
