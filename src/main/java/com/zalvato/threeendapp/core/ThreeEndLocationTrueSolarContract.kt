/*
 * Parses and verifies a signed location and true-solar package given as raw bytes. The bytes must
 * be the exact canonical JSON of a fixed field set. Each field is then checked, and the basis hash
 * is recomputed through ThreeEndLocationLaneBindingPolicy. Next the content hash is checked over
 * domain-prefixed canonical bytes, and last the P-256 ECDSA signature is checked with a key looked
 * up by its SHA-256 fingerprint. canonical() is shared by verification and by
 * contentBytes/signatureBytes, so producer and verifier hash identical bytes.
 */
package com.zalvato.threeendapp.core

import java.math.BigDecimal
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.text.Normalizer
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.Base64
import java.util.TreeMap

import org.json.JSONObject

object ThreeEndLocationTrueSolarContract {
    const val VERSION = "location_true_solar_v1"
    const val ALGORITHM = "A483-TrueSolarTimeCalculator-v1"
    const val MAX_BYTES = 4_096
    val REFRESH_AFTER: Duration = Duration.ofHours(24)
    /**
     * expiresAt must be exactly this far after effectiveAt, so T+72h passes and T+71h59m fails.
     */
    val WINDOW: Duration = Duration.ofHours(72)

    /**
     * The trailing NUL-terminated domain tags keep the content-hash input and the signature input
     * distinct.
     */
    private val contentDomain = "three-end/location-true-solar/content/v1\u0000".toByteArray()
    private val signatureDomain =
        "three-end/location-true-solar/signature/sha256withecdsa-p256-der/v1\u0000".toByteArray()
    /**
     * The 21 required keys; a package must contain exactly these, no more and no fewer.
     */
    private val fields = sortedSetOf(
        "algorithmVersion", "applicationId", "basisHash", "contentHash",
        "contractVersion", "effectiveAt", "expiresAt", "generation",
        "infoHash", "infoRevision", "issuedAt", "locationHash",
        "locationId", "locationName", "longitude", "packageId",
        "serverTime", "signature", "signingKeyId", "timeZoneId", "userId",
    )
    /**
     * The 19 fields covered by contentHash; the signature additionally covers contentHash itself.
     */
    private val contentFields = fields - setOf("contentHash", "signature")
    private val hash = Regex("^[0-9a-f]{64}$")
    private val id = Regex("^[A-Za-z0-9._:-]{1,128}$")
    private val packageId = Regex("^ltsp_[0-9a-f]{32}$")
    private val locationId = Regex("^loc_[0-9a-f]{32}$")
    /**
     * Exactly seven decimals and no leading zeros: "120.1234567" passes, "120.12" and
     * "010.0000000" fail; the range is checked separately.
     */
    private val longitude = Regex("^-?(?:0|[1-9][0-9]{0,2})\\.[0-9]{7}$")
    private val utcSecond = Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z$")
    private val BASE64 = Regex("^[A-Za-z0-9+/]+={0,2}$")
    /**
     * The P-256 group order n, used to identify the curve of the key and to bound r and s.
     */
    internal val P256_ORDER = BigInteger(
        "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551",
        16,
    )

    fun parseAndVerify(
        bytes: ByteArray,
        expectedUserId: String,
        expectedApplicationId: String,
        trustSet: ThreeEndLocationTrueSolarTrustSet,
    ): ThreeEndLocationTrueSolarPackage {
        // Size is bounded before any decoding or JSON parsing.
        require(bytes.size in 2..MAX_BYTES) { "location_true_solar_package_size_invalid" }
        // No NUL bytes and no UTF-8 byte order mark
        require(bytes.none { it == 0.toByte() } &&
            !bytes.startsWith(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())))
        val text = String(bytes, Charsets.UTF_8)
        // Malformed UTF-8 decodes to replacement characters, which re-encode to different bytes,
        // so the round trip rejects it.
        require(text.toByteArray(Charsets.UTF_8).contentEquals(bytes)) { "location_true_solar_utf8_invalid" }
        val raw = JSONObject(text)
        // Set equality rejects both missing and extra keys.
        require(raw.keys().asSequence().toSet() == fields) { "location_true_solar_fields_invalid" }
        // Re-serializing and comparing bytes forces sorted keys, no whitespace and the exact
        // quoting canonical() emits.
        require(canonical(raw, fields).contentEquals(bytes)) { "location_true_solar_not_canonical" }

        // Non-empty, NFC-normalized string field
        fun string(name: String): String = raw.getString(name).also {
            require(it.isNotEmpty() && Normalizer.normalize(it, Normalizer.Form.NFC) == it)
        }

