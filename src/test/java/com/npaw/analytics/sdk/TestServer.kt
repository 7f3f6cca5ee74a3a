package com.npaw.analytics.sdk

import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * A local HTTP server for the tests: answers /data with fastdata pointing back at itself, any
 * route a test sets, and 200 for the rest, recording every request.
 */
class TestServer : AutoCloseable {
    class Received(val path: String, val params: Map<String, String>)

    val received = CopyOnWriteArrayList<Received>()
    val routes = ConcurrentHashMap<String, (HttpExchange) -> Unit>()
    val fastdataCalls = AtomicInteger()
    var pingTime = "5"
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val host get() = "127.0.0.1:${server.address.port}"
    val url get() = "http://$host"

    init {
        server.createContext("/") { exchange ->
            val params = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                val pair = it.split("=", limit = 2)
                URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
            }
            val route = routes[exchange.requestURI.path]
            when {
                route != null -> route(exchange)
                exchange.requestURI.path == "/data" -> respond(exchange, 200, JSONObject().put("q", JSONObject()
                    .put("h", host).put("c", "CODE${fastdataCalls.incrementAndGet()}").put("pt", pingTime)
                    .put("i", JSONObject().put("bt", "30").put("exp", "300"))).toString())
                else -> respond(exchange, 200, "")
            }
            // Recorded once answered, so that a test never ends with its last request in flight; one
            // handler thread keeps the record in the order the requests came.
            received.add(Received(exchange.requestURI.path, params))
        }
        server.executor = Executors.newSingleThreadExecutor()
        server.start()
    }

    fun respond(exchange: HttpExchange, code: Int, body: String, headers: Map<String, String> = mapOf()) {
        headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, if (bytes.isEmpty() || exchange.requestMethod == "HEAD") -1 else bytes.size.toLong())
        if (bytes.isNotEmpty() && exchange.requestMethod != "HEAD") exchange.responseBody.write(bytes)
        exchange.close()
    }

    fun requests(service: String) = received.filter { it.path == service }

    /**
     * Runs the main looper (where the timers tick) until the service has been asked count times.
     */
    fun await(service: String, count: Int = 1, timeoutMs: Long = 10000): List<Received> {
        val end = System.currentTimeMillis() + timeoutMs
        while (requests(service).size < count && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        return requests(service).also { check(it.size >= count) { "$service: ${it.size} of $count, got ${received.map { r -> r.path }}" } }
    }

    fun last(service: String) = await(service).last().params

    /**
     * Lets the requests in flight arrive, then runs the main looper.
     */
    fun settle(ms: Long = 300) {
        Thread.sleep(ms)
        idle()
    }

    fun idle(duration: Duration = Duration.ZERO) {
        shadowOf(Looper.getMainLooper()).idleFor(duration)
    }

    override fun close() {
        server.stop(1)
    }
}
