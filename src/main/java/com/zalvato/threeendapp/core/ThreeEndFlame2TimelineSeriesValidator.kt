/*
 * Parses and checks flame2 series manifests and blocks, and provides the parsing and hashing
 * helpers that the envelope validator and the stores share. validateManifest checks the exact key
 * set, the owner, the engine, the zone, the time relations, the nested flame2 payload, the display
 * groups and the chain of block descriptors built by descriptors. It then checks the content hash
 * and returns a manifest that keeps the raw JSON. validateBlock checks one block against the
 * descriptor at its index, in this order: boundaries, compressed digest, digest of the inflated
 * text, then each entry. Every failed check ends in fail with a reason code.
 */
package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.ui.flame2.AwakeFlame2DataBridge
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Base64
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks a flame2 series manifest (`GET /api/three/flame2-series/manifest`) and its blocks
 * (`.../blocks/{index}`), which carry no series id so an unchanged block serves the next series. The manifest's contentHash is the SHA-256 of its canonical JSON without
 * contentHash; a block's compressedSha256 covers its gzip bytes and contentHash the inflated
 * entry array text, both as named by the manifest's block descriptor.
 */
internal object ThreeEndFlame2TimelineSeriesValidator {
    /**
     * Only lowercase hex matches, so a digest in uppercase fails.
     */
    private val HASH = Regex("^[0-9a-f]{64}$")
    /**
     * An id is 1 to 128 characters, each a letter, a digit, a dot, an underscore, a colon or a
     * hyphen.
     */
    private val ID = Regex("^[A-Za-z0-9._:-]{1,128}$")
    private val MAX_VALIDITY: Duration = Duration.ofHours(72)
    /**
     * Caps the inflated text of one block at 8 MiB.
     */
    private const val MAX_BLOCK_TEXT = 8 * 1024 * 1024
    private val MANIFEST_FIELDS = setOf(
        "seriesId", "userId", "applicationId", "infoRevision", "infoHash", "infoSchemaVersion",
        "infoSchemaHash", "informationNumber", "permissionLevel", "ruleVersion", "engineVersion",
        "dataVersion", "configHash", "timelineBasisHash", "locationHash", "zoneId", "generatedAt",
        "effectiveFrom", "effectiveUntil", "validUntil", "flame2", "displayGroups", "blocks",
        "contentHash",
    )
    private val DESCRIPTOR_FIELDS = setOf(
        "index", "firstEntryIndex", "entryCount", "firstBoundaryEpochMillis",
        "endBoundaryEpochMillisExclusive", "compressedSha256", "contentHash",
    )
    private val BLOCK_FIELDS = setOf(
        "index", "firstEntryIndex", "boundaries", "encodedChunk", "compressedSha256", "contentHash",
    )

    /**
     * MessageDigest.isEqual does not stop at the first byte that differs, and strings of different
     * lengths are simply unequal.
     */
    fun sameHash(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(Charsets.US_ASCII), b.toByteArray(Charsets.US_ASCII))

    /** The same entries over the same span with the same bytes: the block can be reused as is. */
    fun sameHash(previous: ThreeEndFlame2BlockDescriptor, current: ThreeEndFlame2BlockDescriptor): Boolean =
        previous.index == current.index &&
            previous.firstEntryIndex == current.firstEntryIndex &&
            previous.entryCount == current.entryCount &&
            previous.firstBoundaryEpochMillis == current.firstBoundaryEpochMillis &&
            previous.endBoundaryEpochMillisExclusive == current.endBoundaryEpochMillisExclusive &&
            sameHash(previous.compressedSha256, current.compressedSha256) &&
            sameHash(previous.contentHash, current.contentHash)

