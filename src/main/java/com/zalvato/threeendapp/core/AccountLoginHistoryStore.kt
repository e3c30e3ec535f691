/*
 * Keeps a short, most-recent-first list of login IDs for each server origin. The lists are stored
 * in SharedPreferences as one AES-GCM encrypted JSON blob, with the key held in the Android
 * Keystore. list and remember canonicalize the base URL, then go through readRootLocked, which
 * either decrypts and strictly validates the encrypted envelope or migrates a legacy plaintext
 * JSON map once. writeRootLocked always rewrites the whole map, encrypted with a fresh IV. Every
 * access runs under one companion-object lock, so the read-modify-write in remember is never
 * interleaved, even across instances.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class AccountLoginHistoryStore(context: Context) {
    /**
     * Uses the application context so the store never holds an Activity; its package name is also
     * bound into the encryption AAD.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Yields an empty list when the origin is absent or when stored data fails to decrypt or
     * validate, because readRootLocked turns those failures into an empty map.
     */
    fun list(baseUrl: String): List<String> = synchronized(LOCK) {
        val origin = ThreeEndAuthorityOrigin.canonical(baseUrl)
        readRootLocked()[origin] ?: emptyList()
    }

    /**
     * Throws IllegalArgumentException for an ID that is blank after trimming, too long or has
     * control characters. Example: stored [b, a, c], remember a gives [a, b, c]; a ninth distinct
     * ID drops the oldest. If stored data reads as empty, this write replaces it with just the new
     * entry.
     */
    fun remember(baseUrl: String, loginId: String) = synchronized(LOCK) {
        val origin = ThreeEndAuthorityOrigin.canonical(baseUrl)
        val value = loginId.trim()
        require(valid(value)) { "login_history_invalid" }
        val root = readRootLocked().toMutableMap()
        // Most recent login goes first.
        root[origin] = (listOf(value) + (root[origin] ?: emptyList()).filterNot { it == value }).take(MAX_ENTRIES)
        writeRootLocked(root)
    }

    private fun readRootLocked(): Map<String, List<String>> {
        // Any v2 field present selects the encrypted path and ignores legacy data; a corrupt or
        // half-present envelope reads as empty instead of throwing.
        if (hasAnyV2FieldLocked()) {
            return runCatching { decodeV2Locked() }.getOrDefault(emptyMap())
        }
        if (!prefs.contains(LEGACY_KEY_HISTORY)) {
            return emptyMap()
        }
        // Legacy plaintext history is migrated to the encrypted form on first read.
        val migrated = runCatching {
            // The legacy read is lenient, and malformed JSON migrates as an empty map.
            decodeLegacyPlaintextLocked()
        }.getOrElse {
            emptyMap()
        }
        // Writing also removes the legacy key, so migration runs only once; a failed commit throws
        // from here and so from list too.
        writeRootLocked(migrated)
        return migrated
    }

    private fun decodeV2Locked(): Map<String, List<String>> {
        // Null means nothing is stored; a malformed envelope throws, and readRootLocked catches
        // it.
        val encrypted = encryptedValue() ?: return emptyMap()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(GCM_TAG_BITS, encrypted.ivBytes),
        )
        // Must match the AAD used in writeRootLocked, or doFinal fails the GCM tag check.
        cipher.updateAAD(ThreeEndCryptoAadV2.loginHistory(appContext.packageName))
        val payload = JSONObject(
            String(cipher.doFinal(encrypted.cipherBytes), Charsets.UTF_8),
        )
        // Any extra or missing top-level key rejects the whole payload.
        requireExactKeys(payload, PAYLOAD_KEYS)
        // The version must be a JSON number; the string "2" is rejected.
        require(
            payload.get("cryptoEnvelopeVersion") is Number &&
                payload.get("cryptoEnvelopeVersion").toString() == "2",
        ) { "login_history_version_invalid" }
        val entries = payload.get("entries") as? JSONArray
            ?: throw IllegalArgumentException("login_history_payload_invalid")
        val result = linkedMapOf<String, List<String>>()
        var index = 0
        while (index < entries.length()) {
            val entry = entries.get(index) as? JSONObject
                ?: throw IllegalArgumentException("login_history_entry_invalid")
            requireExactKeys(entry, ENTRY_KEYS)
            val origin = ThreeEndAuthorityOrigin.canonical(
                entry.get("origin") as? String
                    ?: throw IllegalArgumentException("login_history_origin_invalid"),
            )
            // Two entries that canonicalize to the same origin make the payload invalid rather
            // than being merged.
            require(!result.containsKey(origin)) { "login_history_origin_invalid" }
            val values = entry.get("accounts") as? JSONArray
                ?: throw IllegalArgumentException("login_history_accounts_invalid")
            result[origin] = strictAccounts(values)
            index += 1
        }
        return result
    }

    /**
     * Repairs instead of rejecting: it skips bad origins, non-array values and non-string
     * accounts, trims IDs, and drops invalid and repeated ones. Raw keys that canonicalize to the
     * same origin share one list.
     */
    private fun decodeLegacyPlaintextLocked(): Map<String, List<String>> {
        val root = JSONObject(prefs.getString(LEGACY_KEY_HISTORY, "{}").orEmpty())
        val result = linkedMapOf<String, MutableList<String>>()
        val keys = root.keys()
        while (keys.hasNext()) {
            val rawOrigin = keys.next()
            val origin = runCatching {
                ThreeEndAuthorityOrigin.canonical(rawOrigin)
            }.getOrNull() ?: continue
            val values = root.opt(rawOrigin) as? JSONArray ?: continue
            val target = result.getOrPut(origin) { mutableListOf() }
            var index = 0
            while (index < values.length()) {
                val rawAccount = values.opt(index) as? String
                if (rawAccount != null) {
                    val accountId = rawAccount.trim()
                    if (valid(accountId) && accountId !in target && target.size < MAX_ENTRIES) target += accountId
                    // Stops reading this origin's array once its list holds MAX_ENTRIES IDs.
                    if (target.size >= MAX_ENTRIES) break
                }
                index += 1
            }
        }
        return result.mapValues { it.value.toList() }
    }

    /**
     * Strict counterpart of the legacy reader: more than eight items, non-strings, untrimmed,
     * invalid or repeated IDs all throw.
     */
    private fun strictAccounts(values: JSONArray): List<String> {
        require(values.length() <= MAX_ENTRIES) { "login_history_accounts_invalid" }
        val result = mutableListOf<String>()
        var index = 0
        while (index < values.length()) {
            val value = values.get(index) as? String
                ?: throw IllegalArgumentException("login_history_account_invalid")
            require(value == value.trim() && valid(value) && value !in result) {
                "login_history_account_invalid"
            }
            result += value
            index += 1
        }
        return result
    }

    private fun writeRootLocked(root: Map<String, List<String>>) {
        val entries = JSONArray()
        // Sorting by origin makes the JSON order independent of map insertion order.
        sortedMapOf<String, List<String>>().apply {
            putAll(root)
        }.forEach { (origin, accounts) ->
            require(ThreeEndAuthorityOrigin.canonical(origin) == origin) {
                "login_history_origin_invalid"
            }
            require(accounts.size <= MAX_ENTRIES && accounts.all(::valid)) {
                "login_history_accounts_invalid"
            }
            entries.put(
                JSONObject()
                    .put("origin", origin)
                    .put("accounts", JSONArray().also { values -> accounts.forEach(values::put) }),
            )
        }
        val payload = JSONObject()
            .put("cryptoEnvelopeVersion", 2)
            .put("entries", entries)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed; the keystore generates a random one, read back through cipher.iv below.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(ThreeEndCryptoAadV2.loginHistory(appContext.packageName))
        val ciphertext = cipher.doFinal(payload)
        // IV and ciphertext go in one synchronous commit, so they are never saved out of step, and
        // the legacy plaintext is dropped in the same edit.
        val saved = prefs.edit()
            .putString(
                KEY_IV_V2,
                Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
            )
            .putString(
                KEY_CIPHER_V2,
                Base64.encodeToString(ciphertext, Base64.NO_WRAP),
            )
            .remove(LEGACY_KEY_HISTORY)
            .commit()
        check(saved) { "login_history_store_failed" }
    }

    private fun encryptedValue(): EncryptedValue? {
        val hasIv = prefs.contains(KEY_IV_V2)
        val hasCipher = prefs.contains(KEY_CIPHER_V2)
        if (!hasIv && !hasCipher) return null
        require(hasIv && hasCipher) { "login_history_envelope_incomplete" }
        val iv = Base64.decode(prefs.getString(KEY_IV_V2, ""), Base64.NO_WRAP)
        val cipher = Base64.decode(prefs.getString(KEY_CIPHER_V2, ""), Base64.NO_WRAP)
        // A 12-byte IV is required, and the ciphertext must be longer than the 16-byte tag, so it
        // holds at least one payload byte.
        require(iv.size == GCM_IV_BYTES && cipher.size > GCM_TAG_BYTES) {
            "login_history_envelope_invalid"
        }
        return EncryptedValue(ivBytes = iv, cipherBytes = cipher)
    }

    private fun hasAnyV2FieldLocked(): Boolean =
        prefs.contains(KEY_IV_V2) || prefs.contains(KEY_CIPHER_V2)

    /**
     * Reuses the key under the alias, or creates a 256-bit AES-GCM key on first use. If that key
     * is lost, later decrypts fail and the history reads as empty.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(KEY_ALIAS_V2, null) as? SecretKey)
            ?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS_V2,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private data class EncryptedValue(
        val ivBytes: ByteArray,
        val cipherBytes: ByteArray,
    )

    /**
     * Compares key sets, so order does not matter but any extra or absent key fails.
     */
    private fun requireExactKeys(value: JSONObject, expected: Set<String>) {
        val actual = mutableSetOf<String>()
        val keys = value.keys()
        while (keys.hasNext()) {
            actual += keys.next()
        }
        require(actual == expected) { "login_history_schema_invalid" }
    }

    /**
     * Rejects blank IDs, IDs over 80 characters, and any character below code 32, such as tab or
     * newline.
     */
    private fun valid(value: String): Boolean =
        !value.isBlank() &&
            value.length <= MAX_LOGIN_LENGTH &&
            value.none { it.code < 32 }

    private companion object {
        /**
         * Lives in the companion, so one lock covers every instance in the process.
         */
        val LOCK = Any()
        val PAYLOAD_KEYS = setOf("cryptoEnvelopeVersion", "entries")
        val ENTRY_KEYS = setOf("origin", "accounts")
        const val PREFS = "three_end_login_history_v1"
        const val LEGACY_KEY_HISTORY = "accounts_by_server"
        const val KEY_IV_V2 = "login_history_v2_iv"
        const val KEY_CIPHER_V2 = "login_history_v2_cipher"
        const val KEY_ALIAS_V2 = "three_end_client_login_history_key_v2"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_BITS = 128
        const val GCM_IV_BYTES = 12
        const val GCM_TAG_BYTES = 16
        const val MAX_LOGIN_LENGTH = 80
        const val MAX_ENTRIES = 8
    }
}
