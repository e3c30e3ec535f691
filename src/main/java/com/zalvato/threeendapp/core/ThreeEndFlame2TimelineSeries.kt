/*
 * Checks a server response that carries a series manifest and an optional linked-lane record,
 * throwing IllegalArgumentException with the caller's error text on any mismatch.
 * readLinkedSeriesManifestResponse checks the response's shape and extracts the manifest.
 * requireSeriesLinkedLane then takes the same response plus that manifest once the caller has
 * validated it, and cross-checks each lane field against the manifest.
 */
package com.zalvato.threeendapp.core

import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONObject

/**
 * Returns the manifest object, or null when the response reports none; ok must be the boolean
 * true, not a string or number.
 */
fun readLinkedSeriesManifestResponse(response: JSONObject, error: String): JSONObject? {
    val fields = response.keys().asSequence().toSet()
    if (!(fields == setOf("ok", "manifest") || fields == setOf("ok", "manifest", "linkedLane")) ||
        response.opt("ok") != true
    ) {
        throw IllegalArgumentException(error)
    }
    // The key-set check guarantees manifest is present, so this case is a JSON null; it yields
    // null only if linkedLane is absent or also null.
    if (response.isNull("manifest")) {
        if (response.has("linkedLane") && !response.isNull("linkedLane")) throw IllegalArgumentException(error)
        return null
    }
    return response.opt("manifest") as? JSONObject ?: throw IllegalArgumentException(error)
}

fun requireSeriesLinkedLane(
    response: JSONObject,
    validatedManifest: JSONObject,
    expectedLane: String,
    error: String,
) {
    // An absent linkedLane passes unchecked, but a JSON null linkedLane fails the cast below.
    if (!response.has("linkedLane")) return
    val lane = response.opt("linkedLane") as? JSONObject
        ?: throw IllegalArgumentException(error)
    val fields = setOf(
        "contractVersion", "lane", "userId", "applicationId", "infoRevision", "infoHash", "locationHash",
        "basisHash", "generation", "effectiveAt", "effectiveUntil", "artifactId", "artifactHash",
    )
    if (lane.keys().asSequence().toSet() != fields ||
        expectedLane !in setOf("flame2", "ganzhi_frame") ||
        lane.linkedLaneString("contractVersion", error) != "three-linked-lane-basis-v1" ||
        lane.linkedLaneString("lane", error) != expectedLane ||
        listOf("userId", "applicationId", "infoHash", "locationHash").any {
            lane.linkedLaneString(it, error) != validatedManifest.getString(it)
        }
    ) throw IllegalArgumentException(error)
    // Only integer JSON values pass, and the 1..Int.MAX_VALUE range makes the later toInt
    // lossless.
    val revision = (lane.opt("infoRevision") as? Int)?.toLong() ?: lane.opt("infoRevision") as? Long
        ?: throw IllegalArgumentException(error)
    if (revision !in 1L..Int.MAX_VALUE || revision != validatedManifest.getLong("infoRevision"))
        throw IllegalArgumentException(error)
    val hash = Regex("^[0-9a-f]{64}$")
    if (listOf("infoHash", "locationHash", "basisHash", "artifactHash").any {
            !hash.matches(lane.linkedLaneString(it, error))
        }) throw IllegalArgumentException(error)
    // The lane basisHash must equal one recomputed from the manifest's own identity fields, not
    // from the lane's copies of them.
    val basis = ThreeEndLocationLaneBindingPolicy.basisHash(
        userId = validatedManifest.getString("userId"),
        applicationId = validatedManifest.getString("applicationId"),
        infoRevision = revision.toInt(),
        infoHash = validatedManifest.getString("infoHash"),
        locationHash = validatedManifest.getString("locationHash"),
    )
    if (!ThreeEndLocationLaneBindingPolicy.sameHash(lane.linkedLaneString("basisHash", error), basis))
        throw IllegalArgumentException(error)
    // Both generation and artifactId must equal the manifest seriesId, and artifactHash must equal
    // its contentHash.
    val seriesId = validatedManifest.getString("seriesId")
    if (lane.linkedLaneString("generation", error) != seriesId ||
        lane.linkedLaneString("artifactId", error) != seriesId ||
        !ThreeEndLocationLaneBindingPolicy.sameHash(
            lane.linkedLaneString("artifactHash", error),
            validatedManifest.getString("contentHash"),
        )
    ) throw IllegalArgumentException(error)
    val effectiveAt = lane.linkedLaneInstant("effectiveAt", error)
    val effectiveUntil = lane.linkedLaneInstant("effectiveUntil", error)
    // The times are compared as instants, so different offsets for the same moment still match.
    if (effectiveAt >= effectiveUntil ||
        effectiveAt != OffsetDateTime.parse(validatedManifest.getString("effectiveFrom")).toInstant() ||
        effectiveUntil != OffsetDateTime.parse(validatedManifest.getString("effectiveUntil")).toInstant()
    ) throw IllegalArgumentException(error)
}

private fun JSONObject.linkedLaneString(key: String, error: String) =
    opt(key) as? String ?: throw IllegalArgumentException(error)

private fun JSONObject.linkedLaneInstant(key: String, error: String): Instant {
    val time = OffsetDateTime.parse(linkedLaneString(key, error))
    // Fractional seconds fail, for example 10:00:00.5Z, so lane times must be whole seconds.
    if (time.nano != 0)
        throw IllegalArgumentException(error)
    return time.toInstant()
}
