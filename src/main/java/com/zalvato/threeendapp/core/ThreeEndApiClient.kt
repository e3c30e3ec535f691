/*
 * Talks to the three-end server over HTTPS and turns its JSON answers into app types or raw
 * JSONObjects. Every call goes through exchange, which opens one connection, sends an optional
 * JSON body with a bearer token, inflates gzip and caps the body size. json and requireSuccess
 * then reject non-2xx answers and parse the rest. Typed calls add their own checks on top: owner,
 * binding and hash checks for joint analysis, and validator objects for packages and series. One
 * process-wide flag remembers that the packed ganzhi manifest is not offered, so the plain
 * manifest is used from then on.
 */
package com.zalvato.threeendapp.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/**
 * Shared by all client instances for the life of the process. Once a 404 sets it, nothing here
 * clears it, so the packed manifest is not asked for again.
 */
private val GANZHI_FRAME_PACKED_UNSUPPORTED = AtomicBoolean(false)

/**
 * The three-end HTTPS JSON API. Every instance is bound to the pinned authority origin; a
 * non-2xx answer raises [ThreeEndApiException] with the HTTP status and the server's error code,
 * an unreachable server an [IOException].
 */
class ThreeEndApiClient(baseUrl: String) {
    // Canonicalised once at construction, which throws when baseUrl does not resolve to the pinned
    // origin; every request path is appended to this value.
    private val origin = ThreeEndAuthorityOrigin.canonical(baseUrl)

    /** One HTTP exchange: the status and the (inflated) body bytes, at most [limit] bytes. */
    internal class Response(val status: Int, val body: ByteArray, val headers: Map<String, List<String>>)