    fun validateManifest(raw: JSONObject, expectedUserId: String): ThreeEndFlame2SeriesManifest {
        if (keys(raw) != MANIFEST_FIELDS) fail("flame2_series_manifest_fields_invalid")
        val userId = id(raw, "userId")
        // The owner is checked before the costlier checks, so a manifest for another user fails
        // early with its own code.
        if (userId != expectedUserId) fail("flame2_series_owner_mismatch")
        val engineVersion = string(raw, "engineVersion", "flame2_series_engine_invalid")
        if (!ThreeEndEnergyEngineVersionPolicy.isSupported(engineVersion)) fail("flame2_series_engine_unsupported")
        val zoneId = runCatching { ZoneId.of(string(raw, "zoneId", "flame2_series_zone_invalid")) }
            .getOrElse { fail("flame2_series_zone_invalid") }
        val generatedAt = time(raw, "generatedAt")
        val effectiveFrom = time(raw, "effectiveFrom")
        val effectiveUntil = time(raw, "effectiveUntil")
        val validUntil = time(raw, "validUntil")
        // validUntil must be strictly after generatedAt and at most 72 hours later, and
        // effectiveUntil must be after effectiveFrom. For example, a validUntil 72 hours and one
        // minute after generatedAt fails.
        val validity = Duration.between(generatedAt, validUntil)
        if (validity.isNegative || validity.isZero || validity > MAX_VALIDITY || effectiveUntil <= effectiveFrom) {
            fail("flame2_series_time_relationship_invalid")
        }
        val flame2 = rawValue(raw, "flame2", "flame2_fields_invalid") as? JSONObject ?: fail("flame2_fields_invalid")
        ThreeEndFlame2PayloadValidator.validateFlame2(flame2)
        val displayGroups = rawValue(raw, "displayGroups", "flame2_series_display_groups_invalid") as? JSONObject
            ?: fail("flame2_series_display_groups_invalid")
        // descriptors guarantees at least one block, so first() and last() cannot throw here.
        val blocks = descriptors(raw)
        if (blocks.first().firstBoundaryEpochMillis != effectiveFrom.toInstant().toEpochMilli() ||
            blocks.last().endBoundaryEpochMillisExclusive != effectiveUntil.toInstant().toEpochMilli()
        ) fail("flame2_series_block_boundary_invalid")
        val contentHash = hash(raw, "contentHash")
        // The hash is recomputed from the canonical JSON with contentHash left out, and it must
        // equal the declared one. This check runs after all the structural checks.
        if (!sameHash(contentHash, sha256(ThreeEndCanonicalJson.canonicalObject(raw, "contentHash", "flame2_series_manifest_value_invalid")))) {
            fail("flame2_series_content_hash_mismatch")
        }
        return ThreeEndFlame2SeriesManifest(
            seriesId = id(raw, "seriesId"),
            userId = userId,
            applicationId = id(raw, "applicationId"),
            infoRevision = (raw.opt("infoRevision") as? Int)?.takeIf { it > 0 } ?: fail("flame2_series_info_revision_invalid"),
            infoHash = hash(raw, "infoHash"),
            infoSchemaVersion = id(raw, "infoSchemaVersion"),
            infoSchemaHash = hash(raw, "infoSchemaHash"),
            informationNumber = string(raw, "informationNumber", "flame2_series_information_number_invalid"),
            permissionLevel = id(raw, "permissionLevel"),
            ruleVersion = id(raw, "ruleVersion"),
            engineVersion = engineVersion,
            dataVersion = id(raw, "dataVersion"),
            configHash = hash(raw, "configHash"),
            timelineBasisHash = hash(raw, "timelineBasisHash"),
            locationHash = hash(raw, "locationHash"),
            zoneId = zoneId,
            generatedAt = generatedAt,
            effectiveFrom = effectiveFrom,
            effectiveUntil = effectiveUntil,
            validUntil = validUntil,
            flame2 = flame2,
            displayGroups = displayGroups,
            blocks = blocks,
            contentHash = contentHash,
            raw = raw,
        )
    }

