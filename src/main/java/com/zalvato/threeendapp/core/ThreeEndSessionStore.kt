/*
 * Keeps one client session and a separate authority binding (user id plus origin) in private
 * SharedPreferences, each sealed as an AES-GCM envelope under its own Android Keystore key, with
 * associated data taken from the package name. save checks the session and wipes account-scoped
 * stores when no binding exists or when the user or origin changes. It then writes both envelopes
 * and drops legacy fields in one commit. Reads decrypt the envelopes, demand exact JSON keys and
 * envelope version 2, and turn any failure into null; a session is returned only when the binding
 * agrees with it. Methods that also touch other stores take
 * ThreeEndReminderStateCoordinator.locked first and STORE_LOCK second, and new methods should keep
 * that order.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import com.zalvato.threeendapp.BuildConfig
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Holds no state of its own beyond the preferences handle; because the lock is in the companion,
 * all instances share one lock.
 */
class ThreeEndSessionStore(context: Context) {
    /**
     * Uses the application context so the store can outlive the caller's component.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Rejects any role other than "user", a blank user id, token or expiry, and a trimmed login id
     * longer than 80 characters. All of these checks run before anything is wiped or written.
     */
    fun save(session: ThreeEndSession) = ThreeEndReminderStateCoordinator.locked { synchronized(STORE_LOCK) {
        if (session.role != CLIENT_ROLE) throw IllegalArgumentException("client_user_role_required")
        // Canonicalises the origin once, so the wipe comparison and both envelopes use the same
        // form.
        val baseUrl = ThreeEndAuthorityOrigin.canonical(session.baseUrl)
        require(session.userId.isNotBlank() && session.token.isNotBlank()) { "invalid_session" }
        require(session.expiresAt.isNotBlank()) { "invalid_session_expiry" }
        val loginId = session.loginId.trim()
        require(loginId.length <= MAX_LOGIN_ID_LENGTH) { "login_id_too_long" }
        // The currently stored binding decides how much account state the new session must erase.
        val currentAuthority = authorityBindingLocked()
        // No readable binding, as on first sign-in or after clear(). Pending submissions and the
        // new-primary profile draft are kept only if one loads for this exact origin and user.
        if (currentAuthority == null) {
            ThreeEndEstablishedReminderRuntime.cancelPendingAndRetainTerminal(appContext)
            ThreeEndDataPackageStore.clearAllLanes(appContext)
            val pendingStore = ThreeEndPendingSubmissionStore(appContext)
            // A load that throws counts as absent, so the store is then cleared.
            val pending = runCatching { pendingStore.load(baseUrl, session.userId) }.getOrNull()
            if (pending == null && !pendingStore.clear()) throw IllegalStateException("pending_submission_clear_failed")
            val profileDraftStore = ThreeEndProfileDraftStore(appContext)
            val profileDraft = runCatching {
                profileDraftStore.load(baseUrl, session.userId, PROFILE_DRAFT_NEW_PRIMARY_SLOT)
            }.getOrNull()
            if (profileDraft == null && !profileDraftStore.clear()) {
                throw IllegalStateException("profile_draft_clear_failed")
            }
        } else if (currentAuthority.userId != session.userId || currentAuthority.origin != baseUrl) {
            ThreeEndEstablishedReminderRuntime.cancelPendingAndRetainTerminal(appContext)
            ThreeEndDataPackageStore.clearAllLanes(appContext)
            val pendingStore = ThreeEndPendingSubmissionStore(appContext)
            if (!pendingStore.clear()) throw IllegalStateException("pending_submission_clear_failed")
            val profileDraftStore = ThreeEndProfileDraftStore(appContext)
            if (!profileDraftStore.clear()) throw IllegalStateException("profile_draft_clear_failed")
        }
        // These keys must match SESSION_PAYLOAD_KEYS exactly, or loadV2Locked rejects the payload.
        val plaintext = JSONObject().apply {
            put("cryptoEnvelopeVersion", 2)
            put("origin", baseUrl)
            put("userId", session.userId)
            put("role", session.role)
            put("expiresAt", session.expiresAt)
            put("untilStopped", session.untilStopped)
            put("loginId", loginId)
            put("token", session.token)
        }.toString()
        val encrypted = encrypt(
            plaintext,
            key(SESSION_KEY_ALIAS_V2),
            ThreeEndCryptoAadV2.session(appContext.packageName)
        )
        // The binding is sealed under a separate key and associated data, so it can outlive the
        // session envelope.
        val authorityPlaintext = JSONObject().apply {
            put("cryptoEnvelopeVersion", 2)
            put("origin", baseUrl)
            put("userId", session.userId)
            put("role", session.role)
        }.toString()
        val authorityEncrypted = encrypt(
            authorityPlaintext,
            key(AUTHORITY_KEY_ALIAS_V2),
            ThreeEndCryptoAadV2.authority(appContext.packageName)
        )
        // Both envelopes and the legacy removals go into one editor, so a single synchronous
        // commit applies them together.
        val committed = prefs.edit()
            .putString(KEY_SESSION_IV_V2, encrypted.iv)
            .putString(KEY_SESSION_CIPHER_V2, encrypted.cipherText)
            .putString(KEY_AUTHORITY_IV_V2, authorityEncrypted.iv)
            .putString(KEY_AUTHORITY_CIPHER_V2, authorityEncrypted.cipherText)
        // check turns a false commit into an IllegalStateException after any wipe above has
        // already run.
        check(removeLegacyFields(committed).commit()) { "session_store_failed" }
    } }

