/*
 * Checks that a candidate location hash, and optionally a zone, match the active true-solar
 * package, and derives a basis hash from user, application, info revision and two hashes.
 * basisHash validates its inputs, builds a JSON object, serializes it with sorted keys, prefixes a
 * domain separator and returns the SHA-256 digest as lowercase hex. The require methods throw
 * IllegalArgumentException carrying the caller's message on mismatch.
 */
package com.zalvato.threeendapp.core

import java.security.MessageDigest
import java.time.ZoneId
import java.util.TreeMap
import org.json.JSONObject

object ThreeEndLocationLaneBindingPolicy {
    // Domain separator prefixed to the canonical basis before hashing
    private val basisDomain = "three-end/location-true-solar/basis/v1\u0000".toByteArray(Charsets.UTF_8)
    /**
     * Exactly 64 lowercase hex characters, the length of a SHA-256 hex digest.
     */
    private val hash = Regex("^[0-9a-f]{64}$")
    private val id = Regex("^[A-Za-z0-9._:-]{1,128}$")
    /**
     * Every listed name must be present in the JSON passed to canonical, since raw.get throws on a
     * missing key.
     */
    private val BASIS_FIELDS = sortedSetOf(
        "applicationId",
        "infoHash",
        "infoRevision",
        "locationHash",
        "userId",
    )

    /**
     * MessageDigest.isEqual does not stop at the first differing byte; inputs of different length
     * compare unequal.
     */
    fun sameHash(left: String, right: String): Boolean = MessageDigest.isEqual(
        left.toByteArray(Charsets.US_ASCII),
        right.toByteArray(Charsets.US_ASCII),
    )

    fun requireHash(
        active: ThreeEndLocationTrueSolarPackage,
        candidateLocationHash: String,
        error: String,
    ) {
        require(sameHash(active.locationHash, candidateLocationHash)) { error }
    }

    fun requireHashAndZone(
        active: ThreeEndLocationTrueSolarPackage,
        candidateLocationHash: String,
        candidateZoneId: ZoneId,
        error: String,
    ) {
        requireHash(active, candidateLocationHash, error)
        // The zone is checked only after the hash matches, and both failures throw the same
        // message.
        require(active.timeZoneId == candidateZoneId.id) { error }
    }

    fun basisHash(
        userId: String,
        applicationId: String,
        infoRevision: Int,
        infoHash: String,
        locationHash: String,
    ): String {
        // Invalid input throws before any hashing; infoRevision must be at least 1.
        require(id.matches(userId) && id.matches(applicationId) && infoRevision > 0)
        require(hash.matches(infoHash) && hash.matches(locationHash))
        val data = JSONObject()
            .put("applicationId", applicationId)
            .put("infoHash", infoHash)
            .put("infoRevision", infoRevision)
            .put("locationHash", locationHash)
            .put("userId", userId)
        return sha256(basisDomain + canonical(data, BASIS_FIELDS)).hex()
    }

    // Serializes the named fields as compact JSON with sorted keys; only strings and integers are allowed
    private fun canonical(raw: JSONObject, names: Set<String>): ByteArray {
        // TreeMap keeps keys sorted, so the output does not depend on insertion order.
        val values = TreeMap<String, Any>()
        names.forEach { name ->
            when (val value = raw.get(name)) {
                is String -> values[name] = value
                is Int -> values[name] = value
                is Long -> values[name] = value
                else -> require(false)
            }
        }
        // For example, this gives {"applicationId":"app","infoHash":…,"infoRevision":3,…} with no
        // whitespace.
        val text = values.entries.joinToString(prefix = "{", postfix = "}", separator = ",") {
            val value = when (val item = it.value) {
                is String -> canonicalQuote(item)
                else -> item.toString()
            }
            "${canonicalQuote(it.key)}:$value"
        }
        return text.toByteArray(Charsets.UTF_8)
    }

    private fun sha256(value: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(value)
    /**
     * Each byte becomes two hex digits, so a 32-byte digest yields 64 characters.
     */
    private fun ByteArray.hex(): String = joinToString("") { byte -> "%02x".format(byte) }
}
