/*
 * Part of the three-end API stand-in (see ThreeEndStandInServer): accounts with salted password
 * hashes, bearer tokens that expire, the access application (approved at once, as an operator
 * would) and the account status computed from what is stored. Membership stays unpaid: the
 * lowest permission level ("ordinary"), not active.
 */
package com.zalvato.threeendapp.standin

import com.zalvato.threeendapp.core.ThreeEndProfileV3Schema
import com.zalvato.threeendapp.standin.ThreeEndStandInServer.ApiError
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class StandInAccount(val userId: String, val loginId: String, private val salt: ByteArray, private val passwordHash: String) {
    @Volatile var disabled = false
    @Volatile var accessApplication: JSONObject? = null

    /** The latest submitted profile application; the profile routes set it on submission. */
    @Volatile var infoApplication: InfoApplication? = null

    /** The latest saved profile revision; the profile routes raise it on every save. */
    @Volatile var latestSaveRevision = 0

    /** Version fields of the status (flame2SeriesVersion, chongGlyphRevision, ...), set by their areas. */
    val statusFields = ConcurrentHashMap<String, Any>()

    /** Each area's stored state for this user, under its own keys. */
    val data = ConcurrentHashMap<String, Any>()

    fun passwordMatches(password: String): Boolean = hash(salt, password) == passwordHash

    data class InfoApplication(
        val applicationId: String,
        val infoRevision: Int,
        val infoHash: String,
        val submittedAt: Instant,
        val state: String = "approved",
    )

    companion object {
        fun create(loginId: String, password: String): StandInAccount {
            val salt = ByteArray(16).also(SecureRandom()::nextBytes)
            return StandInAccount("u_" + UUID.randomUUID().toString().replace("-", "").take(20), loginId, salt, hash(salt, password))
        }

        private fun hash(salt: ByteArray, password: String): String {
            var digest = salt + password.toByteArray(Charsets.UTF_8)
            repeat(10_000) { digest = MessageDigest.getInstance("SHA-256").digest(salt + digest) }
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}

class StandInToken(val token: String, val userId: String, val expiresAt: Instant)

/** The account behind the request's bearer token; 401 `authentication_required` otherwise. */
fun ThreeEndStandInServer.authenticate(
    request: ThreeEndStandInServer.Request,
    allowDisabled: Boolean = false,
): StandInAccount {
    val token = request.bearer?.let { tokens[it] } ?: throw ApiError(401, "authentication_required")
    if (!token.expiresAt.isAfter(Instant.now())) {
        tokens.remove(token.token)
        throw ApiError(401, "authentication_required")
    }
    val account = accounts[token.userId] ?: throw ApiError(401, "authentication_required")
    if (account.disabled && !allowDisabled) throw ApiError(403, "account_disabled")
    return account
}

/** The account with [loginId], for the stand-in calls; 404 `not_found` otherwise. */
internal fun ThreeEndStandInServer.account(loginId: String?): StandInAccount =
    accounts.values.firstOrNull { it.loginId == loginId } ?: throw ApiError(404, "not_found")

internal fun serverTime(): String = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString()

internal fun ThreeEndStandInServer.installAccount() {
    fun credentials(request: ThreeEndStandInServer.Request): Pair<String, String> {
        val loginId = request.body.optString("loginId").trim()
        val password = request.body.optString("password")
        if (loginId.isEmpty() || loginId.length > 80 || password.length < 6) throw ApiError(400, "invalid_credentials_format")
        return loginId to password
    }

    fun session(account: StandInAccount): JSONObject {
        val token = StandInToken(UUID.randomUUID().toString() + UUID.randomUUID(), account.userId, Instant.now().plus(TOKEN_LIFETIME))
        tokens[token.token] = token
        return JSONObject()
            .put("token", token.token)
            .put("userId", account.userId)
            .put("role", "user")
            .put("loginId", account.loginId)
            .put("expiresAt", OffsetDateTime.ofInstant(token.expiresAt, ZoneOffset.UTC).withNano(0).toString())
            .put("untilStopped", false)
    }

    routeJson("POST", "/api/three/auth/register") { request ->
        val (loginId, password) = credentials(request)
        synchronized(accounts) {
            if (accounts.values.any { it.loginId == loginId }) throw ApiError(409, "login_id_taken")
            val account = StandInAccount.create(loginId, password)
            accounts[account.userId] = account
            session(account)
        }
    }
    routeJson("POST", "/api/three/auth/login") { request ->
        val (loginId, password) = credentials(request)
        val account = accounts.values.firstOrNull { it.loginId == loginId }
        if (account == null || !account.passwordMatches(password)) throw ApiError(401, "invalid_credentials")
        if (account.disabled) throw ApiError(403, "account_disabled")
        session(account)
    }
    routeJson("POST", "/api/three/auth/logout") { request ->
        authenticate(request, allowDisabled = true)
        tokens.remove(request.bearer)
        JSONObject().put("ok", true)
    }
    routeJson("GET", "/api/three/account/status") { request ->
        val account = authenticate(request, allowDisabled = true)
        account.ensureSeries()
        val info = account.infoApplication
        val membership = info?.takeIf { it.state == "approved" }
        JSONObject()
            .put("serverTime", serverTime())
            .put("userStatus", if (account.disabled) "disabled" else "active")
            .put("applicationId", info?.applicationId ?: JSONObject.NULL)
            .put("applicationState", info?.state ?: JSONObject.NULL)
            .put("applicationSubmittedAt", info?.submittedAt?.toString() ?: JSONObject.NULL)
            .put("applicationReviewedAt", info?.submittedAt?.toString() ?: JSONObject.NULL)
            .put("applicationNote", JSONObject.NULL)
            .put("membershipLevel", if (membership != null) "ordinary" else JSONObject.NULL)
            .put("membershipStartsAt", membership?.submittedAt?.toString() ?: JSONObject.NULL)
            .put("membershipExpiresAt", JSONObject.NULL)
            .put("membershipActive", false)
            .put("membershipDataProvision", JSONObject.NULL)
            .put("membershipApplicationId", membership?.applicationId ?: JSONObject.NULL)
            .put("membershipInfoRevision", membership?.infoRevision ?: JSONObject.NULL)
            .put("membershipInfoHash", membership?.infoHash ?: JSONObject.NULL)
            .put("accessApplication", account.accessApplication ?: JSONObject.NULL)
            .put(
                "profileSetup",
                JSONObject()
                    .put("currentSchemaSaved", account.latestSaveRevision > 0)
                    .put("latestSaveRevision", account.latestSaveRevision)
                    .put("schemaVersion", ThreeEndProfileV3Schema.VERSION)
                    .put("schemaHash", ThreeEndProfileV3Schema.HASH),
            )
            .also { status -> account.statusFields.forEach { (key, value) -> status.put(key, value) } }
    }
    routeJson("POST", "/api/three/account/access-application") { request ->
        val account = authenticate(request)
        synchronized(account) {
            val now = serverTime()
            val application = account.accessApplication ?: JSONObject()
                .put("applicationId", "aa_" + UUID.randomUUID().toString().replace("-", "").take(16))
                .put("userId", account.userId)
                .put("submittedAt", now)
                .put("legacyCompatibility", false)
            // The stand-in reviews as an operator would: an application is approved at once.
            application.put("state", "approved").put("reviewedAt", now).put("reviewerId", "stand-in-operator").put("note", JSONObject.NULL)
            account.accessApplication = application
            application
        }
    }
    // Stand-in calls for tests and tries: disable an account, or let its tokens expire.
    routeJson("POST", "/standin/accounts/{loginId}/disable") { request ->
        val account = account(request.params["loginId"])
        account.disabled = true
        JSONObject().put("ok", true)
    }
    routeJson("POST", "/standin/accounts/{loginId}/expire-tokens") { request ->
        val account = account(request.params["loginId"])
        tokens.values.filter { it.userId == account.userId }.forEach {
            tokens[it.token] = StandInToken(it.token, it.userId, Instant.now().minusSeconds(1))
        }
        JSONObject().put("ok", true)
    }
}

private val TOKEN_LIFETIME: Duration = Duration.ofDays(30)
