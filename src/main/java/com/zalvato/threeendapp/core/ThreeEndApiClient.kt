package com.zalvato.threeendapp.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/**
 * Process-wide flag, starting false. It can be read and set from any thread without locking.
 */
private val GANZHI_FRAME_PACKED_UNSUPPORTED = AtomicBoolean(false)

/**
 * The three-end HTTPS JSON API. Every instance is bound to the pinned authority origin; a
 * non-2xx answer raises [ThreeEndApiException] with the HTTP status and the server's error code,
 * an unreachable server an [IOException].
 */
class ThreeEndApiClient(baseUrl: String) {
    private val origin = ThreeEndAuthorityOrigin.canonical(baseUrl)

    /** One HTTP exchange: the status and the (inflated) body bytes, at most [limit] bytes. */
    internal class Response(val status: Int, val body: ByteArray, val headers: Map<String, List<String>>)

    internal fun exchange(
        method: String,
        path: String,
        token: String?,
        body: JSONObject? = null,
        limit: Int = DEFAULT_LIMIT_BYTES,
    ): Response {
        val connection = URL(origin + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Encoding", "gzip")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            val raw = (if (status >= 400) connection.errorStream else connection.inputStream)
            val bytes = raw?.let { stream ->
                val source = if (connection.contentEncoding.equals("gzip", ignoreCase = true)) GZIPInputStream(stream) else stream
                ThreeEndStreamingJson.LimitedInputStream(source, limit, "three_end_response_too_large").use { it.readBytes() }
            } ?: ByteArray(0)
            return Response(status, bytes, connection.headerFields.filterKeys { it != null })
        } finally {
            connection.disconnect()
        }
    }

    /** A JSON exchange: 2xx answers are parsed with [ThreeEndStreamingJson]; others throw. */
    internal fun request(
        method: String,
        path: String,
        token: String?,
        body: JSONObject? = null,
        limit: Int = DEFAULT_LIMIT_BYTES,
    ): JSONObject = json(exchange(method, path, token, body, limit), limit)

    internal fun get(path: String, token: String?, limit: Int = DEFAULT_LIMIT_BYTES): JSONObject =
        request("GET", path, token, null, limit)

    internal fun post(path: String, token: String?, body: JSONObject, limit: Int = DEFAULT_LIMIT_BYTES): JSONObject =
        request("POST", path, token, body, limit)

    internal fun json(response: Response, limit: Int = DEFAULT_LIMIT_BYTES): JSONObject {
        requireSuccess(response)
        if (response.body.isEmpty()) return JSONObject()
        return ThreeEndStreamingJson.LimitedInputStream(response.body.inputStream(), limit, "three_end_response_too_large")
            .use(ThreeEndStreamingJson::readObjectFully)
    }

    internal fun requireSuccess(response: Response) {
        if (response.status in 200..299) return
        val code = runCatching {
            JSONObject(response.body.toString(Charsets.UTF_8)).optString("error")
        }.getOrNull().orEmpty()
        throw ThreeEndApiException(response.status, code.ifBlank { "http_${response.status}" })
    }

    internal fun query(vararg pairs: Pair<String, Any?>): String =
        pairs.filter { it.second != null }.joinToString("&", prefix = "?") { (key, value) ->
            key + "=" + URLEncoder.encode(value.toString(), "UTF-8")
        }

    // region account (issue: ThreeEndApiClient and the server stand-in)
    // endregion

    // region profile
    // endregion

    // region energy, flame2, ganzhi frames, location true-solar, k-line
    // endregion

    // region reminders
    // endregion

    // region su3, simulation, directory, glyphs
    // endregion

    // region location settings, feedback
    // endregion

    private companion object {
        const val DEFAULT_LIMIT_BYTES = 8 * 1024 * 1024
        const val CONNECT_TIMEOUT_MS = 10_000
        const val READ_TIMEOUT_MS = 30_000
    }
}
