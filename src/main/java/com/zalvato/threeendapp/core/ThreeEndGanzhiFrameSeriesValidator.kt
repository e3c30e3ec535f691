/*
 * Validates a ganzhi frame series in stages. validateManifest checks the manifest's exact key set,
 * owner, zone, time window, fragment descriptors and content hash, and returns a typed manifest.
 * validateFragment then checks a fragment against the descriptor at its own index in that
 * manifest. validatePacked first requires the packed bytes to match pins bound to the same
 * manifest. validateComplete needs a fragment for every descriptor index and checks each one
 * again. Every rejection calls fail with a snake_case code, and primitive reads, hashing and
 * inflating go to ThreeEndFlame2TimelineSeriesValidator.
 */
package com.zalvato.threeendapp.core

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks a ganzhi frame series: the manifest (contentHash = SHA-256 of its canonical JSON without
 * contentHash), each fragment against its descriptor (contentHash = SHA-256 of the fragment's
 * canonical JSON), packed fragments against their pins, and the minute entries they hold.
 */
internal object ThreeEndGanzhiFrameSeriesValidator {
    /**
     * Each key set below is compared with equals against an object's keys, so one missing or extra
     * key rejects the object.
     */
    private val MANIFEST_FIELDS = setOf(
        "seriesId", "userId", "applicationId", "infoRevision", "infoHash", "informationNumber",
        "permissionLevel", "ruleVersion", "engineVersion", "dataVersion", "configHash",
        "timelineBasisHash", "locationHash", "zoneId", "generatedAt", "effectiveFrom", "effectiveUntil",
        "validUntil", "entryCount", "defaultLeadMinutes", "userGroup", "fragments", "contentHash",
    )
    private val DESCRIPTOR_FIELDS = setOf(
        "index", "firstEntryIndex", "entryCount", "firstBoundaryEpochMillis",
        "endBoundaryEpochMillisExclusive", "contentHash",
    )
    private val FRAGMENT_FIELDS = setOf("index", "boundaries", "entries")
    private val ENTRY_FIELDS = setOf("standardTime", "trueSolarTime", "timeDifferenceText", "pillars", "frames")
    /**
     * Keys of one frame node, the value under each FRAME_KEYS entry of an entry's frames object.
     */
    private val NODE_FIELDS = setOf("glyph", "automaticMagenta", "magenta", "black", "frameState")

    /** Frame keys of one entry: the stem and the branch of each of the six pillars. */
    val FRAME_KEYS: List<String> = (0 until 6).flatMap { listOf("stem$it", "branch$it") }
    /**
     * Renders an entry's boundary in the manifest zone to seconds; standardTime must equal this
     * text exactly.
     */
    private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    /**
     * Upper bound on the span from generatedAt to validUntil; exactly 72 hours passes.
     */
    private val MAX_VALIDITY: Duration = Duration.ofHours(72)

    fun sameHash(a: String, b: String): Boolean = ThreeEndFlame2TimelineSeriesValidator.sameHash(a, b)