    fun load(): ThreeEndSession? = synchronized(STORE_LOCK) { loadV2Locked() }

    /**
     * Any exception from a missing half-envelope, a bad tag, the schema or the binding check
     * becomes null.
     */
    private fun loadV2Locked(): ThreeEndSession? = runCatching {
        // When neither session field exists, null is returned without an exception.
        val payload = encryptedValue(KEY_SESSION_IV_V2, KEY_SESSION_CIPHER_V2) ?: return@runCatching null
        val raw = decrypt(payload, key(SESSION_KEY_ALIAS_V2), ThreeEndCryptoAadV2.session(appContext.packageName))
        val json = JSONObject(raw)
        requireExactKeys(json, SESSION_PAYLOAD_KEYS)
        requireEnvelopeVersion(json)
        // The stored origin may be in an older form. canonical is used for the comparisons and
        // needsMigration triggers a rewrite.
        val originRead = ThreeEndStoredOriginCompatibility.read(json.strictString("origin"))
        val baseUrl = originRead.canonical
        val userId = json.strictString("userId")
        val role = json.strictString("role")
        val expiresAt = json.strictString("expiresAt")
        val untilStopped = json.strictBoolean("untilStopped")
        val loginId = json.strictString("loginId")
        val token = json.strictString("token")
        // loginId must already be trimmed: a stored " abc" is rejected rather than trimmed again.
        require(role == CLIENT_ROLE && userId.isNotBlank() && expiresAt.isNotBlank() &&
            token.isNotBlank() && loginId == loginId.trim() && loginId.length <= MAX_LOGIN_ID_LENGTH) {
            "session_payload_invalid"
        }
        // A session without a readable binding is treated as absent, not as corrupt.
        val authorityBinding = authorityBindingLocked() ?: return@runCatching null
        // A mismatch throws inside runCatching, so a session bound to another user or origin reads
        // as null.
        require(authorityBinding.origin == baseUrl && authorityBinding.userId == userId) {
            "session_authority_binding_mismatch"
        }
        ThreeEndSession(baseUrl, userId, role, token, expiresAt, untilStopped, loginId).also {
            // Migration runs only after the session has fully validated. A failed rewrite is only
            // logged, so the next read tries again.
            if (originRead.needsMigration) rewriteSessionOriginLocked(json, baseUrl)
        }
    }.getOrNull()

    /** A readable session that has not expired. */
    val isAuthenticatedAndDeviceTrusted: Boolean
        get() = load()?.isExpired() == false

