/*
 * Checks the optional flame2Timeline object inside a payload and builds a
 * ThreeEndFlame2TimelineEnvelope from it. validate is the entry point: it skips a payload with no
 * timeline and passes a present one to parse. parse checks the exact key set, the two times, the
 * zone, the location hash, the boundaries tied to those times, and the lists of chunks and
 * digests. Every failed check ends in fail with a reason code, and the field helpers come from
 * ThreeEndFlame2TimelineSeriesValidator.
 */
package com.zalvato.threeendapp.core

import org.json.JSONArray
import org.json.JSONObject
import java.time.ZoneId

/**
 * Checks payload.flame2Timeline of a FLAME2 package: 72 gzip+base64 chunks of 60 minute entries
 * (the last takes the remainder) with their SHA-256, between effectiveFrom and effectiveUntil.
 * The chunks themselves are inflated and checked entry by entry when the energy page reads them.
 */
internal object ThreeEndFlame2TimelineEnvelopeValidator {
    private val FIELDS = setOf(
        "effectiveFrom", "effectiveUntil", "zoneId", "locationHash", "boundaries", "chunks", "chunkSha256",
    )

    /** A payload without flame2Timeline passes; one that has it must parse. */
    fun validate(payload: JSONObject, applicationId: String, infoRevision: Int, infoHash: String) {
        // Only the presence of the key decides this. A flame2Timeline that is present but is not
        // an object, JSON null included, fails instead of being skipped.
        if (!payload.has("flame2Timeline")) return
        val timeline = payload.optJSONObject("flame2Timeline") ?: fail("flame2_timeline_fields_invalid")
        parse(timeline, applicationId, infoRevision, infoHash)
    }

    fun parse(json: JSONObject, applicationId: String, infoRevision: Int, infoHash: String): ThreeEndFlame2TimelineEnvelope {
        // The keys must equal FIELDS exactly, so a missing key and an extra key both fail.
        if (keys(json) != FIELDS) fail("flame2_timeline_fields_invalid")
        val effectiveFrom = ThreeEndFlame2TimelineSeriesValidator.time(json, "effectiveFrom")
        val effectiveUntil = ThreeEndFlame2TimelineSeriesValidator.time(json, "effectiveUntil")
        val zoneId = runCatching { ZoneId.of(string(json, "zoneId", "flame2_timeline_zone_invalid")) }
            .getOrElse { fail("flame2_timeline_zone_invalid") }
        val locationHash = ThreeEndFlame2TimelineSeriesValidator.hash(json, "locationHash")
        val boundaries = ThreeEndFlame2TimelineSeriesValidator.longs(rawValue(json, "boundaries", "flame2_timeline_boundaries_invalid"))
        // N boundaries mark out N-1 entries. For example, boundaries [t0, t1, t2] give two
        // entries, and the first runs from t0 to t1.
        val entryCount = boundaries.size - 1
        // The first and last boundaries must equal the epoch millis of effectiveFrom and
        // effectiveUntil. Each boundary must be greater than the one before, so entries of zero
        // length or in reverse order fail.
        if (entryCount !in ThreeEndFlame2TimelineEnvelope.MIN_ENTRY_COUNT..ThreeEndFlame2TimelineEnvelope.MAX_ENTRY_COUNT ||
            boundaries.first() != effectiveFrom.toInstant().toEpochMilli() ||
            boundaries.last() != effectiveUntil.toInstant().toEpochMilli() ||
            (1 until boundaries.size).any { boundaries[it] <= boundaries[it - 1] }
        ) fail("flame2_timeline_boundaries_invalid")
        val chunks = strings(json, "chunks")
        val chunkSha256 = strings(json, "chunkSha256")
        // Only the count of chunks and the lowercase-hex shape of each digest are checked here.
        // The chunk strings are neither decoded nor hashed.
        if (chunks.size != ThreeEndFlame2TimelineEnvelope.CHUNK_COUNT || chunkSha256.size != chunks.size ||
            chunkSha256.any { !Regex("^[0-9a-f]{64}$").matches(it) }
        ) fail("flame2_timeline_chunks_invalid")
        return ThreeEndFlame2TimelineEnvelope(effectiveFrom, effectiveUntil, zoneId, locationHash, boundaries, chunks, chunkSha256)
    }

    private fun strings(json: JSONObject, key: String): List<String> {
        val array = rawValue(json, key, "flame2_timeline_chunks_invalid") as? JSONArray ?: fail("flame2_timeline_chunks_invalid")
        return List(array.length()) { array.get(it) as? String ?: fail("flame2_timeline_chunks_invalid") }
    }
}