    /**
     * Checks run in a fixed order: key set, then owner, then zone, then times, then descriptors
     * and counts, then lead, then hash. A manifest with wrong keys therefore fails on keys before
     * ownership is read.
     */
    fun validateManifest(raw: JSONObject, expectedUserId: String): ThreeEndGanzhiFrameSeriesManifest {
        if (keys(raw) != MANIFEST_FIELDS) fail("ganzhi_frame_series_manifest_fields_invalid")
        val userId = ThreeEndFlame2TimelineSeriesValidator.id(raw, "userId")
        if (userId != expectedUserId) fail("ganzhi_frame_series_owner_mismatch")
        // Any exception from reading or parsing the zone id, including an unknown region, ends in
        // the same zone code.
        val zoneId = runCatching { ZoneId.of(string(raw, "zoneId", "ganzhi_frame_series_zone_invalid")) }
            .getOrElse { fail("ganzhi_frame_series_zone_invalid") }
        val times = listOf("generatedAt", "effectiveFrom", "effectiveUntil", "validUntil")
            .associateWith { ThreeEndFlame2TimelineSeriesValidator.time(raw, it) }
        // generatedAt 10:00 with validUntil 10:00 three days later gives exactly 72 hours and
        // passes; one second later fails, as does a zero or negative span. effectiveUntil must
        // also be strictly after effectiveFrom.
        val validity = Duration.between(times.getValue("generatedAt"), times.getValue("validUntil"))
        if (validity.isNegative || validity.isZero || validity > MAX_VALIDITY ||
            times.getValue("effectiveUntil") <= times.getValue("effectiveFrom")
        ) fail("ganzhi_frame_series_time_relationship_invalid")
        val fragments = descriptors(raw)
        // The topology check runs before first() and last() below, which would throw on an empty
        // list.
        ThreeEndGanzhiFrameSeriesTopology.validate(fragments)
        // Only a value that JSONObject holds as an Int passes; a fractional or Long value is
        // rejected.
        val entryCount = raw.opt("entryCount") as? Int ?: fail("ganzhi_frame_series_entry_count_invalid")
        // Descriptors must add up to entryCount and cover exactly the effective window. For
        // example, counts 60 and 60 need entryCount 120, the first descriptor must start at
        // effectiveFrom's epoch millis, and the last must end at effectiveUntil's.
        if (entryCount != fragments.sumOf { it.entryCount } ||
            fragments.first().firstBoundaryEpochMillis != times.getValue("effectiveFrom").toInstant().toEpochMilli() ||
            fragments.last().endBoundaryEpochMillisExclusive != times.getValue("effectiveUntil").toInstant().toEpochMilli()
        ) fail("ganzhi_frame_series_entry_count_invalid")
        val lead = raw.opt("defaultLeadMinutes") as? Int
        // A null or non-Int lead and a value outside the topology's display lead set share one
        // code.
        if (lead == null || lead !in ThreeEndGanzhiFrameSeriesTopology.DISPLAY_LEAD_MINUTES) fail("ganzhi_frame_series_lead_invalid")
        val contentHash = ThreeEndFlame2TimelineSeriesValidator.hash(raw, "contentHash")
        // The hash is taken over the canonical JSON with contentHash itself skipped, so the stored
        // value cannot take part in its own hash.
        if (!sameHash(contentHash, ThreeEndFlame2TimelineSeriesValidator.sha256(canonical(raw, "contentHash")))) {
            fail("ganzhi_frame_series_content_hash_mismatch")
        }
        // Some checks, such as a positive infoRevision and a well-formed userGroup, run only here,
        // after the hash has matched. The four times are kept as their raw strings.
        return ThreeEndGanzhiFrameSeriesManifest(
            raw = raw,
            seriesId = ThreeEndFlame2TimelineSeriesValidator.id(raw, "seriesId"),
            userId = userId,
            applicationId = ThreeEndFlame2TimelineSeriesValidator.id(raw, "applicationId"),
            infoRevision = (raw.opt("infoRevision") as? Int)?.takeIf { it > 0 } ?: fail("ganzhi_frame_series_info_revision_invalid"),
            infoHash = ThreeEndFlame2TimelineSeriesValidator.hash(raw, "infoHash"),
            informationNumber = string(raw, "informationNumber", "ganzhi_frame_series_information_number_invalid"),
            permissionLevel = ThreeEndFlame2TimelineSeriesValidator.id(raw, "permissionLevel"),
            ruleVersion = ThreeEndFlame2TimelineSeriesValidator.id(raw, "ruleVersion"),
            engineVersion = ThreeEndFlame2TimelineSeriesValidator.id(raw, "engineVersion"),
            dataVersion = ThreeEndFlame2TimelineSeriesValidator.id(raw, "dataVersion"),
            configHash = ThreeEndFlame2TimelineSeriesValidator.hash(raw, "configHash"),
            timelineBasisHash = ThreeEndFlame2TimelineSeriesValidator.hash(raw, "timelineBasisHash"),
            locationHash = ThreeEndFlame2TimelineSeriesValidator.hash(raw, "locationHash"),
            zoneId = zoneId,
            generatedAt = raw.getString("generatedAt"),
            effectiveFrom = raw.getString("effectiveFrom"),
            effectiveUntil = raw.getString("effectiveUntil"),
            validUntil = raw.getString("validUntil"),
            entryCount = entryCount,
            defaultLeadMinutes = lead,
            userGroup = group(rawValue(raw, "userGroup", "ganzhi_frame_series_user_group_invalid")),
            fragments = fragments,
            contentHash = contentHash,
        )
    }