    /**
     * True when session data exists in v2 or legacy form but cannot be read. For example, only
     * session_v2_iv present gives true, and an empty store gives false.
     */
    fun reauthRequired(): Boolean = synchronized(STORE_LOCK) {
        loadV2Locked() == null && (hasAnyV2SessionFieldLocked() || LEGACY_SESSION_KEYS.any(prefs::contains))
    }

    /**
     * Returns "" when there is no binding. The binding survives clearSession, so this still
     * reports the last user after sign-out.
     */
    fun lastUserId(): String = synchronized(STORE_LOCK) {
        authorityBindingLocked()?.userId.orEmpty()
    }

    fun lastBaseUrl(): String = synchronized(STORE_LOCK) {
        authorityBindingLocked()?.origin.orEmpty()
    }

    internal fun authorityBinding(): ThreeEndAuthorityBinding? = synchronized(STORE_LOCK) { authorityBindingLocked() }

    /**
     * Admits a lease only when the binding equals expected, the package authority names the same
     * user and its applicationId is not blank.
     */
    internal fun admitsReminderPackageLease(
        expected: ThreeEndAuthorityBinding,
        packageAuthority: ThreeEndAPackageAuthority,
    ): Boolean = synchronized(STORE_LOCK) {
        val binding = authorityBindingLocked()
        if (binding == null || binding != expected ||
            packageAuthority.userId != expected.userId || packageAuthority.applicationId.isBlank()
        ) return@synchronized false
        // With no readable session the binding alone admits the lease. Otherwise the session must
        // agree with expected as well.
        val current = loadV2Locked() ?: return@synchronized true
        current.userId == expected.userId && current.baseUrl == expected.origin
    }

    /**
     * Reads and validates the binding envelope like loadV2Locked, again mapping every failure to
     * null.
     */
    private fun authorityBindingLocked(): ThreeEndAuthorityBinding? = runCatching {
        val payload = encryptedValue(KEY_AUTHORITY_IV_V2, KEY_AUTHORITY_CIPHER_V2) ?: return@runCatching null
        val raw = decrypt(payload, key(AUTHORITY_KEY_ALIAS_V2), ThreeEndCryptoAadV2.authority(appContext.packageName))
        val json = JSONObject(raw)
        requireExactKeys(json, AUTHORITY_PAYLOAD_KEYS)
        requireEnvelopeVersion(json)
        val originRead = ThreeEndStoredOriginCompatibility.read(json.strictString("origin"))
        val origin = originRead.canonical
        val userId = json.strictString("userId"); val role = json.strictString("role")
        require(role == CLIENT_ROLE && userId.isNotBlank()) { "authority_binding_invalid" }
        ThreeEndAuthorityBinding(userId, origin).also {
            if (originRead.needsMigration) rewriteAuthorityOriginLocked(origin, userId, role)
        }
    }.getOrNull()

    /**
     * If the expected origin cannot be canonicalised, null never equals the stored origin, so the
     * result is false.
     */
    internal fun isCurrent(expected: ThreeEndSession): Boolean = synchronized(STORE_LOCK) {
            val current = loadV2Locked() ?: return@synchronized false
            current.baseUrl == runCatching { ThreeEndAuthorityOrigin.canonical(expected.baseUrl) }.getOrNull() &&
            current.userId == expected.userId && current.role == expected.role && current.token == expected.token
    }

    /**
     * Removes only the session envelope and legacy fields. The authority binding stays, so a later
     * save for the same user and origin wipes nothing.
     */
    fun clearSession() = synchronized(STORE_LOCK) { clearSessionLocked() }

    /**
     * Matches on origin, user and token but, unlike isCurrent, not on role. A missing session
     * returns false and leaves everything untouched.
     */
    fun clearSessionIfMatches(expected: ThreeEndSession): Boolean = synchronized(STORE_LOCK) {
            val current = loadV2Locked() ?: return@synchronized false
            val expectedBaseUrl = runCatching { ThreeEndAuthorityOrigin.canonical(expected.baseUrl) }.getOrNull()
            if (current.baseUrl != expectedBaseUrl || current.userId != expected.userId || current.token != expected.token) {
                return@synchronized false
            }
            clearSessionLocked()
            true
    }