        require(raw.getString("contractVersion") == VERSION)
        require(raw.getString("algorithmVersion") == ALGORITHM)
        val generation = raw.getLong("generation")
        // The type check rejects a generation written as a string or decimal that getLong would
        // coerce.
        require(generation > 0L &&
            (raw.get("generation") is Int || raw.get("generation") is Long))
        val userId = string("userId")
        val applicationId = string("applicationId")
        require(userId.matches(id) && applicationId.matches(id) &&
            userId == expectedUserId && applicationId == expectedApplicationId)
        val infoRevisionValue = raw.get("infoRevision")
        // Only a JSON integer within Int range is accepted; a Long value fails here.
        require(infoRevisionValue is Int && infoRevisionValue > 0) { "location_true_solar_profile_binding_invalid" }
        val infoRevision: Int = infoRevisionValue
        val infoHash = string("infoHash")
        val basisHash = string("basisHash")
        require(infoHash.matches(hash) && basisHash.matches(hash)) { "location_true_solar_profile_binding_invalid" }
        val pId = string("packageId")
        require(pId.matches(packageId))
        val locationHash = string("locationHash")
        require(locationHash.matches(hash))
        val expectedBasis = ThreeEndLocationLaneBindingPolicy.basisHash(
            userId,
            applicationId,
            infoRevision,
            infoHash,
            locationHash,
        )
        // Compared in constant time against the recomputed binding of user, application, profile
        // revision, info hash and location hash.
        require(basisHash.constant(expectedBasis)) { "location_true_solar_basis_hash_mismatch" }
        // locationId is derived: "loc_" plus the first 32 hex characters of locationHash.
        require(string("locationId") == "loc_${locationHash.take(32)}")
        val name = string("locationName")
        require(name == name.trim() && name.length <= 200)
        val zone = string("timeZoneId")
        // Called only for validation; an unknown or malformed zone id throws.
        ZoneId.of(zone)
        val lon = string("longitude")
        require(lon.matches(longitude) &&
            BigDecimal(lon) >= BigDecimal("-180") && BigDecimal(lon) <= BigDecimal("180"))
        val issuedAt = instant(string("issuedAt"))
        val effectiveAt = instant(string("effectiveAt"))
        val expiresAt = instant(string("expiresAt"))
        val serverTime = instant(string("serverTime"))
        // Issue, effective and server times must all be equal.
        require(issuedAt == effectiveAt && issuedAt == serverTime &&
            Duration.between(effectiveAt, expiresAt) == WINDOW)
        val keyId = string("signingKeyId")
        require(keyId.matches(hash))
        val contentHash = string("contentHash")
        require(contentHash.matches(hash))
        val contentDigest = sha256(contentDomain + canonical(raw, contentFields))
        require(contentHash.constant(contentDigest.hex())) { "location_true_solar_content_hash_mismatch" }
        // The key id must be the SHA-256 of the DER returned, which binds the id to the exact key
        // bytes.
        val der = requireNotNull(trustSet.publicKeyDer(keyId)) { "location_true_solar_untrusted_key" }
        require(sha256(der).hex() == keyId) { "location_true_solar_key_id_mismatch" }
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        // Both the order and the 256-bit field size must match, which limits keys to P-256.
        require(key is ECPublicKey && key.params.order == P256_ORDER && key.params.curve.field.fieldSize == 256) {
            "location_true_solar_key_curve_invalid"
        }
        val signature = string("signature")
        require(signature.matches(BASE64)) { "location_true_solar_signature_base64_invalid" }
        val sigBytes = Base64.getDecoder().decode(signature)
        // Re-encoding rejects alternative encodings of the same bytes, such as nonzero padding
        // bits.
        require(Base64.getEncoder().encodeToString(sigBytes) == signature) {
            "location_true_solar_signature_base64_noncanonical"
        }
        // A DER P-256 signature with two integers of up to 33 bytes plus headers fits within this
        // range.
        require(sigBytes.size in 8..80)
        // Structure and low-S are checked before the cryptographic verify.
        requireLowS(sigBytes)
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(key)
        // Signed bytes cover the content fields plus contentHash, never the signature field.
        verifier.update(signatureDomain + canonical(raw, contentFields + "contentHash"))
        require(verifier.verify(sigBytes)) { "location_true_solar_signature_invalid" }
        return ThreeEndLocationTrueSolarPackage(
            raw = raw,
            generation = generation,
            userId = userId,
            applicationId = applicationId,
            infoRevision = infoRevision,
            infoHash = infoHash,
            basisHash = basisHash,
            locationName = name,
            longitude = lon,
            timeZoneId = zone,
            locationHash = locationHash,
            issuedAt = issuedAt,
            effectiveAt = effectiveAt,
            expiresAt = expiresAt,
            serverTime = serverTime,
            contentHash = contentHash,
            signingKeyId = keyId,
        )
    }

    /**
     * Emits the same canonical bytes that parseAndVerify demands, after the same key-set check.
     */
    fun canonicalPackage(raw: JSONObject): ByteArray {
        require(raw.keys().asSequence().toSet() == fields)
        return canonical(raw, fields)
    }

    /**
     * Matches the input hashed for contentHash in parseAndVerify.
     */
    internal fun contentBytes(raw: JSONObject): ByteArray =
        contentDomain + canonical(raw, contentFields)

    /**
     * Matches the input verified against the signature in parseAndVerify.
     */
    internal fun signatureBytes(raw: JSONObject): ByteArray =
        signatureDomain + canonical(raw, contentFields + "contentHash")

    private fun instant(raw: String): Instant {
        // Whole seconds in UTC only; fractional seconds and offsets are rejected before parsing.
        require(raw.matches(utcSecond))
        return Instant.parse(raw)
    }

    // Strict DER ECDSA signature parsing; rejects high-S (malleable) signatures
    private fun requireLowS(der: ByteArray) {
        // Requires a SEQUENCE with a single short-form length byte that equals the remaining
        // length exactly.
        require(der.size >= 8 && der[0] == 0x30.toByte() && (der[1].toInt() and 255) == der.size - 2)
        var offset = 2
        require(der[offset++] == 0x02.toByte())
        val rLength = der[offset++].toInt() and 255
        // Leaves room for the s tag and length byte after r.
        require(rLength in 1..33 && offset + rLength + 2 <= der.size)
        val r = der.copyOfRange(offset, offset + rLength)
        requireCanonicalPositiveInteger(r)
        offset += rLength
        require(der[offset++] == 0x02.toByte())
        val sLength = der[offset++].toInt() and 255
        // s must end exactly at the last byte, so no trailing data is allowed.
        require(sLength in 1..33 && offset + sLength == der.size)
        val s = der.copyOfRange(offset, offset + sLength)
        requireCanonicalPositiveInteger(s)
        val rValue = BigInteger(1, r)
        val sValue = BigInteger(1, s)
        // r and s must lie in 1..n-1.
        require(rValue.signum() > 0 && rValue < P256_ORDER &&
            sValue.signum() > 0 && sValue < P256_ORDER)
        // Accepts only s <= n/2; otherwise n-s would give a second valid signature for the same
        // message.
        require(sValue <= P256_ORDER.shiftRight(1)) { "location_true_solar_signature_not_low_s" }
    }

    private fun requireCanonicalPositiveInteger(value: ByteArray) {
        // A clear top bit means a non-negative DER INTEGER.
        require(value.isNotEmpty() && value[0].toInt() and 0x80 == 0)
        // A leading 0x00 is allowed only before a byte with its top bit set: 00 80 passes, 00 7F
        // fails as redundant.
        require(value.size == 1 || value[0].toInt() != 0 || value[1].toInt() and 0x80 != 0)
    }

    internal fun canonical(value: JSONObject, selected: Set<String>): ByteArray {
        val sorted = TreeMap<String, Any>()
        selected.forEach { key ->
            val item = value.get(key)
            // Only strings, Int and Long are allowed, so numbers always serialize in a single
            // form.
            require(item !is Double && item !is Float && item != JSONObject.NULL)
            require(item is String || item is Int || item is Long)
            sorted[key] = item
        }
        // The TreeMap orders keys by natural String order, and entries are joined with commas and
        // no whitespace.
        return sorted.entries.joinToString(",", "{", "}") { (key, item) ->
            "${canonicalQuote(key)}:${if (item is String) canonicalQuote(item) else item.toString()}"
        }.toByteArray()
    }

    private fun sha256(value: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(value)

    /**
     * Lowercase, two digits per byte, which matches the hash regex.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    /**
     * MessageDigest.isEqual does not stop at the first differing byte.
     */
    private fun String.constant(other: String): Boolean =
        MessageDigest.isEqual(toByteArray(), other.toByteArray())

    /**
     * Used to detect the UTF-8 byte order mark.
     */
    private fun ByteArray.startsWith(prefix: ByteArray): Boolean =
        size >= prefix.size && prefix.indices.all { this[it] == prefix[it] }
}
