/*
 * Stand-in for the three-end API server, which cannot be had: a small HTTPS JSON server on
 * 127.0.0.1:443 for https://api.threeend.example (the JVM reaches it through -Djdk.net.hosts.file
 * and trusts its build-time certificate through -Djavax.net.ssl.trustStore). It computes every
 * answer from what it was sent and what it stored; nothing is canned. Each area of the API lives
 * in its own StandIn*.kt file beside this one and registers its routes in install().
 */
package com.zalvato.threeendapp.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class ThreeEndStandInServer(private val port: Int = 443) {
    class Request(
        val method: String,
        val path: String,
        val params: Map<String, String>,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val rawBody: ByteArray,
    ) {
        val body: JSONObject by lazy {
            if (rawBody.isEmpty()) JSONObject() else JSONObject(rawBody.toString(Charsets.UTF_8))
        }
        val bearer: String? get() = headers["authorization"]?.removePrefix("Bearer ")?.trim()
    }

    class Reply(val status: Int, val bytes: ByteArray, val contentType: String = "application/json") {
        constructor(status: Int, json: JSONObject) : this(status, json.toString().toByteArray(Charsets.UTF_8))
    }

    /** Raised by a handler to answer `{"error": code}` with [status]. */
    class ApiError(val status: Int, val code: String) : RuntimeException(code)

    private class Route(val method: String, val segments: List<String>, val handler: (Request) -> Reply)

    private val routes = mutableListOf<Route>()
    private var server: HttpsServer? = null

    /** The stand-in's stored state, per user and global; areas keep their own entries in it. */
    val accounts = ConcurrentHashMap<String, StandInAccount>()
    val tokens = ConcurrentHashMap<String, StandInToken>()

    init {
        installAccount()
        installProfile()
        installEnergy()
        installReminders()
        installSu3()
        installLocationAndFeedback()
    }

    /** Registers [handler] for [method] and [path]; a `{name}` segment matches any one segment. */
    fun route(method: String, path: String, handler: (Request) -> Reply) {
        routes += Route(method, path.trim('/').split('/'), handler)
    }

    fun routeJson(method: String, path: String, handler: (Request) -> JSONObject) =
        route(method, path) { Reply(200, handler(it)) }

    fun start(): ThreeEndStandInServer {
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 64)
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        https.createContext("/") { exchange -> serve(exchange) }
        https.executor = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "three-end-stand-in").apply { isDaemon = true }
        }
        https.start()
        server = https
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.rawPath.trim('/').split('/')
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
                val (key, value) = it.split('=', limit = 2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val body = exchange.requestBody.readBytes()
            val matches = routes.mapNotNull { route -> match(route, path)?.let { route to it } }
            val found = matches.firstOrNull { it.first.method == exchange.requestMethod }
            when {
                found != null -> found.first.handler(
                    Request(exchange.requestMethod, "/" + path.joinToString("/"), found.second, query, headers, body),
                )
                matches.isNotEmpty() -> error(405, "method_not_allowed")
                else -> error(404, "not_found")
            }
        } catch (failure: ApiError) {
            error(failure.status, failure.code)
        } catch (failure: Exception) {
            failure.printStackTrace()
            error(500, "internal_error")
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        exchange.responseBody.use { it.write(reply.bytes) }
    }

    private fun match(route: Route, path: List<String>): Map<String, String>? {
        if (route.segments.size != path.size) return null
        val params = HashMap<String, String>()
        for ((pattern, actual) in route.segments.zip(path)) {
            if (pattern.startsWith("{") && pattern.endsWith("}")) {
                params[pattern.substring(1, pattern.length - 1)] = URLDecoder.decode(actual, "UTF-8")
            } else if (pattern != actual) {
                return null
            }
        }
        return params
    }

    private fun error(status: Int, code: String) = Reply(status, JSONObject().put("error", code))

    private fun sslContext(): SSLContext {
        val file = File(System.getProperty("threeend.standin.keystore") ?: "target/standin/server.p12")
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(file).use { store.load(it, PASSWORD) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, PASSWORD)
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    companion object {
        private val PASSWORD = "changeit".toCharArray()

        /**
         * Starts the stand-in once per JVM. Robolectric loads test classes once per sandbox, so a
         * second loader finds the port taken by the first one's server and uses that one; tests
         * therefore change the stand-in's state only through its HTTP calls.
         */
        @JvmStatic
        @Synchronized
        fun ensureStarted() {
            if (System.getProperty(STARTED) != null) return
            try {
                ThreeEndStandInServer().start()
            } catch (taken: BindException) {
                // Another class loader of this JVM already serves the port.
            }
            System.setProperty(STARTED, "true")
        }

        private const val STARTED = "threeend.standin.started"

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: 443
            ThreeEndStandInServer(port).start()
            println("three-end stand-in listening on https://127.0.0.1:$port (api.threeend.example)")
            Thread.currentThread().join()
        }
    }
}

internal fun jsonArray(items: Iterable<Any?>): JSONArray = JSONArray().also { array -> items.forEach { array.put(it) } }

internal fun invalid(code: String): Nothing = throw ThreeEndStandInServer.ApiError(400, code)

internal fun sha256(text: String): String = sha256bytes(text.toByteArray(Charsets.UTF_8))

internal fun sha256bytes(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** The app's canonical JSON, whose SHA-256 is a content hash: sorted keys, no spaces, integers only, '/' unescaped. */
internal fun canonical(value: Any?): String = when (value) {
    null, JSONObject.NULL -> "null"
    is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { quote(it) + ":" + canonical(value.get(it)) }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
    is String -> quote(value)
    is Boolean, is Int, is Long -> value.toString()
    else -> throw IllegalArgumentException("canonical_value_invalid")
}

private fun quote(value: String): String =
    if (value.all { it >= ' ' && it != '"' && it != '\\' && it != '/' && it !in '\u007f'..'\u00a0' && it !in '\u2000'..'\u2100' }) "\"$value\""
    else JSONObject.quote(value).replace("\\/", "/")