    /** Parses one block against its descriptor and checks every minute entry it carries. */
    fun validateBlock(manifest: ThreeEndFlame2SeriesManifest, raw: JSONObject): ThreeEndFlame2SeriesBlock {
        if (keys(raw) != BLOCK_FIELDS) fail("flame2_series_block_fields_invalid")
        // The index must be a JSON Int that names an existing descriptor. getOrNull turns an index
        // out of range into a failure instead of an exception.
        val index = raw.opt("index") as? Int ?: fail("flame2_series_block_index_invalid")
        val descriptor = manifest.blocks.getOrNull(index) ?: fail("flame2_series_block_index_invalid")
        // The boxed value is compared with the Int in the descriptor, so a firstEntryIndex sent as
        // any other number type is unequal and fails.
        if (raw.opt("firstEntryIndex") != descriptor.firstEntryIndex) fail("flame2_series_block_entries_invalid")
        val boundaries = longs(rawValue(raw, "boundaries", "flame2_series_block_boundaries_invalid"))
        // A block of n entries needs n+1 boundaries that span exactly the descriptor's range and
        // rise strictly. For example, entryCount 3 needs 4 boundaries, from
        // firstBoundaryEpochMillis to endBoundaryEpochMillisExclusive.
        if (boundaries.size != descriptor.entryCount + 1 ||
            boundaries.first() != descriptor.firstBoundaryEpochMillis ||
            boundaries.last() != descriptor.endBoundaryEpochMillisExclusive ||
            (1 until boundaries.size).any { boundaries[it] <= boundaries[it - 1] }
        ) fail("flame2_series_block_boundaries_invalid")
        val compressedSha256 = hash(raw, "compressedSha256")
        val contentHash = hash(raw, "contentHash")
        val encoded = string(raw, "encodedChunk", "flame2_series_block_chunk_invalid")
        val compressed = runCatching { Base64.getDecoder().decode(encoded) }.getOrElse { fail("flame2_series_block_chunk_invalid") }
        // The declared digest must equal both the descriptor's digest and the digest of the
        // decoded bytes. Bytes that differ from what the manifest names are rejected before any
        // inflation.
        if (!sameHash(compressedSha256, descriptor.compressedSha256) || !sameHash(compressedSha256, sha256(compressed))) {
            fail("flame2_series_block_compressed_hash_mismatch")
        }
        // Inflation runs only after the compressed digest matched, and it is bounded by
        // MAX_BLOCK_TEXT.
        val text = inflate(compressed)
        // The content digest is taken over the inflated UTF-8 text, before any JSON parsing.
        if (!sameHash(contentHash, descriptor.contentHash) || !sameHash(contentHash, sha256(text.toByteArray(Charsets.UTF_8)))) {
            fail("flame2_series_block_content_hash_mismatch")
        }
        val array = runCatching { JSONArray(text) }.getOrElse { fail("flame2_series_block_entries_invalid") }
        if (array.length() != descriptor.entryCount) fail("flame2_series_block_entries_invalid")
        val entries = List(array.length()) { offset ->
            val entry = array.optJSONObject(offset) ?: fail("flame2_series_block_entries_invalid")
            // Each entry is checked with its global index, the block start plus the offset, and
            // its own start boundary. For example, offset 2 in a block starting at entry 120 is
            // checked as entry 122 with boundaries[2].
            AwakeFlame2DataBridge.validateTimelineEntry(entry, descriptor.firstEntryIndex + offset, boundaries[offset], manifest.zoneId)
            entry
        }
        // seriesId comes from the manifest, because a block carries none.
        return ThreeEndFlame2SeriesBlock(
            seriesId = manifest.seriesId,
            index = index,
            firstEntryIndex = descriptor.firstEntryIndex,
            boundaries = boundaries,
            encodedChunk = encoded,
            compressedSha256 = compressedSha256,
            contentHash = contentHash,
            entries = entries,
            raw = raw,
        )
    }

