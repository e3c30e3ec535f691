/*
 * Parses a JSON object mapping key ids to base64 DER public keys, checks each entry, and wraps the
 * result as a trust set.
 */
package com.zalvato.threeendapp.core

import java.security.MessageDigest
import java.util.Base64

import org.json.JSONObject

internal object ThreeEndDataPackageTrustJson {
    /**
     * runCatching spans the whole build, so one bad entry or malformed JSON yields an empty map
     * and no key is trusted.
     */
    fun parse(text: String): Map<String, ByteArray> = runCatching {
        val root = JSONObject(text)
        buildMap {
            root.keys().asSequence().forEach { keyId ->
                require(keyId.matches(Regex("^[0-9a-f]{64}$"))) {
                    "data_package_trust_key_id_invalid"
                }
                val encoded = root.getString(keyId)
                val der = Base64.getDecoder().decode(encoded)
                // The decoded bytes must re-encode to exactly the input text, so empty or
                // non-canonical base64 fails.
                require(der.isNotEmpty() && Base64.getEncoder().encodeToString(der) == encoded) {
                    "data_package_trust_base64_invalid"
                }
                val actual = MessageDigest.getInstance("SHA-256")
                    .digest(der)
                    .joinToString("") { "%02x".format(it) }
                require(actual == keyId) { "data_package_trust_key_hash_invalid" }
                // The key must also load through loadP256; a null result rejects the whole map.
                require(ThreeEndClientDataPackageSignature.loadP256(der) != null) {
                    "data_package_trust_key_curve_invalid"
                }
                put(keyId, der)
            }
        }
    }.getOrDefault(emptyMap())

    fun trustSet(text: String): ThreeEndDataPackageTrustSet {
        val keys = parse(text)
        return object : ThreeEndDataPackageTrustSet {
            // Each lookup returns a fresh copy, so callers cannot change the stored keys.
            override fun publicKeyDer(signingKeyId: String): ByteArray? =
                keys[signingKeyId]?.copyOf()
        }
    }
}
