/*
 * Loads a packaged raw JSON resource that maps key ids to Base64 DER public keys, checks every
 * entry, and serves copies of the accepted keys through the trust-set lookup. Loading happens
 * once, at construction. Any failing entry discards the whole map, so every lookup then returns
 * null.
 */
package com.zalvato.threeendapp.core

import android.content.Context

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import org.json.JSONObject

class ThreeEndLocationTrueSolarTrustResource(
    context: Context,
) : ThreeEndLocationTrueSolarTrustSet {
    /** Missing or malformed packaged keys fall back to an empty map. */
    private val keys: Map<String, ByteArray> =
        runCatching {
            val id = context.resources.getIdentifier(
                "three_end_location_true_solar_trust",
                "raw",
                context.packageName,
            )
            // getIdentifier gives 0 when no such resource is packaged, which leaves no trusted
            // keys.
            if (id == 0) return@runCatching emptyMap()
            val text = context.resources.openRawResource(id).bufferedReader().use { it.readText() }
            val root = JSONObject(text)
            val result = mutableMapOf<String, ByteArray>()
            for (keyId in root.keys()) {
                require(Regex("^[0-9a-f]{64}$").matches(keyId)) { "location_true_solar_trust_key_id_invalid" }
                val encoded = root.getString(keyId)
                val decoded = Base64.getDecoder().decode(encoded)
                val canonical = Base64.getEncoder().encodeToString(decoded)
                // Rejects text that decodes but does not re-encode to the same string.
                require(canonical == encoded) { "location_true_solar_trust_base64_invalid" }
                val expected = MessageDigest.getInstance("SHA-256")
                    .digest(decoded)
                    .joinToString("") { "%02x".format(it) }
                require(expected == keyId) { "location_true_solar_trust_key_hash_invalid" }
                val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decoded))
                // The key must parse as EC, and its curve order must equal P256_ORDER. Any require
                // failure is caught by runCatching and yields the empty map.
                require(key is ECPublicKey && key.params.order == ThreeEndLocationTrueSolarContract.P256_ORDER)
                result[keyId] = decoded
            }
            result
        }.getOrDefault(emptyMap())

    /**
     * Returns a copy so callers cannot alter the stored bytes.
     */
    override fun publicKeyDer(signingKeyId: String): ByteArray? = keys[signingKeyId]?.copyOf()
}
