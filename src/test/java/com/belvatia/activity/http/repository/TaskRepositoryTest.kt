/*
 * Runs TaskRepository against StubServer and checks the signing headers of the last request.
 * answer turns a callback or a coroutine completion into one value, while idleUntil runs the
 * looper. coins claims task coins and returns the coin data, or a code-and-message pair when it
 * fails. scholarCode runs a suspend call on the IO dispatcher and returns its failure code, or 0
 * on success. The second test swaps in a fixed server body and an unreachable base URL to reach
 * the error paths.
 */
package com.belvatia.activity.http.repository

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.belvatia.activity.AppTest
import com.belvatia.activity.config.ApiConfig
import com.belvatia.activity.data.model.common.TaskCoinData
import com.belvatia.activity.http.exception.ApiException
import com.belvatia.activity.md5
import com.belvatia.activity.utils.AuthKeyHelper
import com.belvatia.activity.utils.SyncTimeHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import server.StubServer
import kotlin.math.abs

/** TaskRepository against the server stand-in, and the signing headers every request carries. */
class TaskRepositoryTest : AppTest() {

    /**
     * A lifecycle owner held at RESUMED, so callbacks tied to it are delivered.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }

    /**
     * Keeps the first value handed to the callback, once the looper has delivered it.
     */
    private fun answer(call: ((Any) -> Unit) -> Unit): Any? {
        var answer: Any? = null
        call { answer = it }
        idleUntil { answer != null }
        return answer
    }

    private fun coins(taskId: String) = answer { done ->
        TaskRepository.instance.submitTaskCoins(owner, taskId, null, 7, 30, done, { done(it ?: "") }, { done(it.code to it.msg) })
    }

    private fun scholarCode() = answer { done ->
        val call = GlobalScope.async(Dispatchers.IO) { TaskRepository.instance.getSubSectionScholar(101L, 3, null) }
        // Reads the Resource only after the async call has completed, and turns it into its
        // exception code or 0.
        call.invokeOnCompletion { done(call.getCompleted().exception?.code ?: 0) }
    }

    @Test
    fun taskCallsAgainstTheServerAreSigned() {
        assertEquals(TaskCoinData(10, 10), coins("task1"))
        // Claiming task1 a second time is refused with code 10010 and a message.
        assertEquals(10010 to "奖励已领取", coins("task1"))
        assertEquals("done", answer { done -> TaskRepository.instance.completeTask(owner, "task2", { done("done") }, { done(it.code) }) })
        // An empty task id is refused with code 10003.
        assertEquals(10003, answer { done -> TaskRepository.instance.completeTask(owner, "", { done("done") }, { done(it.code) }) })
        assertEquals(0, scholarCode())
        val key = StubServer.lastHeaders().getValue("key")
        // The token header must equal the md5 of the device id followed by the key header.
        assertEquals((AuthKeyHelper.getDeviceId() + key).md5(), StubServer.lastHeaders()["token"])
        // The key is a timestamp in seconds and must be within 5 s of SyncTimeHelper's clock.
        assertTrue(abs(key.toLong() - SyncTimeHelper.instance.currentTimeMillis() / 1000) < 5)
    }

    @Test
    fun coinsWithoutDataAndUnreachableServerAreErrors() {
        withServerAnswering("""{"status":true,"code":0,"error":null,"data":null}""") {
            // A successful status with null data is reported as UNKNOWN with an empty message.
            assertEquals(ApiException.UNKNOWN to "", coins("task3"))
            // With the base URL on port 1 of localhost, the request gets no answer, so the code is
            // NETWORK.
            System.setProperty(ApiConfig.BASE_URL_PROPERTY, "http://127.0.0.1:1/")
            assertEquals(ApiException.NETWORK, scholarCode())
        }
    }
}
