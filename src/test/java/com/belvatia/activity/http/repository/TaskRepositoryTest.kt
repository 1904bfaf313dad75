package com.belvatia.activity.http.repository

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.belvatia.activity.AppTest
import com.belvatia.activity.config.ApiConfig
import com.belvatia.activity.data.model.common.TaskCoinData
import com.belvatia.activity.md5
import com.belvatia.activity.utils.AuthKeyHelper
import com.belvatia.activity.utils.SyncTimeHelper
import com.sun.net.httpserver.HttpServer
import com.belvatia.activity.data.model.Resource
import com.belvatia.activity.http.exception.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import server.StubServer
import java.net.InetSocketAddress
import kotlin.math.abs

/** TaskRepository against the server stand-in, and the signing headers every request carries. */
@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.DelicateCoroutinesApi::class)
class TaskRepositoryTest : AppTest() {

    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }

    private fun coins(taskId: String): Any? {
        var answer: Any? = null
        TaskRepository.instance.submitTaskCoins(owner, taskId, null, 7, 30, { answer = it }, { answer = it }, { answer = it.code to it.msg })
        idleUntil { answer != null }
        return answer
    }

    @Test
    fun taskCoinsAreGrantedOnceAndSigned() {
        assertEquals(TaskCoinData(10, 10), coins("task1"))
        assertEquals(10010 to "奖励已领取", coins("task1"))
        val headers = StubServer.lastHeaders()
        val key = headers.getValue("key")
        assertEquals((AuthKeyHelper.getDeviceId() + key).md5(), headers["token"])
        assertTrue(abs(key.toLong() - SyncTimeHelper.instance.currentTimeMillis() / 1000) < 5)
    }

    @Test
    fun completeTaskAndScholar() {
        var done: Any? = null
        TaskRepository.instance.completeTask(owner, "task2", { done = true }, { done = it.code })
        idleUntil { done != null }
        assertEquals(true, done)
        done = null
        TaskRepository.instance.completeTask(owner, "", { done = true }, { done = it.code })
        idleUntil { done != null }
        assertEquals(10003, done)
        assertTrue(scholar().isSuccess)
    }

    private fun scholar(): Resource<*> {
        val call = GlobalScope.async(Dispatchers.IO) { TaskRepository.instance.getSubSectionScholar(101L, 3, null) }
        idleUntil { call.isCompleted }
        return call.getCompleted()
    }

    @Test
    fun coinsAnswerWithoutDataIsError10000() {
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        empty.createContext("/") { ex ->
            val body = """{"status":true,"code":0,"error":null,"data":null}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body); ex.close()
        }
        empty.start()
        System.setProperty(ApiConfig.BASE_URL_PROPERTY, "http://127.0.0.1:${empty.address.port}/")
        try {
            assertEquals(10000 to "", coins("task3"))
            System.setProperty(ApiConfig.BASE_URL_PROPERTY, "http://127.0.0.1:1/")
            assertEquals(ApiException.NETWORK, scholar().exception?.code)
        } finally {
            System.setProperty(ApiConfig.BASE_URL_PROPERTY, StubServer.baseUrl())
            empty.stop(0)
        }
    }
}