    private fun descriptors(raw: JSONObject): List<ThreeEndFlame2BlockDescriptor> {
        val array = rawValue(raw, "blocks", "flame2_series_blocks_invalid") as? JSONArray ?: fail("flame2_series_blocks_invalid")
        // There must be between 1 and CHUNK_COUNT descriptors, so an empty blocks array fails.
        if (array.length() !in 1..ThreeEndFlame2TimelineEnvelope.CHUNK_COUNT) fail("flame2_series_blocks_invalid")
        var expectedFirst = 0
        // expectedFirst holds the next entry index. expectedBoundary is null only for the first
        // descriptor, which has no earlier end to meet.
        var expectedBoundary: Long? = null
        val blocks = List(array.length()) { index ->
            val item = array.optJSONObject(index) ?: fail("flame2_series_blocks_invalid")
            if (keys(item) != DESCRIPTOR_FIELDS) fail("flame2_series_blocks_invalid")
            val descriptor = ThreeEndFlame2BlockDescriptor(
                index = item.opt("index") as? Int ?: fail("flame2_series_blocks_invalid"),
                firstEntryIndex = item.opt("firstEntryIndex") as? Int ?: fail("flame2_series_blocks_invalid"),
                entryCount = item.opt("entryCount") as? Int ?: fail("flame2_series_blocks_invalid"),
                firstBoundaryEpochMillis = (item.opt("firstBoundaryEpochMillis") as? Number)?.toLong() ?: fail("flame2_series_blocks_invalid"),
                endBoundaryEpochMillisExclusive = (item.opt("endBoundaryEpochMillisExclusive") as? Number)?.toLong() ?: fail("flame2_series_blocks_invalid"),
                compressedSha256 = hash(item, "compressedSha256"),
                contentHash = hash(item, "contentHash"),
            )
            // Blocks are numbered in order, cover the entries from 0 without gaps and touch at
            // their boundaries.
            if (descriptor.index != index || descriptor.firstEntryIndex != expectedFirst || descriptor.entryCount < 1 ||
                descriptor.endBoundaryEpochMillisExclusive <= descriptor.firstBoundaryEpochMillis ||
                (expectedBoundary != null && descriptor.firstBoundaryEpochMillis != expectedBoundary)
            ) fail("flame2_series_blocks_invalid")
            // For example, counts of 60, 60 and 45 require firstEntryIndex values of 0, 60 and
            // 120, and they give a total of 165.
            expectedFirst += descriptor.entryCount
            expectedBoundary = descriptor.endBoundaryEpochMillisExclusive
            descriptor
        }
        // The sum of all entry counts must fall within the envelope's range of entry counts.
        if (expectedFirst !in ThreeEndFlame2TimelineEnvelope.MIN_ENTRY_COUNT..ThreeEndFlame2TimelineEnvelope.MAX_ENTRY_COUNT) {
            fail("flame2_series_entry_count_invalid")
        }
        return blocks
    }

    internal fun id(raw: JSONObject, key: String): String =
        string(raw, key, "flame2_series_${key}_invalid").takeIf { ID.matches(it) } ?: fail("flame2_series_${key}_invalid")

    internal fun hash(raw: JSONObject, key: String): String =
        string(raw, key, "flame2_series_${key}_invalid").takeIf { HASH.matches(it) } ?: fail("flame2_series_${key}_invalid")

    internal fun time(raw: JSONObject, key: String): OffsetDateTime =
        runCatching { OffsetDateTime.parse(string(raw, key, "flame2_series_${key}_invalid")) }
            .getOrElse { fail("flame2_series_${key}_invalid") }

    internal fun longs(value: Any?): LongArray {
        val array = value as? JSONArray ?: fail("flame2_timeline_boundaries_invalid")
        if (array.length() < 2) fail("flame2_timeline_boundaries_invalid")
        // At least two boundaries, which means at least one entry, are required. Only Int or Long
        // elements are accepted, so 1.5 or a numeric string fails.
        return LongArray(array.length()) { (array.get(it) as? Number)?.takeIf { n -> n is Int || n is Long }?.toLong() ?: fail("flame2_timeline_boundaries_invalid") }
    }

    internal fun inflate(compressed: ByteArray): String =
        ThreeEndStreamingJson.LimitedInputStream(GZIPInputStream(ByteArrayInputStream(compressed)), MAX_BLOCK_TEXT, "flame2_series_block_too_large")
            .use { it.readBytes() }.toString(Charsets.UTF_8)

    internal fun sha256(text: String): String = sha256(text.toByteArray(Charsets.UTF_8))

    internal fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