    /** Revokes only the matching current account and fully erases account-scoped state. */
    fun revokeDisabledAccountIfMatches(expected: ThreeEndSession): Boolean =
        ThreeEndReminderStateCoordinator.locked { synchronized(STORE_LOCK) {
            val current = loadV2Locked() ?: return@synchronized false
            val expectedBaseUrl = runCatching {
                ThreeEndAuthorityOrigin.canonical(expected.baseUrl)
            }.getOrNull()
            if (current.baseUrl != expectedBaseUrl || current.userId != expected.userId ||
                current.token != expected.token
            ) return@synchronized false
            // The message passed here is the one thrown if the preferences commit fails.
            clearAccountStateLocked("session_revoke_failed")
            true
        } }

    private fun clearSessionLocked() {
        check(removeLegacyFields(prefs.edit().remove(KEY_SESSION_IV_V2).remove(KEY_SESSION_CIPHER_V2)).commit()) {
            "session_clear_failed"
        }
    }

    /**
     * Clears the binding too, so the next save is treated as a first sign-in.
     */
    fun clear() = ThreeEndReminderStateCoordinator.locked { synchronized(STORE_LOCK) {
        clearAccountStateLocked("session_clear_failed")
    } }

    /**
     * Runs each wipe even if an earlier one fails, so a single failing store does not leave the
     * others populated.
     */
    private fun clearAccountStateLocked(sessionClearFailure: String) {
        var failure: Throwable? = null
        // Runs every step; the first failure is rethrown with later ones suppressed.
        fun attempt(block: () -> Unit) = runCatching(block).onFailure {
            // Keeps the first failure and attaches each later one to it as suppressed.
            failure?.addSuppressed(it) ?: run { failure = it }
        }
        attempt {
            ThreeEndEstablishedReminderRuntime.cancelPendingAndRetainTerminal(appContext)
        }
        attempt {
            // clear() empties this whole preferences file, session, binding and legacy keys alike.
            check(prefs.edit().clear().commit()) { sessionClearFailure }
        }
        attempt {
            ThreeEndDataPackageStore.clearAllLanes(appContext)
        }
        attempt {
            clearStaleReminderPairSealLocked()
        }
        attempt {
            check(ThreeEndPendingSubmissionStore(appContext).clear()) { "pending_submission_clear_failed" }
        }
        attempt {
            check(ThreeEndProfileDraftStore(appContext).clear()) { "profile_draft_clear_failed" }
        }
        // Rethrows only after every step has been attempted.
        failure?.also { throw it }
    }

    /**
     * A journal or seal that cannot be read counts as present, so read errors feed into the
     * decision as presence rather than absence.
     */
    private fun clearStaleReminderPairSealLocked() {
        val committed = ThreeEndReminderCommittedPairSeal(appContext)
        val journalPresent = runCatching {
            ThreeEndReminderActivationJournal(appContext).read() != null
        }.getOrDefault(true)
        val retainConsistent = ThreeEndReminderActivationReadGate.isConsistentOrLegacy(appContext)
        val pairSealPresent = runCatching { committed.read() != null }.getOrDefault(true)
        if (!ThreeEndReminderRetainTerminalRewrite.staleSealRemovable(
                journalPresent,
                retainConsistent,
                pairSealPresent,
            )
        ) return
        // Runs only when staleSealRemovable allows it; a false result from clearStale throws.
        check(committed.clearStale()) { "reminder_pair_seal_clear_failed" }
    }

