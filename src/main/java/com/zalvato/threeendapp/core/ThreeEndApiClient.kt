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
    fun register(loginId: String, password: String): ThreeEndSession =
        session(post("/api/three/auth/register", null, credentials(loginId, password)))

    fun login(loginId: String, password: String): ThreeEndSession =
        session(post("/api/three/auth/login", null, credentials(loginId, password)))

    fun logout(token: String) {
        post("/api/three/auth/logout", token, JSONObject())
    }

    fun status(token: String): ThreeEndAccountStatus {
        val json = get("/api/three/account/status", token)
        val setup = json.getJSONObject("profileSetup")
        return ThreeEndAccountStatus(
            serverTime = json.getString("serverTime"),
            userStatus = json.getString("userStatus"),
            applicationId = json.stringOrNull("applicationId"),
            applicationState = json.stringOrNull("applicationState"),
            applicationSubmittedAt = json.stringOrNull("applicationSubmittedAt"),
            applicationReviewedAt = json.stringOrNull("applicationReviewedAt"),
            applicationNote = json.stringOrNull("applicationNote"),
            membershipLevel = json.stringOrNull("membershipLevel"),
            membershipStartsAt = json.stringOrNull("membershipStartsAt"),
            membershipExpiresAt = json.stringOrNull("membershipExpiresAt"),
            membershipActive = json.booleanOrNull("membershipActive"),
            membershipDataProvision = json.stringOrNull("membershipDataProvision"),
            membershipApplicationId = json.stringOrNull("membershipApplicationId"),
            membershipInfoRevision = json.intOrNull("membershipInfoRevision"),
            membershipInfoHash = json.stringOrNull("membershipInfoHash"),
            accessApplication = json.optJSONObject("accessApplication")?.let(::accessApplication),
            profileSetup = ThreeEndProfileSetup(
                currentSchemaSaved = setup.getBoolean("currentSchemaSaved"),
                latestSaveRevision = setup.getInt("latestSaveRevision"),
                schemaVersion = setup.getString("schemaVersion"),
                schemaHash = setup.getString("schemaHash"),
            ),
            contactIntervalSeconds = ThreeEndContactInterval.fromStatus(json),
            feedbackUnreadReplies = json.intOrNull("feedbackUnreadReplies"),
            flame2SeriesVersion = ThreeEndFlame2VersionTracker.versionFromStatus(json),
            awakeKlineVersion = ThreeEndAwakeKlineVersion.fromStatus(json),
            strongRuleSeriesVersion = ThreeEndStrongRuleVersionTracker.versionFromStatus(json),
            chongGlyphRevision = ThreeEndChongGlyphContract.revisionFromStatus(json),
            chongHeGlyphRevision = ThreeEndChongHeGlyphContract.revisionFromStatus(json),
            ganzhiGroupVisible = ThreeEndGanzhiGroupSwitch.fromStatus(json),
            flameBaseline = ThreeEndFlameBaseline.fromStatus(json),
        )
    }

    fun applyAccess(token: String): ThreeEndAccessApplication =
        accessApplication(post("/api/three/account/access-application", token, JSONObject()))

    private fun credentials(loginId: String, password: String): JSONObject =
        JSONObject().put("loginId", loginId).put("password", password)

    private fun session(json: JSONObject): ThreeEndSession = ThreeEndSession(
        baseUrl = origin,
        userId = json.getString("userId"),
        role = json.getString("role"),
        token = json.getString("token"),
        expiresAt = json.getString("expiresAt"),
        untilStopped = json.optBoolean("untilStopped", false),
        loginId = json.optString("loginId"),
    )

    private fun accessApplication(json: JSONObject): ThreeEndAccessApplication = ThreeEndAccessApplication(
        applicationId = json.stringOrNull("applicationId"),
        userId = json.getString("userId"),
        state = json.getString("state"),
        submittedAt = json.stringOrNull("submittedAt"),
        reviewedAt = json.stringOrNull("reviewedAt"),
        reviewerId = json.stringOrNull("reviewerId"),
        note = json.stringOrNull("note"),
        legacyCompatibility = json.optBoolean("legacyCompatibility", false),
    )

    private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else optString(key)

    private fun JSONObject.intOrNull(key: String): Int? = if (isNull(key)) null else optInt(key)

    private fun JSONObject.booleanOrNull(key: String): Boolean? = if (isNull(key)) null else optBoolean(key)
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
    /** One location fix `{lat, lon, at, source, accuracy?}`; a 429 answer means back off. */
    fun submitClientLocation(token: String, body: JSONObject): JSONObject =
        post("/api/three/client/location", token, body)

    /** `{contractVersion, settings}`; settings is null while the server holds none. */
    fun fetchClientLocationSettings(token: String): JSONObject =
        get("/api/three/client/location/settings", token)

    /** Stores `{contractVersion, settings}` and answers the stored copy in the same form. */
    fun saveClientLocationSettings(token: String, body: JSONObject): JSONObject =
        request("PUT", "/api/three/client/location/settings", token, body)

    /** `{message{id}, autoReply?, remainingToday?}`; 429 feedback_rate_limited / feedback_daily_limit. */
    fun submitFeedback(token: String, body: JSONObject): JSONObject =
        post("/api/three/feedback", token, body)

    /** `{items[{id, clientMessageId, replies[]}], remainingToday, unreadReplies}`. */
    fun feedbackList(token: String): JSONObject =
        get("/api/three/feedback", token)

    fun markFeedbackRead(token: String, ids: Set<Long>): JSONObject =
        post("/api/three/feedback/read", token, JSONObject().put("ids", org.json.JSONArray(ids.sorted())))
    // endregion

    private companion object {
        const val DEFAULT_LIMIT_BYTES = 8 * 1024 * 1024
        const val CONNECT_TIMEOUT_MS = 10_000
        const val READ_TIMEOUT_MS = 30_000
    }
}