    /**
     * The descriptor is picked by the fragment's own index field, and the fragment's canonical
     * text must hash to that descriptor's contentHash. Boundaries and entries are then checked
     * against the descriptor's counts and edges.
     */
    fun validateFragment(manifest: ThreeEndGanzhiFrameSeriesManifest, raw: JSONObject): ThreeEndGanzhiFrameSeriesFragment {
        if (keys(raw) != FRAGMENT_FIELDS) fail("ganzhi_frame_series_fragment_fields_invalid")
        val index = raw.opt("index") as? Int ?: fail("ganzhi_frame_series_fragment_index_invalid")
        // getOrNull rejects a negative index or one past the last descriptor.
        val descriptor = manifest.fragments.getOrNull(index) ?: fail("ganzhi_frame_series_fragment_index_invalid")
        // No key is skipped here: the descriptor's hash covers the whole fragment.
        val text = canonical(raw, null)
        if (!sameHash(descriptor.contentHash, ThreeEndFlame2TimelineSeriesValidator.sha256(text))) {
            fail("ganzhi_frame_series_fragment_hash_mismatch")
        }
        val boundaries = ThreeEndFlame2TimelineSeriesValidator.longs(rawValue(raw, "boundaries", "ganzhi_frame_series_fragment_boundaries_invalid"))
        // N entries need N+1 boundaries, because each entry starts at boundaries[i] and ends at
        // boundaries[i+1]. For example, 3 entries need 4 strictly increasing values such as 0,
        // 60000, 120000, 180000, with the first and last equal to the descriptor's edges.
        if (boundaries.size != descriptor.entryCount + 1 ||
            boundaries.first() != descriptor.firstBoundaryEpochMillis ||
            boundaries.last() != descriptor.endBoundaryEpochMillisExclusive ||
            (1 until boundaries.size).any { boundaries[it] <= boundaries[it - 1] }
        ) fail("ganzhi_frame_series_fragment_boundaries_invalid")
        val array = rawValue(raw, "entries", "ganzhi_frame_series_fragment_entries_invalid") as? JSONArray
            ?: fail("ganzhi_frame_series_fragment_entries_invalid")
        if (array.length() != descriptor.entryCount) fail("ganzhi_frame_series_fragment_entries_invalid")
        // Entry offset i is checked against boundaries[i], its start instant, in the manifest's
        // zone.
        val entries = List(array.length()) { offset ->
            entry(array.optJSONObject(offset) ?: fail("ganzhi_frame_series_entry_invalid"), boundaries[offset], manifest.zoneId)
        }
        // storedText keeps the exact canonical text whose hash matched the descriptor.
        return ThreeEndGanzhiFrameSeriesFragment(raw, index, boundaries.toList(), entries).also { it.storedText = text }
    }

    /** A packed fragment must match its pin byte for byte before it is inflated and checked. */
    fun validatePacked(
        manifest: ThreeEndGanzhiFrameSeriesManifest,
        pins: ThreeEndGanzhiFramePackedPins,
        packed: ThreeEndGanzhiFramePackedFragment,
    ): ThreeEndGanzhiFrameSeriesFragment {
        // Bytes are matched to their pin before inflating, so bytes that don't match are never
        // decompressed.
        requirePinned(manifest, pins, packed)
        val fragment = validateFragment(manifest, JSONObject(ThreeEndFlame2TimelineSeriesValidator.inflate(packed.packed)))
        // validateFragment chose its descriptor by the index inside the JSON; that index must also
        // equal the index the packed wrapper claims.
        if (fragment.index != packed.index) fail("ganzhi_frame_series_fragment_index_invalid")
        return fragment
    }