    /**
     * Copies the validated payload, swaps in the canonical origin and re-seals it with a fresh IV.
     * All other fields stay as read.
     */
    private fun rewriteSessionOriginLocked(payload: JSONObject, canonicalOrigin: String) {
        runCatching {
            val json = JSONObject(payload.toString()).put("origin", canonicalOrigin)
            val encrypted = encrypt(
                json.toString(), key(SESSION_KEY_ALIAS_V2),
                ThreeEndCryptoAadV2.session(appContext.packageName),
            )
            check(prefs.edit()
                .putString(KEY_SESSION_IV_V2, encrypted.iv)
                .putString(KEY_SESSION_CIPHER_V2, encrypted.cipherText).commit()) {
                "session_origin_migration_failed"
            }
        }.onFailure {
            // Failure leaves the old envelope in place, which still reads correctly, so the
            // migration is retried on the next load.
            if (BuildConfig.DEBUG) Log.w("ThreeEndSession", "origin_migration:session_retryable")
        }
    }

    /**
     * Rebuilds the binding payload from the validated values rather than from the stored JSON.
     */
    private fun rewriteAuthorityOriginLocked(canonicalOrigin: String, userId: String, role: String) {
        runCatching {
            val json = JSONObject().apply {
                put("cryptoEnvelopeVersion", 2); put("origin", canonicalOrigin)
                put("userId", userId); put("role", role)
            }
            val encrypted = encrypt(
                json.toString(), key(AUTHORITY_KEY_ALIAS_V2),
                ThreeEndCryptoAadV2.authority(appContext.packageName),
            )
            check(prefs.edit()
                .putString(KEY_AUTHORITY_IV_V2, encrypted.iv)
                .putString(KEY_AUTHORITY_CIPHER_V2, encrypted.cipherText).commit()) {
                "authority_origin_migration_failed"
            }
        }.onFailure {
            if (BuildConfig.DEBUG) Log.w("ThreeEndSession", "origin_migration:authority_retryable")
        }
    }

    /**
     * The cipher is initialised without an IV, so the keystore picks a random one that is read
     * back after init. The associated data must be added before doFinal.
     */
    private fun encrypt(value: String, secretKey: SecretKey, aad: ByteArray): EncryptedValue {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        cipher.updateAAD(aad)
        return EncryptedValue(
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
            Base64.encodeToString(cipher.doFinal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP),
        )
    }

