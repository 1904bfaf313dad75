// The server stand-in: the app's backend can't be had, so this answers the endpoints that the
// app's Retrofit interfaces (network.api.*Api, net.service.ArithmeticService) declare, on the
// loopback address, from the one data file stubs/server/data.json, and serves small generated
// audio, image and PDF files. Start it with StubServer.start(port) (0 = any free port); the user is
// not VIP unless a test calls StubServer.makeVip().
package server

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object StubServer {

    const val DEFAULT_PORT = 8866

    private var http: HttpServer? = null
    private var executor: ExecutorService? = null
    private var api: StubApi? = null

    /** Starts on 127.0.0.1 with the data file's content (fresh on every start); returns the port. */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun start(port: Int = 0, dataFile: File = findDataFile()): Int {
        stop()
        val data = JsonParser.parseString(dataFile.readText()).asJsonObject
        val stubApi = StubApi(data)
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { exchange ->
            try {
                handle(stubApi, exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        http = server
        executor = pool
        api = stubApi
        return server.address.port
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
        executor = null
        api = null
    }

    @JvmStatic
    val port: Int
        get() = http?.address?.port ?: -1

    /** The base URL the app's ApiConfig should point at, e.g. "http://127.0.0.1:8866/". */
    @JvmStatic
    fun baseUrl(): String = "http://127.0.0.1:$port/"

    /** The purchase the app can't make here: from now on the server's user is VIP. */
    @JvmStatic
    fun makeVip() = running().makeVip()

    /** The last login code sent to [phone] (what the user would read in the SMS), or null. */
    @JvmStatic
    fun issuedCode(phone: String): String? = running().issuedCode(phone)

    @Volatile
    private var headers: Map<String, String> = emptyMap()

    /** The headers of the last request the app sent, names in lower case (the signing key and token). */
    @JvmStatic
    fun lastHeaders(): Map<String, String> = headers

    /** The analytics events the app posted to api/event, oldest first. */
    @JvmStatic
    fun events(): List<String> = running().events()

    private fun running(): StubApi = api ?: throw IllegalStateException("StubServer is not started")

    private fun findDataFile(): File {
        System.getProperty("stub.data")?.let { return File(it) }
        var dir: File? = File(System.getProperty("user.dir")).absoluteFile
        while (dir != null) {
            val candidate = File(dir, "stubs/server/data.json")
            if (candidate.isFile) return candidate
            dir = dir.parentFile
        }
        throw IllegalStateException("stubs/server/data.json not found from ${System.getProperty("user.dir")}")
    }

    private fun handle(api: StubApi, exchange: HttpExchange) {
        val uri = exchange.requestURI
        headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
        val params = LinkedHashMap<String, String>()
        parseForm(uri.rawQuery, params)
        val method = exchange.requestMethod.uppercase()
        if (method == "POST") {
            parseForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8), params)
        }
        val host = exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:${exchange.localAddress.port}"
        val request = StubRequest(method, uri.path.trimStart('/'), params, "http://$host/")
        val response = try {
            api.answer(request)
        } catch (e: Exception) {
            StubResponse.error(500, 500, e.toString())
        }
        val body = if (response.contentType.startsWith("application/json") || response.contentType.startsWith("text/html")) {
            response.body.toString(Charsets.UTF_8).replace("{base}", request.base).toByteArray(Charsets.UTF_8)
        } else {
            response.body
        }
        exchange.responseHeaders.set("Content-Type", response.contentType)
        if (method == "HEAD") {
            exchange.sendResponseHeaders(response.httpStatus, -1)
        } else {
            exchange.sendResponseHeaders(response.httpStatus, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.write(body)
        }
    }

    private fun parseForm(text: String?, into: MutableMap<String, String>) {
        if (text.isNullOrEmpty()) return
        text.split('&').filter { it.isNotEmpty() }.forEach { pair ->
            val i = pair.indexOf('=')
            val key = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
            val value = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8")
            into[key] = value
        }
    }
}

/** Runs the stand-in until the process is stopped: `main [port]` (default 8866). */
fun main(args: Array<String>) {
    val port = StubServer.start(args.firstOrNull()?.toIntOrNull() ?: StubServer.DEFAULT_PORT)
    println("stub server listening on http://127.0.0.1:$port/")
    Thread.currentThread().join()
}

internal class StubRequest(val method: String, val path: String, val params: Map<String, String>, val base: String) {

    fun string(name: String): String? = params[name]?.takeIf { it.isNotEmpty() }

    fun int(name: String): Int? = string(name)?.toIntOrNull()

    fun long(name: String): Long? = string(name)?.toLongOrNull()
}

internal class StubResponse(val httpStatus: Int, val contentType: String, val body: ByteArray) {

    companion object {
        private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

        fun ok(data: Any? = null) = envelope(true, 0, null, data)

        fun fail(code: Int, message: String) = envelope(false, code, message, null)

        fun error(httpStatus: Int, code: Int, message: String) = envelope(false, code, message, null, httpStatus)

        fun html(title: String, body: String) = StubResponse(
            200, "text/html; charset=utf-8",
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body>$body</body></html>".toByteArray()
        )

        fun file(contentType: String, bytes: ByteArray) = StubResponse(200, contentType, bytes)

        private fun envelope(status: Boolean, code: Int, error: String?, data: Any?, httpStatus: Int = 200): StubResponse {
            val text = gson.toJson(obj("status" to status, "code" to code, "error" to error, "data" to data))
            return StubResponse(httpStatus, "application/json; charset=utf-8", text.toByteArray(Charsets.UTF_8))
        }
    }
}