    // Sends one request and returns the raw answer without judging the status; callers that need
    // success call requireSuccess or json. limit caps the body after gzip inflation, so a small
    // compressed body cannot expand past it.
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
            // Redirects are not followed, so a 3xx comes back as a status instead of sending the
            // request on to another host.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Encoding", "gzip")
            // A null token sends no Authorization header, as for register and login.
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                // doOutput must be set before outputStream is opened; the body is the JSON text
                // encoded as UTF-8.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(bytes) }
            }
            // Reading responseCode sends the request and waits for the status line; an unreachable
            // server surfaces as an IOException.
            val status = connection.responseCode
            // Answers of 400 and up are read from errorStream, which can be null, and then the
            // body is empty.
            val raw = (if (status >= 400) connection.errorStream else connection.inputStream)
            val bytes = raw?.let { stream ->
                val source = if (connection.contentEncoding.equals("gzip", ignoreCase = true)) GZIPInputStream(stream) else stream
                // The read is bounded by limit, with three_end_response_too_large as the error
                // code, and use closes the stream on every path.
                ThreeEndStreamingJson.LimitedInputStream(source, limit, "three_end_response_too_large").use { it.readBytes() }
            } ?: ByteArray(0)
            // HttpURLConnection lists the status line under a null key; dropping it leaves only
            // named headers.
            return Response(status, bytes, connection.headerFields.filterKeys { it != null })
        } finally {
            // Disconnect runs on every path, including failures.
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

    // The status is checked before any parsing, so an error body is never returned as a result. An
    // empty 2xx body, e.g. a 204, yields an empty object.
    internal fun json(response: Response, limit: Int = DEFAULT_LIMIT_BYTES): JSONObject {
        requireSuccess(response)
        if (response.body.isEmpty()) return JSONObject()
        return ThreeEndStreamingJson.LimitedInputStream(response.body.inputStream(), limit, "three_end_response_too_large")
            .use(ThreeEndStreamingJson::readObjectFully)
    }

    // Only 200..299 passes. Otherwise the body's error field becomes the message, and an
    // unparsable body or blank field falls back to http_<status>, e.g. http_502.
    internal fun requireSuccess(response: Response) {
        if (response.status in 200..299) return
        val code = runCatching {
            JSONObject(response.body.toString(Charsets.UTF_8)).optString("error")
        }.getOrNull().orEmpty()
        throw ThreeEndApiException(response.status, code.ifBlank { "http_${response.status}" })
    }

    // Keeps only pairs with non-null values and URL-encodes each value but not the key, e.g.
    // ("limit" to 20, "cursor" to null) gives ?limit=20. When no value is non-null, the result is
    // a lone ?.
    internal fun query(vararg pairs: Pair<String, Any?>): String =
        pairs.filter { it.second != null }.joinToString("&", prefix = "?") { (key, value) ->
            key + "=" + URLEncoder.encode(value.toString(), "UTF-8")
        }

    // region account (issue: ThreeEndApiClient and the server stand-in)
    fun register(loginId: String, password: String): ThreeEndSession =
        session(post("/api/three/auth/register", null, credentials(loginId, password)))

    // Same credentials body as register; the session returned is bound to this client's origin.
    fun login(loginId: String, password: String): ThreeEndSession =
        session(post("/api/three/auth/login", null, credentials(loginId, password)))

    // Posts an empty JSON object; the answer is only checked for success and then dropped.
    fun logout(token: String) {
        post("/api/three/auth/logout", token, JSONObject())
    }

    // A missing required key (serverTime, userStatus, profileSetup or its four fields) throws
    // JSONException. Optional keys map to null when absent or JSON null.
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

    // Submits an access application with an empty body and parses the application the server
    // answers.
    fun applyAccess(token: String): ThreeEndAccessApplication =
        accessApplication(post("/api/three/account/access-application", token, JSONObject()))

    private fun credentials(loginId: String, password: String): JSONObject =
        JSONObject().put("loginId", loginId).put("password", password)

    // The token and identity fields are required; untilStopped defaults to false and loginId to an
    // empty string when missing.
    private fun session(json: JSONObject): ThreeEndSession = ThreeEndSession(
        baseUrl = origin,
        userId = json.getString("userId"),
        role = json.getString("role"),
        token = json.getString("token"),
        expiresAt = json.getString("expiresAt"),
        untilStopped = json.optBoolean("untilStopped", false),
        loginId = json.optString("loginId"),
    )

    // userId and state must be present; the other text fields follow the stringOrNull rule.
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

    // isNull is true for both a missing key and a JSON null, so either gives null; other values
    // are turned into text, e.g. 5 becomes "5".
    private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else optString(key)

    // A present value that is not a number and cannot be parsed as one gives 0 from optInt rather
    // than null.
    private fun JSONObject.intOrNull(key: String): Int? = if (isNull(key)) null else optInt(key)

    // optBoolean also accepts the strings "true" and "false"; any other non-boolean value gives
    // false.
    private fun JSONObject.booleanOrNull(key: String): Boolean? = if (isNull(key)) null else optBoolean(key)
    // endregion

    // region profile
    /** `{ok, infoRevision, uncertain{field: bool}, supplements{field: {displayText}}, state}`. */
    fun profileUncertainty(token: String): JSONObject = get("/api/three/profile/uncertainty", token)

    /**
     * Sends all six flags; a server that knows only the two legacy fields answers 400
     * profile_uncertainty_request_invalid, and the legacy body is sent instead.
     */
    fun reportProfileUncertainty(token: String, infoRevision: Int, flags: Map<String, Boolean>): JSONObject = try {
        post("/api/three/profile/uncertainty", token, ThreeEndProfileUncertainty.reportBody(infoRevision, flags, extended = true))
    } catch (error: ThreeEndApiException) {
        // Other API errors, and any failure that is not a ThreeEndApiException, propagate
        // unchanged. Only the case needsLegacyRetry accepts leads to the second post, and that
        // post's failure is not caught.
        if (!ThreeEndProfileUncertainty.needsLegacyRetry(error)) throw error
        post("/api/three/profile/uncertainty", token, ThreeEndProfileUncertainty.reportBody(infoRevision, flags, extended = false))
    }

    fun myInfoSchema(token: String): JSONObject = get("/api/three/profile/schema", token)

    /** One directory page; without a limit the server's default page size applies. */
    fun profileDirectory(token: String, limit: Int? = null, cursor: String? = null): JSONObject =
        get("/api/three/profile/directory" + query("limit" to limit, "cursor" to cursor), token)

    // A null jointSlot is sent as JSON null, because put with a null value would drop the key;
    // this way the key is always present.
    fun assignProfileRole(
        token: String,
        rowKey: String,
        profileRole: String,
        jointSlot: Int?,
        requestId: String,
        expectedRoleVersion: String,
    ): JSONObject = post(
        "/api/three/profile/directory/role",
        token,
        JSONObject()
            .put("rowKey", rowKey)
            .put("profileRole", profileRole)
            .put("jointSlot", jointSlot ?: JSONObject.NULL)
            .put("requestId", requestId)
            .put("expectedRoleVersion", expectedRoleVersion),
    )

    // rowKeys are sent in the given order as one JSON array.
    fun archiveProfilesBatch(token: String, rowKeys: List<String>, requestId: String, expectedRoleVersion: String): JSONObject = post(
        "/api/three/profile/directory/archive",
        token,
        JSONObject()
            .put("rowKeys", org.json.JSONArray(rowKeys))
            .put("requestId", requestId)
            .put("expectedRoleVersion", expectedRoleVersion),
    )

    /** `{rowKey, saveRevision, contentHash, content, schemaVersion, schemaHash}`. */
    fun savedProfileItem(token: String, saveRevision: Int): JSONObject =
        get("/api/three/profile/saved" + query("saveRevision" to saveRevision), token)

    // query URL-encodes rowKey, so keys with reserved characters travel intact.
    fun profileItem(token: String, rowKey: String): JSONObject =
        get("/api/three/profile/item" + query("rowKey" to rowKey), token)

    /**
     * The server's joint analysis of two saved profile versions. The answer must name this user
     * and exactly the two versions asked for, and carry the SHA-256 of its own canonical form.
     */
    fun jointAnalysis(
        token: String,
        userId: String,
        left: ThreeEndJointProfileReference,
        right: ThreeEndJointProfileReference,
    ): ThreeEndJointAnalysisProjection {
        // The reference sent for each side; the answer must echo these same three values.
        fun reference(value: ThreeEndJointProfileReference) = JSONObject()
            .put("rowKey", value.rowKey)
            .put("saveRevision", value.saveRevision)
            .put("contentHash", value.contentHash)
        val json = post(
            "/api/three/profile/joint-analysis",
            token,
            JSONObject().put("userId", userId).put("left", reference(left)).put("right", reference(right)),
        )
        // Any parse failure, such as a missing key, is reported as joint_analysis_invalid and the
        // cause is dropped.
        val projection = runCatching { jointProjection(json) }.getOrElse { throw IllegalArgumentException("joint_analysis_invalid") }
        if (projection.userId != userId) throw IllegalArgumentException("joint_analysis_user_mismatch")
        // Row key and revision must match exactly, while the content hash is compared
        // case-insensitively, so ABC and abc count as the same.
        if (!projection.left.references(left) || !projection.right.references(right)) {
            throw IllegalArgumentException("joint_analysis_binding_mismatch")
        }
        // Recomputes SHA-256 over ThreeEndCanonicalJson's canonical text of the answer, called
        // with contentHash and joint_analysis_invalid. It then compares the result exactly with
        // the lowercase hex from profileSha256Hex.
        if (projection.contentHash != profileSha256Hex(ThreeEndCanonicalJson.canonicalObject(json, "contentHash", "joint_analysis_invalid"))) {
            throw IllegalArgumentException("joint_analysis_hash_mismatch")
        }
        return projection
    }

    /** `{revision, contentHash, content, schemaVersion}`; revision 0 and empty content before any submission. */
    fun latestMyInfo(token: String): JSONObject = get("/api/three/profile/info/latest", token)

    /** `{saveRevision, contentHash, content}` of the latest saved profile; revision 0 before any save. */
    fun latestSavedProfile(token: String): JSONObject = get("/api/three/profile/saved/latest", token)

    fun profileHistory(token: String): JSONObject = get("/api/three/profile/history", token)

    /** `{resolved{candidateStandardTime, trueSolarTime, yearAxis, ...}, displays, anchorContext}`. */
    fun resolveProfile(token: String, content: JSONObject): JSONObject =
        post("/api/three/profile/resolve", token, JSONObject().put("content", content))

    /** `{options[{year, ganzhi, yearLabel}]}`, newest year first. */
    fun ganzhiYearOptions(token: String, ganzhiTime: String): JSONObject =
        post("/api/three/profile/ganzhi/year-options", token, JSONObject().put("ganzhiTime", ganzhiTime))

    /** `{match, resolved, displays, ganzhiConfirmationId, anchorContext}`. */
    fun confirmGanzhiTime(token: String, selectedYear: Int, ganzhiTime: String, birthPlace: String): JSONObject = post(
        "/api/three/profile/ganzhi/confirm",
        token,
        JSONObject().put("selectedYear", selectedYear).put("ganzhiTime", ganzhiTime).put("birthPlace", birthPlace),
    )

    // baseSaveRevision and baseContentHash name the saved version this content is based on;
    // ganzhiConfirmationId is the id confirmGanzhiTime answers.
    fun saveProfile(
        token: String,
        content: JSONObject,
        requestId: String,
        baseSaveRevision: Int,
        baseContentHash: String,
        ganzhiConfirmationId: String,
    ): JSONObject = post(
        "/api/three/profile/save",
        token,
        JSONObject()
            .put("content", content)
            .put("requestId", requestId)
            .put("baseSaveRevision", baseSaveRevision)
            .put("baseContentHash", baseContentHash)
            .put("ganzhiConfirmationId", ganzhiConfirmationId),
    )

    /** Saves [content] into the row (a new row when [rowKey] is blank) and submits it; `{rowKey, saveRevision, contentHash, profileRole, application?}`. */
    fun saveAndSubmitMyInfo(
        token: String,
        rowKey: String,
        content: JSONObject,
        requestId: String,
        baseSaveRevision: Int,
        baseSaveContentHash: String,
        baseInfoRevision: Int,
        baseInfoContentHash: String,
        ganzhiConfirmationId: String,
        requestedProfileRole: String?,
        requestedJointSlot: Int?,
    ): JSONObject = post(
        "/api/three/profile/save-and-submit",
        token,
        JSONObject()
            .put("rowKey", rowKey)
            .put("content", content)
            .put("requestId", requestId)
            .put("baseSaveRevision", baseSaveRevision)
            .put("baseSaveContentHash", baseSaveContentHash)
            .put("baseInfoRevision", baseInfoRevision)
            .put("baseInfoContentHash", baseInfoContentHash)
            .put("ganzhiConfirmationId", ganzhiConfirmationId)
            .put("requestedProfileRole", requestedProfileRole ?: JSONObject.NULL)
            .put("requestedJointSlot", requestedJointSlot ?: JSONObject.NULL),
    )

    // Submits a version already saved, named by row, revision and hash, on top of the given info
    // revision and hash.
    fun submitSavedMyInfo(
        token: String,
        rowKey: String,
        saveRevision: Int,
        contentHash: String,
        requestId: String,
        baseInfoRevision: Int,
        baseInfoContentHash: String,
    ): JSONObject = post(
        "/api/three/profile/submit-saved",
        token,
        JSONObject()
            .put("rowKey", rowKey)
            .put("saveRevision", saveRevision)
            .put("contentHash", contentHash)
            .put("requestId", requestId)
            .put("baseInfoRevision", baseInfoRevision)
            .put("baseInfoContentHash", baseInfoContentHash),
    )

    // Submits content directly with one base revision and hash, without a row key or ganzhi
    // confirmation.
    fun submitMyInfo(token: String, content: JSONObject, requestId: String, baseRevision: Int, baseContentHash: String): JSONObject = post(
        "/api/three/profile/submit",
        token,
        JSONObject()
            .put("content", content)
            .put("requestId", requestId)
            .put("baseRevision", baseRevision)
            .put("baseContentHash", baseContentHash),
    )

    // Every key read here is required, and a missing one throws, which jointAnalysis turns into
    // joint_analysis_invalid.
    private fun jointProjection(json: JSONObject): ThreeEndJointAnalysisProjection {
        fun items(array: org.json.JSONArray) = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            ThreeEndJointAnalysisItem(item.getString("title"), item.getString("body"))
        }
        // Both sides of a section share this shape: a summary plus an ordered list of title and
        // body items.
        fun column(value: JSONObject) = ThreeEndJointAnalysisColumn(value.getString("summary"), items(value.getJSONArray("items")))
        fun binding(value: JSONObject) = ThreeEndJointProfileBinding(
            rowKey = value.getString("rowKey"),
            saveRevision = value.getInt("saveRevision"),
            contentHash = value.getString("contentHash"),
            displayName = value.getString("displayName"),
            gender = value.getString("gender"),
            birthPlace = value.getString("birthPlace"),
        )
        val sections = json.getJSONArray("sections")
        val pair = json.getJSONObject("pairSection")
        return ThreeEndJointAnalysisProjection(
            standardId = json.getString("standardId"),
            contractVersion = json.getString("contractVersion"),
            analysisId = json.getString("analysisId"),
            requestId = json.getString("requestId"),
            userId = json.getString("userId"),
            generatedAt = json.getString("generatedAt"),
            left = binding(json.getJSONObject("left")),
            right = binding(json.getJSONObject("right")),
            sections = (0 until sections.length()).map { index ->
                val section = sections.getJSONObject(index)
                ThreeEndJointAnalysisSection(
                    code = section.getString("code"),
                    title = section.getString("title"),
                    left = column(section.getJSONObject("left")),
                    right = column(section.getJSONObject("right")),
                )
            },
            pairSection = ThreeEndJointPairSection(pair.getString("title"), items(pair.getJSONArray("items"))),
            contentHash = json.getString("contentHash"),
        )
    }

    // Used only for the echo check in jointAnalysis; see the hash rule there.
    private fun ThreeEndJointProfileBinding.references(reference: ThreeEndJointProfileReference): Boolean =
        rowKey == reference.rowKey && saveRevision == reference.saveRevision && contentHash.equals(reference.contentHash, ignoreCase = true)

    // Lowercase hex with two digits per byte, so a negative byte such as -1 becomes ff and a
    // digest is always 64 characters.
    private fun profileSha256Hex(text: String): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    // endregion

    // region energy, flame2, ganzhi frames, location true-solar, k-line
    /** A signed location true-solar package: its exact canonical bytes (null when none) and the server time. */
    class LocationTrueSolarDownload(val bytes: ByteArray?, val serverTime: String)

    /** One flame2 series block, checked against the manifest; [fromCache] when it was not fetched anew. */
    internal class Flame2SeriesBlockFetch(val block: ThreeEndFlame2SeriesBlock, val fromCache: Boolean)

    /** The runtime location the server holds, or an empty object when it holds none. */
    fun runtimeLocation(token: String): JSONObject =
        get("/api/three/runtime-location", token).optJSONObject("location") ?: JSONObject()

    /** `{location, locationTrueSolarCandidate{state, generation}}` for a runtime-location-v2 request. */
    fun updateRuntimeLocationResponse(
        token: String,
        location: JSONObject,
        expectedLocationHash: String,
        replaceManual: Boolean,
    ): JSONObject = post(
        "/api/three/runtime-location",
        token,
        JSONObject().put("location", location).put("expectedLocationHash", expectedLocationHash).put("replaceManual", replaceManual),
    )

    /** `{contractVersion "c483-long-residence-v1", state, accountStatus, longResidence}`. */
    fun longResidence(token: String): JSONObject = get("/api/three/long-residence", token)

    // Same body shape as updateRuntimeLocationResponse, posted to the long-residence path.
    fun saveLongResidence(token: String, location: JSONObject, expectedLocationHash: String, replaceManual: Boolean): JSONObject =
        post(
            "/api/three/long-residence",
            token,
            JSONObject().put("location", location).put("expectedLocationHash", expectedLocationHash).put("replaceManual", replaceManual),
        )

    /** `{package: base64 of the canonical package bytes | null, serverTime}`; [generation] asks for that one. */
    fun locationTrueSolarPackage(token: String, generation: Long? = null): LocationTrueSolarDownload {
        /**
         * A null generation leaves that parameter out of the query.
         */
        val json = get("/api/three/location-true-solar/package" + query("generation" to generation), token)
        /**
         * A missing or JSON null package gives null bytes. Otherwise standard Base64 is decoded,
         * and malformed text throws IllegalArgumentException.
         */
        return LocationTrueSolarDownload(
            bytes = if (json.isNull("package")) null else java.util.Base64.getDecoder().decode(json.getString("package")),
            serverTime = json.getString("serverTime"),
        )
    }

    // Checks run in order: owner, then engine version, then the flame2 payload. The first failure
    // throws, and the require checks throw IllegalArgumentException with the codes shown.
    fun currentEnergy(token: String, userId: String): ThreeEndCurrentEnergy {
        val json = get("/api/three/energy/current", token)
        require(json.getString("userId") == userId) { "current_energy_owner_mismatch" }
        val engineVersion = json.getString("engineVersion")
        require(ThreeEndEnergyEngineVersionPolicy.isSupported(engineVersion)) { "current_energy_engine_unsupported" }
        val flame2 = json.getJSONObject("flame2")
        ThreeEndFlame2PayloadValidator.validateFlame2(flame2)
        // userId comes from the argument, which the owner check has made equal to the server's
        // value.
        return ThreeEndCurrentEnergy(
            userId = userId,
            applicationId = json.getString("applicationId"),
            informationNumber = json.getString("informationNumber"),
            infoRevision = json.getInt("infoRevision"),
            infoHash = json.getString("infoHash"),
            infoSchemaVersion = json.getString("infoSchemaVersion"),
            infoSchemaHash = json.getString("infoSchemaHash"),
            locationHash = json.getString("locationHash"),
            evaluatedAt = json.getString("evaluatedAt"),
            serverTime = json.getString("serverTime"),
            engineId = json.getString("engineId"),
            ruleVersion = json.getString("ruleVersion"),
            engineVersion = engineVersion,
            dataVersion = json.getString("dataVersion"),
            flame2 = flame2,
        )
    }

    // Both the request path and the parsing come from ThreeEndAwakeKlineSeriesParser, so level and
    // the millisecond window shape the URL.
    fun downloadAwakeKlineSeries(
        token: String,
        account: String,
        level: AwakeKlineLevel,
        fromMillis: Long,
        untilMillis: Long,
    ): ThreeEndAwakeKlineSeries = ThreeEndAwakeKlineSeriesParser.parse(
        get(ThreeEndAwakeKlineSeriesParser.requestPath(level, fromMillis, untilMillis), token),
        level,
        account,
    )

    /** The FLAME2 package `{package, binding}`, checked as an A-package of [userId]. */
    fun downloadFlame2Package(token: String, userId: String): ThreeEndDataPackage {
        // The package is validated against its binding and the user before it is parsed, so an
        // unchecked package is never returned.
        val json = get("/api/three/flame2-package", token)
        val raw = json.getJSONObject("package")
        val binding = json.getJSONObject("binding")
        ThreeEndAPackageAuthorityValidator.validate(raw, binding, userId)
        return ThreeEndDataPackageStore.parse(raw, binding)
    }

    /** `{ok, manifest|null, linkedLane?}`; null when the server has no series. */
    internal fun downloadFlame2SeriesManifest(token: String, userId: String): ThreeEndFlame2SeriesManifest? {
        // The whole response is kept, because after the manifest is validated its linked lane is
        // checked against the same response under the flame2 name.
        val response = get("/api/three/flame2-series/manifest", token)
        // A null here means the server has no series, and the call returns null before any
        // validation.
        val raw = readLinkedSeriesManifestResponse(response, "flame2_series_manifest_response_invalid") ?: return null
        val manifest = ThreeEndFlame2TimelineSeriesValidator.validateManifest(raw, userId)
        requireSeriesLinkedLane(response, raw, "flame2", "flame2_series_linked_lane_invalid")
        return manifest
    }

    // Fetches block blockIndex of the manifest's series, with background passed as a query flag;
    // this method always fetches, so fromCache is false.
    internal fun downloadFlame2SeriesBlock(
        token: String,
        userId: String,
        manifest: ThreeEndFlame2SeriesManifest,
        blockIndex: Int,
        background: Boolean,
    ): Flame2SeriesBlockFetch {
        val json = get(
            "/api/three/flame2-series/blocks" +
                query("seriesId" to manifest.seriesId, "index" to blockIndex, "background" to background),
            token,
        )
        return Flame2SeriesBlockFetch(ThreeEndFlame2TimelineSeriesValidator.validateBlock(manifest, json), fromCache = false)
    }

    // Reports the received version; the answer is only checked for success.
    fun submitFlame2SeriesReceipt(token: String, version: Int) {
        post("/api/three/flame2-series/receipt", token, JSONObject().put("version", version))
    }

    /**
     * The ganzhi frame manifest with the pins of its packed fragments (`{series, pins}`), or with
     * null pins from the plain manifest once the server is known not to offer the packed one.
     */
    internal fun downloadGanzhiFrameSeriesManifestPacked(
        token: String,
        userId: String,
    ): Pair<ThreeEndGanzhiFrameSeriesManifest, ThreeEndGanzhiFramePackedPins?>? {
        // The packed manifest is tried first for as long as no 404 has been seen.
        if (!GANZHI_FRAME_PACKED_UNSUPPORTED.get()) {
            val response = try {
                get("/api/three/ganzhi-frame-series/manifest-packed", token)
            } catch (error: ThreeEndApiException) {
                // Only a 404 marks the packed manifest as unsupported; any other error propagates
                // and leaves the flag unset.
                if (error.statusCode != 404) throw error
                GANZHI_FRAME_PACKED_UNSUPPORTED.set(true)
                null
            }
            if (response != null) {
                // When the packed answer carries no manifest, the call returns null and does not
                // fall back to the plain manifest.
                val manifest = ganzhiFrameManifest(response.getJSONObject("series"), userId) ?: return null
                // When pins are missing, the manifest is still returned but without pins. When
                // pins are present, every fragment pin needs index, packedSha256 and packedLength.
                val pins = response.optJSONObject("pins")?.let { pins ->
                    val fragments = pins.getJSONArray("fragments")
                    ThreeEndGanzhiFramePackedPins(
                        seriesId = pins.getString("seriesId"),
                        manifestContentHash = pins.getString("manifestContentHash"),
                        fragments = List(fragments.length()) { index ->
                            val pin = fragments.getJSONObject(index)
                            ThreeEndGanzhiFramePackedPin(pin.getInt("index"), pin.getString("packedSha256"), pin.getInt("packedLength"))
                        },
                    )
                }
                return manifest to pins
            }
        }
        // Reached after a 404 or when the flag was already set; the plain manifest never comes
        // with pins.
        return ganzhiFrameManifest(get("/api/three/ganzhi-frame-series/manifest", token), userId)?.let { it to null }
    }

    // The fragment JSON is validated against manifest before it is returned.
    internal fun downloadGanzhiFrameSeriesFragment(
        token: String,
        userId: String,
        manifest: ThreeEndGanzhiFrameSeriesManifest,
        fragmentIndex: Int,
    ): ThreeEndGanzhiFrameSeriesFragment = ThreeEndGanzhiFrameSeriesValidator.validateFragment(
        manifest,
        get("/api/three/ganzhi-frame-series/fragments" + query("seriesId" to manifest.seriesId, "index" to fragmentIndex), token),
    )

    /** The gzip bytes of one fragment as pinned; a [payload] fragment is inflated and checked at once. */
    internal fun downloadGanzhiFrameSeriesFragmentPacked(
        token: String,
        manifest: ThreeEndGanzhiFrameSeriesManifest,
        pins: ThreeEndGanzhiFramePackedPins,
        index: Int,
        payload: Boolean,
    ): ThreeEndGanzhiFramePackedFragment {
        // exchange is called directly so the body is kept as bytes instead of being parsed as
        // JSON.
        val response = exchange(
            "GET",
            "/api/three/ganzhi-frame-series/fragments-packed" + query("seriesId" to manifest.seriesId, "index" to index),
            token,
        )
        // exchange does not throw on a non-2xx status, so success is checked here by hand.
        requireSuccess(response)
        val packed = ThreeEndGanzhiFramePackedFragment(index, response.body)
        // A payload fragment gets validatePacked; any other fragment gets only requirePinned.
        if (payload) ThreeEndGanzhiFrameSeriesValidator.validatePacked(manifest, pins, packed)
        else ThreeEndGanzhiFrameSeriesValidator.requirePinned(manifest, pins, packed)
        return packed
    }

    // The receipt supplies its own network body, and the answer is only checked for success.
    fun uploadReminderExecutionReceipt(token: String, receipt: ThreeEndReminderExecutionReceipt) {
        post("/api/three/reminder-execution-receipts", token, receipt.networkBody())
    }

    // Shared by both manifest paths. It returns null when there is no series; otherwise it
    // validates the manifest for userId and then checks the linked lane under the ganzhi_frame
    // name.
    private fun ganzhiFrameManifest(response: JSONObject, userId: String): ThreeEndGanzhiFrameSeriesManifest? {
        val raw = readLinkedSeriesManifestResponse(response, "ganzhi_frame_series_manifest_response_invalid") ?: return null
        val manifest = ThreeEndGanzhiFrameSeriesValidator.validateManifest(raw, userId)
        requireSeriesLinkedLane(response, raw, "ganzhi_frame", "ganzhi_frame_series_linked_lane_invalid")
        return manifest
    }
    // endregion

    // region reminders
    /** The single reminder package `{package, binding}`, checked against the package authority. */
    fun downloadReminderPackage(token: String, userId: String): ThreeEndDataPackage {
        // Same check-then-parse order as downloadFlame2Package, on the reminder path.
        val json = get("/api/three/reminder-package", token)
        val raw = json.getJSONObject("package")
        val binding = json.getJSONObject("binding")
        ThreeEndAPackageAuthorityValidator.validate(raw, binding, userId)
        return ThreeEndDataPackageStore.parse(raw, binding)
    }

    /** `{manifest|null}`; null when the server has no reminder series for the user. */
    internal fun downloadReminderSeriesManifest(token: String, userId: String): ThreeEndReminderSeriesManifest? {
        // A missing manifest key, or one that is not an object, means there is no series.
        val raw = get("/api/three/reminder-series/manifest", token).optJSONObject("manifest") ?: return null
        return ThreeEndReminderSeriesValidator.validateManifest(raw, userId)
    }

    /** One fragment `{index, package, binding}` of [manifest]; the whole series is validated once assembled. */
    internal fun downloadReminderSeriesFragment(
        token: String,
        userId: String,
        manifest: ThreeEndReminderSeriesManifest,
        index: Int,
    ): ThreeEndReminderSeriesFragment {
        // The fragment is parsed without the manifest, and only its user is checked here; a
        // fragment for another user fails with reminder_package_series_user_mismatch.
        val fragment = ThreeEndReminderSeriesValidator.fragment(
            get("/api/three/reminder-series/fragments" + query("seriesId" to manifest.seriesId, "index" to index), token),
        )
        require(fragment.dataPackage.userId == userId) { "reminder_package_series_user_mismatch" }
        return fragment
    }
    // endregion

    // region su3, simulation, directory, glyphs
    /**
     * Fetches the user's pending su3 commands and hands each valid, unexpired one to [port];
     * a malformed or failing command does not stop the others. Returns how many were taken.
     */
    fun chonghe3ExecutionInstructions(token: String, expectedUserId: String, port: ThreeEndSu3ExecutionPort): Int {
        // A missing or non-array commands key counts as no commands and returns 0.
        val commands = get("/api/three/chonghe3/execution/instructions", token).optJSONArray("commands") ?: return 0
        // count tallies only commands that parse for expectedUserId, are unexpired and that
        // port.execute accepts with true. A parse error or an exception from execute counts as
        // false and does not stop the loop.
        return (0 until commands.length()).count { index ->
            val command = runCatching {
                ThreeEndSu3CommandAdapter.command(commands.getJSONObject(index), expectedUserId)
            }.getOrNull()
            // isExpired gets null and the command's expiry, and && skips execute for expired
            // commands.
            command != null && !ThreeEndSu3ExpiryClock.isExpired(null, command.expiresAt) &&
                runCatching { port.execute(command) }.getOrDefault(false)
        }
    }

    fun uploadChonghe3ExecutionReceipt(
        token: String,
        receipt: ThreeEndSu3CommandAdapter.Receipt,
    ): ThreeEndSu3CommandAdapter.ReceiptAck =
        ThreeEndSu3CommandAdapter.receiptAck(post("/api/three/chonghe3/execution/receipts", token, receipt.networkBody()))

    // One server-clock reading is shared by the whole batch. A parse failure here is not caught,
    // so one bad command throws for the whole list.
    fun chonghe3SimulationInstructions(token: String, expectedUserId: String): List<ThreeEndSimulationCommandAdapter.Result> {
        val commands = get("/api/three/chonghe3/simulation/instructions", token).optJSONArray("commands")
            ?: return emptyList()
        val serverNow = ThreeEndServerClock.now()
        return (0 until commands.length()).map { index ->
            ThreeEndSimulationCommandAdapter.parse(commands.getJSONObject(index), expectedUserId, serverNow)
        }
    }

    fun uploadChonghe3SimulationReceipt(token: String, receipt: ThreeEndSimulationCommandAdapter.Receipt): JSONObject =
        post("/api/three/chonghe3/simulation/receipts", token, receipt.networkBody())

    fun chonghe3DirectoryCatalog(token: String): JSONObject = get("/api/three/chonghe3/directory", token)

    // The activation body is sent exactly as the caller built it.
    fun submitChonghe3DirectoryActivation(token: String, body: JSONObject): JSONObject =
        post("/api/three/chonghe3/directory/activation", token, body)

    // The receipt body is sent exactly as the caller built it.
    fun submitChonghe3DirectoryReceipt(token: String, body: JSONObject): JSONObject =
        post("/api/three/chonghe3/directory/receipt", token, body)

    /** The chong glyph list; null while the server has none for this user (404). */
    fun downloadChongGlyphs(token: String): JSONObject? = optionalJson(ThreeEndChongGlyphContract.PATH, token)

    // Same 404-as-null rule as downloadChongGlyphs, on the chong-he path.
    fun downloadChongHeGlyphs(token: String): JSONObject? = optionalJson(ThreeEndChongHeGlyphContract.PATH, token)

    // A null revision is sent as JSON null so the key stays present.
    fun submitChongGlyphReceipt(token: String, revision: String?, settingVersion: Int): JSONObject =
        post(
            ThreeEndChongGlyphContract.RECEIPT_PATH,
            token,
            JSONObject().put("revision", revision ?: JSONObject.NULL).put("settingVersion", settingVersion),
        )

    // Only a 404 becomes null; any other status still goes through json, which throws for non-2xx.
    private fun optionalJson(path: String, token: String): JSONObject? =
        exchange("GET", path, token).takeUnless { it.status == 404 }?.let { json(it) }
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

    // ids are sorted before sending, so the same set always gives the same body, e.g. {3, 1} sends
    // [1,3].
    fun markFeedbackRead(token: String, ids: Set<Long>): JSONObject =
        post("/api/three/feedback/read", token, JSONObject().put("ids", org.json.JSONArray(ids.sorted())))
    // endregion

    private companion object {
        // 8 MiB, the default cap used both when reading the body and when parsing it.
        const val DEFAULT_LIMIT_BYTES = 8 * 1024 * 1024
        // Ten seconds to open the connection.
        const val CONNECT_TIMEOUT_MS = 10_000
        // Thirty seconds for each read to return data; this is not a limit on the whole exchange.
        const val READ_TIMEOUT_MS = 30_000
    }
}