    /**
     * A wrong key or different associated data fails the tag check and throws; callers catch this
     * through runCatching.
     */
    private fun decrypt(value: EncryptedValue, secretKey: SecretKey, aad: ByteArray): String =
        Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(GCM_TAG_BITS, value.ivBytes))
            updateAAD(aad)
        }.doFinal(value.cipherBytes).toString(Charsets.UTF_8)

    /**
     * Both fields absent means nothing is stored, while exactly one present throws
     * "crypto_envelope_incomplete".
     */
    private fun encryptedValue(ivKey: String, cipherKey: String): EncryptedValue? {
        if (!prefs.contains(ivKey) && !prefs.contains(cipherKey)) return null
        require(prefs.contains(ivKey) && prefs.contains(cipherKey)) { "crypto_envelope_incomplete" }
        val iv = Base64.decode(prefs.getString(ivKey, ""), Base64.NO_WRAP)
        val cipher = Base64.decode(prefs.getString(cipherKey, ""), Base64.NO_WRAP)
        // Requires a 12-byte IV and ciphertext longer than the 16-byte tag, so at least one byte
        // of plaintext.
        require(iv.size == GCM_IV_BYTES && cipher.size > GCM_TAG_BYTES) { "crypto_envelope_invalid" }
        // Keeps both the encoded strings and the decoded bytes; decrypt needs the bytes.
        return EncryptedValue(prefs.getString(ivKey, "").orEmpty(), prefs.getString(cipherKey, "").orEmpty(), iv, cipher)
    }

    /**
     * Returns the existing key for the alias, or creates a 256-bit AES-GCM key that demands
     * randomized encryption.
     */
    private fun key(alias: String): SecretKey {
        // load(null) is the standard call that opens the Android Keystore.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(
            alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build())
        return generator.generateKey()
    }

    /**
     * Only a number whose text is exactly "2" passes. A string "2" or a double 2.0 (text "2.0") is
     * rejected.
     */
    private fun requireEnvelopeVersion(json: JSONObject) {
        val version = json.get("cryptoEnvelopeVersion")
        require(version is Number && version.toString() == "2") { "crypto_envelope_version_invalid" }
    }

    /**
     * Any extra or missing key rejects the payload.
     */
    private fun requireExactKeys(json: JSONObject, expected: Set<String>) {
        require(json.keys().asSequence().toSet() == expected) { "crypto_payload_schema_invalid" }
    }

    /**
     * A missing name throws JSONException from get, and a value of another type is rejected rather
     * than coerced.
     */
    private fun JSONObject.strictString(name: String): String =
        get(name) as? String ?: throw IllegalArgumentException("crypto_payload_type_invalid")

    private fun JSONObject.strictBoolean(name: String): Boolean =
        get(name) as? Boolean ?: throw IllegalArgumentException("crypto_payload_type_invalid")

    /**
     * Chains a remove for every legacy key onto the editor it is given.
     */
    private fun removeLegacyFields(editor: android.content.SharedPreferences.Editor) =
        LEGACY_ALL_KEYS.fold(editor) { current, key -> current.remove(key) }

    private fun hasAnyV2SessionFieldLocked(): Boolean =
        prefs.contains(KEY_SESSION_IV_V2) || prefs.contains(KEY_SESSION_CIPHER_V2)

    /**
     * Byte fields default to empty because encrypt fills only the strings. Only encryptedValue
     * supplies the bytes that decrypt uses.
     */
    private data class EncryptedValue(
        val iv: String, val cipherText: String,
        val ivBytes: ByteArray = byteArrayOf(), val cipherBytes: ByteArray = byteArrayOf(),
    )

    private companion object {
        // The preferences file name, shared by the session, the binding and the legacy keys.
        const val PREFS = "three_end_secure_session_v1"
        const val SESSION_KEY_ALIAS_V2 = "three_end_client_session_key_v2"
        const val AUTHORITY_KEY_ALIAS_V2 = "three_end_client_authority_key_v2"
        const val KEY_SESSION_IV_V2 = "session_v2_iv"
        const val KEY_SESSION_CIPHER_V2 = "session_v2_cipher"
        const val KEY_AUTHORITY_IV_V2 = "authority_v2_iv"
        const val KEY_AUTHORITY_CIPHER_V2 = "authority_v2_cipher"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val LEGACY_BASE_URL = "base_url"
        const val LEGACY_USER_ID = "user_id"
        // Any of these keys still present makes reauthRequired true when no v2 session can be
        // read.
        val LEGACY_SESSION_KEYS = setOf(
            "role", "expires_at", "until_stopped", "token_iv", "token_cipher",
        )
        // Adds the legacy origin and user keys, which removeLegacyFields also strips.
        val LEGACY_ALL_KEYS = LEGACY_SESSION_KEYS + setOf(LEGACY_BASE_URL, LEGACY_USER_ID)
        val SESSION_PAYLOAD_KEYS = setOf(
            "cryptoEnvelopeVersion", "origin", "userId", "role",
            "expiresAt", "untilStopped", "loginId", "token",
        )
        val AUTHORITY_PAYLOAD_KEYS = setOf(
            "cryptoEnvelopeVersion", "origin", "userId", "role",
        )
        // One lock object for every instance, guarding all reads and writes of this preferences
        // file.
        val STORE_LOCK = Any()
        // The only role that save accepts and that the readers admit.
        const val CLIENT_ROLE = "user"
        // The draft slot that save checks before deciding whether to clear drafts on first
        // sign-in.
        const val PROFILE_DRAFT_NEW_PRIMARY_SLOT = "new:primary"
        // Applied after trimming on save and to the stored value on load.
        const val MAX_LOGIN_ID_LENGTH = 80
        // GCM IV length in bytes, checked before decryption.
        const val GCM_IV_BYTES = 12
        // Tag length passed to GCMParameterSpec; it must equal GCM_TAG_BYTES times eight.
        const val GCM_TAG_BITS = 128
        const val GCM_TAG_BYTES = 16
    }
}