    /** The packed bytes are exactly the ones the pins of this manifest name; nothing is inflated. */
    fun requirePinned(
        manifest: ThreeEndGanzhiFrameSeriesManifest,
        pins: ThreeEndGanzhiFramePackedPins,
        packed: ThreeEndGanzhiFramePackedFragment,
    ) {
        // Pins must name the same series and the same manifest content hash.
        if (pins.seriesId != manifest.seriesId || !sameHash(pins.manifestContentHash, manifest.contentHash)) {
            fail("ganzhi_frame_series_pins_mismatch")
        }
        // The pin at position packed.index must also carry that index, so a reordered pin list
        // fails.
        val pin = pins.fragments.getOrNull(packed.index)?.takeIf { it.index == packed.index }
            ?: fail("ganzhi_frame_series_pin_missing")
        // The cheap length check runs first; the SHA-256 is computed only on matching lengths.
        if (packed.packed.size != pin.packedLength ||
            !sameHash(pin.packedSha256, ThreeEndFlame2TimelineSeriesValidator.sha256(packed.packed))
        ) fail("ganzhi_frame_series_pin_mismatch")
    }

    fun validateComplete(
        manifest: ThreeEndGanzhiFrameSeriesManifest,
        fragments: List<ThreeEndGanzhiFrameSeriesFragment>,
    ): ThreeEndGanzhiFrameSeries {
        val ordered = fragments.sortedWith(FragmentIndexComparator())
        // The sorted indices must be exactly 0 until the descriptor count. For example, with three
        // descriptors, fragments 0, 2, 2 give [0, 2, 2], which differs from [0, 1, 2] and fails,
        // so gaps and duplicates are both rejected.
        if (ordered.map { it.index } != manifest.fragments.indices.toList()) fail("ganzhi_frame_series_fragments_incomplete")
        // Each fragment is validated again from its raw JSON against this manifest, so the result
        // does not depend on how the given fragments were built.
        return ThreeEndGanzhiFrameSeries(manifest, ordered.map { validateFragment(manifest, it.raw) })
    }

    /**
     * The same canonical form is used for the manifest hash, with contentHash skipped, and for the
     * fragment hash, with nothing skipped.
     */
    internal fun canonical(raw: JSONObject, skipKey: String?): String =
        ThreeEndCanonicalJson.canonicalObject(raw, skipKey, "ganzhi_frame_series_value_invalid")

    private fun entry(raw: JSONObject, boundary: Long, zoneId: ZoneId): ThreeEndGanzhiFrameMinuteEntry {
        if (keys(raw) != ENTRY_FIELDS) fail("ganzhi_frame_series_entry_invalid")
        val standardTime = string(raw, "standardTime", "ganzhi_frame_series_entry_invalid")
        // For example, boundary 0 in zone UTC must read "1970-01-01 00:00:00".
        if (standardTime != TIME.format(Instant.ofEpochMilli(boundary).atZone(zoneId))) fail("ganzhi_frame_series_entry_time_mismatch")
        val frames = rawValue(raw, "frames", "ganzhi_frame_series_entry_invalid") as? JSONObject ?: fail("ganzhi_frame_series_entry_invalid")
        // frames needs exactly the twelve keys stem0 to branch5; each value is then read as a node
        // with exactly NODE_FIELDS.
        if (keys(frames) != FRAME_KEYS.toSet()) fail("ganzhi_frame_series_entry_invalid")
        return ThreeEndGanzhiFrameMinuteEntry(
            standardTime = standardTime,
            trueSolarTime = string(raw, "trueSolarTime", "ganzhi_frame_series_entry_invalid"),
            timeDifferenceText = string(raw, "timeDifferenceText", "ganzhi_frame_series_entry_invalid"),
            pillars = pillars(rawValue(raw, "pillars", "ganzhi_frame_series_entry_invalid")),
            frames = FRAME_KEYS.associateWith { key ->
                val node = frames.optJSONObject(key)?.takeIf { keys(it) == NODE_FIELDS } ?: fail("ganzhi_frame_series_node_invalid")
                // The three flags must be JSON booleans; a string such as "true" is rejected.
                ThreeEndGanzhiFrameNode(
                    glyph = string(node, "glyph", "ganzhi_frame_series_node_invalid"),
                    automaticMagenta = node.opt("automaticMagenta") as? Boolean ?: fail("ganzhi_frame_series_node_invalid"),
                    magenta = node.opt("magenta") as? Boolean ?: fail("ganzhi_frame_series_node_invalid"),
                    black = node.opt("black") as? Boolean ?: fail("ganzhi_frame_series_node_invalid"),
                    frameState = string(node, "frameState", "ganzhi_frame_series_node_invalid"),
                )
            },
        )
    }

    /**
     * A user group is six labels, six legal pillars and six stem/branch pairs; any other shape
     * fails with the user group code.
     */
    private fun group(value: Any?): ThreeEndGanzhiFrameGroup {
        val raw = value as? JSONObject ?: fail("ganzhi_frame_series_user_group_invalid")
        if (keys(raw) != setOf("labels", "pillars", "frames")) fail("ganzhi_frame_series_user_group_invalid")
        // labels and frames must each have exactly six elements, and every label must be a string.
        val labels = raw.optJSONArray("labels")?.takeIf { it.length() == 6 } ?: fail("ganzhi_frame_series_user_group_invalid")
        val frames = raw.optJSONArray("frames")?.takeIf { it.length() == 6 } ?: fail("ganzhi_frame_series_user_group_invalid")
        return ThreeEndGanzhiFrameGroup(
            labels = List(6) { labels.get(it) as? String ?: fail("ganzhi_frame_series_user_group_invalid") },
            pillars = pillars(raw.opt("pillars")),
            frames = List(6) {
                val frame = frames.optJSONObject(it)?.takeIf { f -> keys(f) == setOf("stem", "branch") }
                    ?: fail("ganzhi_frame_series_user_group_invalid")
                ThreeEndGanzhiFramePair(
                    string(frame, "stem", "ganzhi_frame_series_user_group_invalid"),
                    string(frame, "branch", "ganzhi_frame_series_user_group_invalid"),
                )
            },
        )
    }

    /**
     * Exactly six strings, each of which must be a member of LEGAL_GANZHI.
     */
    private fun pillars(value: Any?): List<String> {
        val array = (value as? JSONArray)?.takeIf { it.length() == 6 } ?: fail("ganzhi_frame_series_pillars_invalid")
        return List(6) { index ->
            (array.get(index) as? String)?.takeIf { it in ThreeEndFlame2PayloadValidator.LEGAL_GANZHI }
                ?: fail("ganzhi_frame_series_pillars_invalid")
        }
    }

    /**
     * Only each descriptor's key set and field types are checked here; the order and continuity
     * between descriptors are left to ThreeEndGanzhiFrameSeriesTopology.validate. Boundaries
     * accept any JSON number, converted to Long, while the index and counts must be Int.
     */
    private fun descriptors(raw: JSONObject): List<ThreeEndGanzhiFrameFragmentDescriptor> {
        val array = rawValue(raw, "fragments", "ganzhi_frame_series_fragment_count_invalid") as? JSONArray
            ?: fail("ganzhi_frame_series_fragment_count_invalid")
        return List(array.length()) { index ->
            val item = array.optJSONObject(index)?.takeIf { keys(it) == DESCRIPTOR_FIELDS }
                ?: fail("ganzhi_frame_series_fragment_entries_invalid")
            ThreeEndGanzhiFrameFragmentDescriptor(
                index = item.opt("index") as? Int ?: fail("ganzhi_frame_series_fragment_index_invalid"),
                firstEntryIndex = item.opt("firstEntryIndex") as? Int ?: fail("ganzhi_frame_series_fragment_entries_invalid"),
                entryCount = item.opt("entryCount") as? Int ?: fail("ganzhi_frame_series_fragment_entries_invalid"),
                firstBoundaryEpochMillis = (item.opt("firstBoundaryEpochMillis") as? Number)?.toLong() ?: fail("ganzhi_frame_series_fragment_boundary_invalid"),
                endBoundaryEpochMillisExclusive = (item.opt("endBoundaryEpochMillisExclusive") as? Number)?.toLong() ?: fail("ganzhi_frame_series_fragment_boundary_invalid"),
                contentHash = ThreeEndFlame2TimelineSeriesValidator.hash(item, "contentHash"),
            )
        }
    }
}
