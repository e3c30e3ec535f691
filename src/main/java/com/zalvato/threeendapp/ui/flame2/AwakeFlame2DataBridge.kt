/*
 * Finds the minute entry for the trusted server time, or for a given time, in the active flame2
 * timeline series. If no valid series manifest is loaded, it falls back to the FLAME2 data
 * package's chunked timeline envelope. It merges that entry's changing values with the package's
 * fixed view for the resolved layer/mode/axis, plus ganzhi frame groups and the matching location
 * clock, into a Flame2Snapshot. `read` stores the result in `cached` with the hashes and
 * generations it came from, and `readCached` hands it back only while those still match. Every
 * successful lookup in `resolve` replaces `timeline`, which `entryBoundariesAfter` walks. Local
 * selection writes and location changes drop `cached` so the next `read` rebuilds it.
 */
package com.zalvato.threeendapp.ui.flame2

import android.content.Context
import android.content.SharedPreferences
import com.zalvato.threeendapp.core.ThreeEndDataPackageLane
import com.zalvato.threeendapp.core.ThreeEndDataPackageStore
import com.zalvato.threeendapp.core.ThreeEndFlame2PayloadValidator
import com.zalvato.threeendapp.core.ThreeEndFlame2TimelineEnvelope
import com.zalvato.threeendapp.core.ThreeEndFlame2TimelineEnvelopeValidator
import com.zalvato.threeendapp.core.ThreeEndFlame2TimelineSeriesStore
import com.zalvato.threeendapp.core.ThreeEndFlame2TimelineSeriesValidator
import com.zalvato.threeendapp.core.ThreeEndFlameBaseline
import com.zalvato.threeendapp.core.ThreeEndGanzhiFrameMinuteEntry
import com.zalvato.threeendapp.core.ThreeEndGanzhiFrameSeriesStore
import com.zalvato.threeendapp.core.ThreeEndGanzhiFrameSnapshot
import com.zalvato.threeendapp.core.ThreeEndGanzhiFrameSource
import com.zalvato.threeendapp.core.ThreeEndGanzhiGroupSwitch
import com.zalvato.threeendapp.core.ThreeEndLocationLaneBindingPolicy
import com.zalvato.threeendapp.core.ThreeEndLocationTrueSolarStore
import com.zalvato.threeendapp.core.ThreeEndRuntimeLocationBasisStore
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import com.zalvato.threeendapp.core.ThreeEndTrustedServerClock
import com.zalvato.threeendapp.core.fail
import com.zalvato.threeendapp.core.keys
import com.zalvato.threeendapp.core.string
import com.zalvato.threeendapp.core.timelineBasisHash
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The energy page's view of the committed flame2 data: the minute entry at the trusted server
 * time (from the active flame2 series, else the FLAME2 package), shown in the layer/axis/mode that
 * [ThreeEndFlameBaseline] allows, with the ganzhi frame groups and the confirmed location clock.
 */
object AwakeFlame2DataBridge {
    /**
     * All defaults make a not-ready snapshot with ready false and empty groups; only `build`
     * returns one with ready set to true.
     */
    data class Flame2Snapshot(
        val ready: Boolean = false,
        val ganzhiGroupsReady: Boolean = false,
        val statusText: String = "",
        val trueSolarTimeText: String = "",
        val trueSolarDateTimeText: String = "",
        val standardTimeText: String = "",
        val timeDifferenceText: String = "",
        val locationText: String = "",
        val selectedPillarCode: String = "",
        val selectedPillarLabel: String = "",
        val stateModeCode: String = "",
        val stateModeLabel: String = "",
        val axisCode: String = "",
        val axisLabel: String = "",
        val changshengState: String = "",
        val calculationDetails: String = "",
        val focusZone: String = ThreeEndFlameBaseline.FOCUS_DEFAULT,
        val dataSourceText: String = "",
        val dataValidityText: String = "",
        val dataStateText: String = "",
        val mainGlyph: Char? = null,
        val keStateGlyph: Char? = null,
        val mainOriginalValue: Double? = null,
        val mainStateValue: Double? = null,
        val keStateValue: Double? = null,
        val changshengPercent: Double? = null,
        val flameDrivingValue: Double? = null,
        /** 0..1, drives the flame height. */
        val flameEnergy: Float = 0f,
        val pillars: List<String> = emptyList(),
        val ringValues: List<RingValue> = emptyList(),
        val zones: List<ZoneValue> = emptyList(),
        val userGanzhiGroup: GanzhiGroup = EMPTY_GROUP,
        val dynamicGanzhiGroup: GanzhiGroup = EMPTY_GROUP,
        val preposedGanzhiGroup: GanzhiGroup = EMPTY_GROUP,
        val confirmedLocationClock: WatchConfirmedLocationClock? = null,
    )

    /**
     * One element of a view's ringValues array, copied field by field in `build`. glyph and value
     * are null when the JSON key is missing or is not a string.
     */
    data class RingValue(
        val code: String,
        val label: String,
        val ganzhi: String,
        val glyph: Char?,
        val value: Double?,
        val frameSelected: Boolean,
        val polarity: String,
        val element: String,
    )

    /**
     * Ratios become 0f when their string is missing or not a number. definitionReady is always
     * true for zones built here.
     */
    data class ZoneValue(
        val code: String,
        val label: String,
        val ganzhi: String,
        val glyph: Char?,
        val element: String,
        val lowerElement: String,
        val originalValue: Double?,
        val originalRatio: Float,
        val lowerValue: Double?,
        val lowerRatio: Float,
        val lowerDirection: Int,
        val leftGreen: Boolean,
        val rightGreen: Boolean,
        val definitionReady: Boolean,
        val relativeIcon: String,
        val relativeLabel: String,
        val lowerKeRelativeIcon: String,
        val evidence: String,
    )

    /**
     * In groups built by `group`, frames has six items, one per pillar position, each holding the
     * stem and branch frame states.
     */
    data class GanzhiGroup(val pillars: List<String>, val frames: List<GanzhiFrameState>)

    /** Frame-state strings of one pillar's stem and branch (see ThreeEndGanzhiFrameVisualPolicy). */
    data class GanzhiFrameState(val stem: String, val branch: String)

    /**
     * Name, hash, longitude and zone come from the active signed location package. The three clock
     * texts come from the same snapshot as the other fields, so they agree with its
     * standardTimeText and trueSolarTimeText.
     */
    data class WatchConfirmedLocationClock(
        val locationName: String,
        val locationHash: String,
        val longitude: String,
        val timeZoneId: String?,
        val standardTimeText: String,
        val trueSolarTimeText: String,
        val timeDifferenceText: String,
    )

    /** The binding of the timeline a snapshot came from; ganzhi frames must carry the same. */
    data class VerifiedTimelineState(
        val applicationId: String,
        val infoRevision: Int?,
        val infoHash: String,
        val permissionLevel: String,
        val ruleVersion: String?,
        val engineVersion: String?,
        val dataVersion: String?,
        val locationHash: String,
    )

    /**
     * Used whenever no frames snapshot was selected or the chosen frame entry is absent.
     */
    private val EMPTY_GROUP = GanzhiGroup(emptyList(), emptyList())
    /**
     * Private preferences that hold the page's own layer/axis/mode/focus choice. `build` ignores
     * them unless the stored KEY_USER equals the current user.
     */
    private const val PREFS = "three_end_flame2_local_selection_v1"
    private const val KEY_USER = "user_id"
    private const val KEY_LAYER = "layer"
    private const val KEY_AXIS = "axis"
    private const val KEY_MODE = "mode"
    private const val KEY_FOCUS = "focus_zone"
    /**
     * Status text for every case where `read` produces no snapshot: no user, no covering timeline,
     * or an exception.
     */
    private const val NOT_READY_TEXT = "等待有效72小时数据包"
    /**
     * Used both to format the boundary that standardTime must equal exactly and to parse
     * trueSolarTime. Entries must therefore use this exact shape to the second.
     */
    private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss")
    /**
     * A sign followed by hh:mm:ss, with minutes and seconds from 00 to 59. For example,
     * "+00:12:34" matches, while "00:12:34" (no sign) and "+0:12:34" (one-digit hour) do not.
     */
    private val TIME_DIFFERENCE = Regex("^([+-])([0-9]{2}):([0-5][0-9]):([0-5][0-9])$")
    /**
     * An entry's key set must equal this set exactly, so a missing or extra field fails
     * validation.
     */
    private val ENTRY_FIELDS = setOf("standardTime", "trueSolarTime", "timeDifferenceText", "pillars", "views")
    /**
     * The changing fields each view carries per minute. The fixed fields come from the package's
     * flame2.views object instead.
     */
    private val VIEW_VALUE_FIELDS = setOf("mainGlyph", "mainStateValue", "flameDrivingValue", "flameEnergy")

    /** What the last snapshot was read from, to tell whether it still holds. */
    private class Cached(
        val userId: String,
        val legacy: Boolean,
        val contentHash: String,
        val seriesGeneration: Long,
        val legacyGeneration: Long,
        val applicationId: String,
        val zoneId: String,
        val locationHash: String,
        val snapshot: Flame2Snapshot,
    )

    /** The timeline last read, in segments (series blocks, or the whole package timeline). */
    private class Timeline(val segments: Int, val segmentAt: (Long) -> Int, val boundaries: (Int) -> LongArray?)

    /**
     * Replaced as a whole object, and Volatile so readers on other threads see the latest
     * reference.
     */
    @Volatile private var cached: Cached? = null
    /**
     * Set by every `resolve` that finds a covering entry, including `readAt` and
     * `confirmedLocationClock` calls that do not remember the snapshot. It therefore reflects the
     * last lookup, not only the last `read`.
     */
    @Volatile private var timeline: Timeline? = null
    /**
     * The expected SHA-256 of one package chunk, paired with that chunk's validated entries. It is
     * stored only after the whole chunk passes, and at most one chunk is held.
     */
    @Volatile private var decodedChunk: Pair<String, List<JSONObject>>? = null

    /** The snapshot now; a not-ready snapshot (with a status text) when nothing valid is committed. */
    fun read(ctx: Context): Flame2Snapshot {
        val app = ctx.applicationContext
        // Without a non-blank user id there is nothing to look up.
        val userId = userId(app) ?: return Flame2Snapshot(statusText = NOT_READY_TEXT)
        // Any exception from `resolve` (failed validation, missing JSON key) and a null result
        // (time not covered) both become the not-ready snapshot.
        return runCatching { resolve(app, userId, null, remember = true) }.getOrNull()
            ?: Flame2Snapshot(statusText = NOT_READY_TEXT)
    }

    /** The last snapshot read, while it is still bound to the active package and location. */
    fun readCached(ctx: Context): Flame2Snapshot? {
        val app = ctx.applicationContext
        val state = cached ?: return null
        // A cache built for another user never answers for the current one.
        if (state.userId != userId(app)) return null
        // For a package-based snapshot, the active package's content hash is reloaded and
        // compared; a load error gives a null hash. The generations detect a newly activated
        // series or package cache.
        val bound = EnergyPageCacheBinding.boundToActivePackage(
            legacyState = state.legacy,
            stateContentHash = state.contentHash,
            stateSeriesGeneration = state.seriesGeneration,
            stateLegacyGeneration = state.legacyGeneration,
            activeLegacyContentHash = if (state.legacy) {
                runCatching { ThreeEndDataPackageStore(app, ThreeEndDataPackageLane.FLAME2).loadValid(state.userId)?.contentHash }.getOrNull()
            } else null,
            currentSeriesGeneration = ThreeEndFlame2TimelineSeriesStore(app).activeGeneration(),
            currentLegacyGeneration = ThreeEndDataPackageStore.cacheGeneration(ThreeEndDataPackageLane.FLAME2),
        )
        // Location basis: the signed location package's zone and hash, or else the runtime basis.
        // A different zone or hash discards the cached snapshot even when the data package is
        // unchanged.
        val basis = locationBasis(app, state.userId, state.applicationId)
        if (!bound || !EnergyPageCacheBinding.sameLocation(state.zoneId, state.locationHash, basis?.first, basis?.second)) return null
        return state.snapshot
    }

    /** The snapshot at [epochMillis], or null when no valid timeline covers it. */
    fun readAt(ctx: Context, epochMillis: Long): Flame2Snapshot? {
        val app = ctx.applicationContext
        // Unlike `read`, exceptions from `resolve` propagate here. The cache is left untouched,
        // but `timeline` is still replaced when an entry covers epochMillis.
        return resolve(app, userId(app) ?: return null, epochMillis, remember = false)
    }

    /** Up to [count] entry boundaries after [epochMillis], from the timeline read last. */
    fun entryBoundariesAfter(epochMillis: Long, count: Int): List<Long> {
        val current = timeline ?: return emptyList()
        // Starts at the segment that contains epochMillis; if no segment contains it, the result
        // is empty.
        var segment = current.segmentAt(epochMillis)
        if (segment < 0) return emptyList()
        val result = ArrayList<Long>()
        // Walks forward through segments until count boundaries are collected or a segment's
        // boundaries cannot be loaded.
        while (segment < current.segments && result.size < count) {
            val boundaries = current.boundaries(segment) ?: break
            // Keeps only boundaries strictly after epochMillis and strictly above the last one
            // kept, which drops repeats where blocks meet. For example, boundaries [0, 60000,
            // 120000] with epochMillis 30000 and count 2 give [60000, 120000].
            boundaries.forEach { if (it > epochMillis && result.size < count && (result.isEmpty() || it > result.last())) result += it }
            segment++
        }
        return result
    }

    /**
     * Resolves afresh without touching `cached`; any failure gives null.
     */
    fun confirmedLocationClock(ctx: Context, userId: String): WatchConfirmedLocationClock? =
        runCatching { resolve(ctx.applicationContext, userId, null, remember = false)?.confirmedLocationClock }.getOrNull()

    /** For example, 10 gives "前置10分钟". */
    fun displaySelectionLabel(minutes: Int): String = "前置${minutes}分钟"

    fun clearLocalSelection(ctx: Context) {
        // Clears all keys, including the stored user, so `build` ignores local choices until they
        // are saved again.
        prefs(ctx).edit().clear().apply()
        cached = null
    }

    fun keepLocalFocusZoneWithin(ctx: Context, options: List<String>) {
        // When no focus is stored there is nothing to check.
        val focus = prefs(ctx).getString(KEY_FOCUS, null) ?: return
        // Drops only a focus that is no longer offered; a valid focus and the other keys stay.
        if (focus !in options) {
            prefs(ctx).edit().remove(KEY_FOCUS).apply()
            cached = null
        }
    }

    /** The energy page's own choice; [ThreeEndFlameBaseline] decides whether it is honoured. */
    fun saveLocalSelection(ctx: Context, userId: String, layer: String?, axis: String?, mode: String?, focus: String?) {
        // Passing null for a value removes that key, so each argument either sets or clears its
        // choice.
        prefs(ctx).edit().putString(KEY_USER, userId).putString(KEY_LAYER, layer).putString(KEY_AXIS, axis)
            .putString(KEY_MODE, mode).putString(KEY_FOCUS, focus).apply()
        cached = null
    }

    /** Keeps the location the server confirmed until its signed true-solar package is active. */
    fun acceptRuntimeLocationBasis(ctx: Context, userId: String, location: JSONObject) {
        // A save failure is ignored, but the cache is still dropped, so `readCached` cannot return
        // a snapshot bound to the old location.
        runCatching { ThreeEndRuntimeLocationBasisStore(ctx.applicationContext).save(userId, location) }
        cached = null
    }

    /**
     * Clears all three caches, so the next lookup reloads the timeline and re-decodes and
     * re-hashes package chunks.
     */
    fun invalidateTimelineCache() {
        cached = null
        timeline = null
        decodedChunk = null
    }

    /**
     * One minute entry: its standard time must be [boundary] in [zoneId], with the true-solar time,
     * the time difference, six legal pillars and the changing values of all 16 views.
     */
    fun validateTimelineEntry(entry: JSONObject, index: Int, boundary: Long, zoneId: ZoneId) {
        // Every failure throws the same code with the entry's index, so the error names which
        // entry broke.
        val error = "flame2_timeline_entry_invalid:$index"
        if (keys(entry) != ENTRY_FIELDS) fail(error)
        // The entry must describe exactly its own boundary. For example, boundary 0 in UTC must
        // read "1970-01-01 00:00:00".
        if (string(entry, "standardTime", error) != TIME.format(Instant.ofEpochMilli(boundary).atZone(zoneId))) fail(error)
        // trueSolarTime is only checked for parsing; its value relative to standardTime is not
        // compared.
        runCatching { LocalDateTime.parse(string(entry, "trueSolarTime", error), TIME) }.getOrElse { fail(error) }
        if (!TIME_DIFFERENCE.matches(string(entry, "timeDifferenceText", error))) fail(error)
        val pillars = entry.opt("pillars") as? JSONArray ?: fail(error)
        // Exactly six pillars, and every one must be in the legal ganzhi set.
        if (pillars.length() != 6 || (0 until 6).any { pillars.opt(it) !in ThreeEndFlame2PayloadValidator.LEGAL_GANZHI }) fail(error)
        val views = entry.opt("views") as? JSONObject ?: fail(error)
        // The views object must hold exactly the payload validator's view keys, with no extras.
        if (keys(views) != ThreeEndFlame2PayloadValidator.VIEW_KEYS) fail(error)
        ThreeEndFlame2PayloadValidator.VIEW_KEYS.forEach { key ->
            val view = views.optJSONObject(key)?.takeIf { keys(it) == VIEW_VALUE_FIELDS } ?: fail(error)
            // The field checks are ThreeEndFlame2PayloadValidator's extension functions. The two
            // decimals are checked with nullable = true, while mainGlyph and flameEnergy are not.
            with(ThreeEndFlame2PayloadValidator) {
                view.glyph("mainGlyph")
                view.decimal("mainStateValue", nullable = true)
                view.decimal("flameDrivingValue", nullable = true)
                view.ratio("flameEnergy")
            }
        }
    }

    /**
     * The series path wins whenever a valid manifest is loaded; the package path runs only without
     * one. Null means the chosen timeline does not cover the time.
     */
    private fun resolve(app: Context, userId: String, at: Long?, remember: Boolean): Flame2Snapshot? {
        val seriesStore = ThreeEndFlame2TimelineSeriesStore(app)
        val series = seriesStore.loadValidManifestSnapshot(userId)
        if (series != null) {
            val manifest = series.manifest
            // The trusted clock is estimated from the loaded series. An explicit `at` replaces
            // only the lookup time; frames below are still loaded against serverNow.
            val serverNow = ThreeEndTrustedServerClock.from(series).estimatedNow()
            val now = at ?: serverNow.toInstant().toEpochMilli()
            val blockIndex = manifest.blockIndexAt(now)
            // Returning here, before `timeline` is assigned, leaves the previous timeline in
            // place.
            if (blockIndex < 0) return null
            val block = seriesStore.activeBlock(manifest, blockIndex) ?: return null
            val entryIndex = block.entryIndexAt(now)
            if (entryIndex < 0) return null
            // Segments are manifest blocks. A block's boundaries are loaded only when
            // `entryBoundariesAfter` asks for them and may be null.
            timeline = Timeline(manifest.blocks.size, manifest::blockIndexAt) { seriesStore.activeBlock(manifest, it)?.boundaries }
            val state = VerifiedTimelineState(
                manifest.applicationId, manifest.infoRevision, manifest.infoHash, manifest.permissionLevel,
                manifest.ruleVersion, manifest.engineVersion, manifest.dataVersion, manifest.locationHash,
            )
            // Stored frames are matched against this timeline's binding, config hash and timeline
            // basis hash at `now`; no frames leaves ganzhiGroupsReady false.
            val frames = ThreeEndGanzhiFrameSeriesStore(app).loadValidSnapshot(userId, serverNow, true)?.let { stored ->
                FrameSelector(stored, instant(now, manifest.zoneId), state, manifest.configHash, manifest.timelineBasisHash)(null)
            }
            // Block arrays start at the block's first global entry, so the index is shifted. For
            // example, firstEntryIndex 1440 and entryIndex 1500 read element 60.
            val snapshot = build(
                app, userId, manifest.flame2, block.entries[entryIndex - block.firstEntryIndex], block.boundaries[entryIndex - block.firstEntryIndex],
                now, manifest.zoneId, state, frames, "72小时系列", manifest.validUntil,
            )
            // legacy is false here. Both generations are recorded so either a new series or a new
            // package cache makes `readCached` reject it.
            if (remember) cached = Cached(
                userId, false, manifest.contentHash, seriesStore.activeGeneration(),
                ThreeEndDataPackageStore.cacheGeneration(ThreeEndDataPackageLane.FLAME2),
                manifest.applicationId, manifest.zoneId.id, manifest.locationHash, snapshot,
            )
            return snapshot
        }
        // Fallback: the FLAME2 package's embedded timeline. A missing package means no snapshot.
        val packageSnapshot = ThreeEndDataPackageStore(app, ThreeEndDataPackageLane.FLAME2).loadValidSnapshot(userId) ?: return null
        val pkg = packageSnapshot.dataPackage
        val payload = pkg.raw.getJSONObject("payload")
        // The envelope is parsed against the package's own application id, revision and info hash.
        val envelope = ThreeEndFlame2TimelineEnvelopeValidator.parse(payload.getJSONObject("flame2Timeline"), pkg.applicationId, pkg.infoRevision, pkg.infoHash)
        val serverNow = ThreeEndTrustedServerClock.from(packageSnapshot).estimatedNow()
        val now = at ?: serverNow.toInstant().toEpochMilli()
        val index = envelope.entryIndexAt(now)
        if (index < 0) return null
        // The package timeline is one segment; `segmentAt` returns 0 when the envelope covers the
        // time, else -1.
        timeline = Timeline(1, { if (envelope.entryIndexAt(it) < 0) -1 else 0 }) { envelope.boundaries }
        // Entries are stored in chunks of CHUNK_MINUTES. For example, index 2*CHUNK_MINUTES+5 lies
        // in chunk 2 at offset 5. The clamp sends any index past the last chunk's start into the
        // last chunk, which holds the remainder.
        val chunkIndex = minOf(index / ThreeEndFlame2TimelineEnvelope.CHUNK_MINUTES, ThreeEndFlame2TimelineEnvelope.CHUNK_COUNT - 1)
        val first = chunkIndex * ThreeEndFlame2TimelineEnvelope.CHUNK_MINUTES
        val state = VerifiedTimelineState(
            pkg.applicationId, pkg.infoRevision, pkg.infoHash, pkg.permissionLevel, null, null, pkg.dataVersion, envelope.locationHash,
        )
        // The same binding checks as the series path, spelled out. The package carries no rule or
        // engine versions, so those fields are null.
        val frames = ThreeEndGanzhiFrameSeriesStore(app).loadValidSnapshot(userId, serverNow, true)?.let { stored ->
            ThreeEndGanzhiFrameSource.selectValidSnapshot(
                stored,
                now = instant(now, envelope.zoneId),
                expectedApplicationId = state.applicationId,
                expectedInfoRevision = state.infoRevision,
                expectedInfoHash = state.infoHash,
                expectedPermissionLevel = state.permissionLevel,
                expectedDataVersion = state.dataVersion,
                expectedTimelineBasisHash = pkg.timelineBasisHash(),
                expectedLocationHash = state.locationHash,
            )
        }
        // Entries come from the decoded chunk at the offset within it, while the boundary comes
        // from the envelope's global array.
        val snapshot = build(
            app, userId, payload.getJSONObject("flame2"), chunk(envelope, chunkIndex)[index - first], envelope.boundaries[index],
            now, envelope.zoneId, state, frames, "72小时数据包", OffsetDateTime.parse(pkg.validUntil),
        )
        // legacy is true, and the package content hash is kept for `readCached` to compare against
        // the active package.
        if (remember) cached = Cached(
            userId, true, pkg.contentHash, ThreeEndFlame2TimelineSeriesStore(app).activeGeneration(),
            ThreeEndDataPackageStore.cacheGeneration(ThreeEndDataPackageLane.FLAME2),
            pkg.applicationId, envelope.zoneId.id, envelope.locationHash, snapshot,
        )
        return snapshot
    }

    /** One package chunk, its hash checked and every entry validated; the last one is kept. */
    private fun chunk(envelope: ThreeEndFlame2TimelineEnvelope, chunkIndex: Int): List<JSONObject> {
        val expected = envelope.chunkSha256[chunkIndex]
        // A chunk whose expected hash matches the held one is reused without decoding or
        // validating it again.
        decodedChunk?.takeIf { it.first == expected }?.let { return it.second }
        val compressed = Base64.getDecoder().decode(envelope.chunks[chunkIndex])
        // The hash is taken over the compressed bytes before inflating. ChunkHexFormatter turns
        // each byte into text for the comparison.
        val actual = MessageDigest.getInstance("SHA-256").digest(compressed).joinToString("", transform = ChunkHexFormatter)
        if (!ThreeEndFlame2TimelineSeriesValidator.sameHash(actual, expected)) fail("flame2_timeline_chunk_hash_mismatch")
        val array = JSONArray(ThreeEndFlame2TimelineSeriesValidator.inflate(compressed))
        val first = chunkIndex * ThreeEndFlame2TimelineEnvelope.CHUNK_MINUTES
        // Every chunk holds CHUNK_MINUTES entries except the last, which holds whatever remains of
        // entryCount.
        val expectedCount = if (chunkIndex == ThreeEndFlame2TimelineEnvelope.CHUNK_COUNT - 1) envelope.entryCount - first
        else ThreeEndFlame2TimelineEnvelope.CHUNK_MINUTES
        if (array.length() != expectedCount) fail("flame2_timeline_chunk_entries_invalid")
        val validator = TimelineEntryValidator(first, envelope)
        // Each entry is validated with its offset inside the chunk. The first failure throws
        // before `decodedChunk` is replaced, so only fully checked chunks are kept.
        val entries = List(array.length()) { offset -> array.getJSONObject(offset).also { validator(offset, it) } }
        decodedChunk = expected to entries
        return entries
    }

    private fun build(
        app: Context,
        userId: String,
        flame2: JSONObject,
        entry: JSONObject,
        boundary: Long,
        now: Long,
        zoneId: ZoneId,
        state: VerifiedTimelineState,
        frames: ThreeEndGanzhiFrameSnapshot?,
        source: String,
        validUntil: OffsetDateTime,
    ): Flame2Snapshot {
        // The baseline record decides which layer, axis and mode apply. The stored choices are
        // only offered, and are null when they belong to another user.
        val record = ThreeEndFlameBaseline.forUser(app, userId)
        val local = prefs(app).takeIf { it.getString(KEY_USER, null) == userId }
        val selection = ThreeEndFlameBaseline.resolve(
            record,
            local?.getString(KEY_LAYER, null),
            local?.getString(KEY_AXIS, null),
            local?.getString(KEY_MODE, null),
        )
        // The view key orders layer, mode, axis. Both the fixed view and the minute's values are
        // looked up with it, and a key missing from either throws.
        val key = "${selection.layer}|${selection.mode}|${selection.axis}"
        val view = flame2.getJSONObject("views").getJSONObject(key)
        val values = entry.getJSONObject("views").getJSONObject(key)
        // The clock runs on from the entry's start: the same distance is added to its true-solar time.
        val standard = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), zoneId)
        // Adds the time elapsed since the entry began. For example, 30.5 s after the boundary, a
        // trueSolarTime of 11:47:10 becomes 11:47:40.5 and shows as "11:47:40".
        val trueSolar = LocalDateTime.parse(entry.getString("trueSolarTime"), TIME).plusNanos((now - boundary) * 1_000_000L)
        val difference = entry.getString("timeDifferenceText")
        // The signed location is used only when its hash equals the timeline's; read errors give
        // no location and so no clock.
        val location = runCatching { ThreeEndLocationTrueSolarStore(app).active(userId, state.applicationId)?.value }.getOrNull()
            ?.takeIf { ThreeEndLocationLaneBindingPolicy.sameHash(it.locationHash, state.locationHash) }
        // Fixed texts and ring/zone data come from the view, per-minute values from the entry's
        // view values, and times from the clocks above.
        return Flame2Snapshot(
            ready = true,
            ganzhiGroupsReady = frames != null && ThreeEndGanzhiGroupSwitch.visible(app),
            statusText = view.getString("statusText"),
            trueSolarTimeText = trueSolar.format(CLOCK),
            trueSolarDateTimeText = trueSolar.format(TIME),
            standardTimeText = standard.format(TIME),
            timeDifferenceText = difference,
            locationText = view.getString("locationText"),
            selectedPillarCode = view.getString("selectedPillarCode"),
            selectedPillarLabel = view.getString("selectedPillarLabel"),
            stateModeCode = view.getString("stateModeCode"),
            stateModeLabel = view.getString("stateModeLabel"),
            axisCode = view.getString("axisCode"),
            axisLabel = view.getString("axisLabel"),
            changshengState = view.getString("changshengState"),
            calculationDetails = view.getString("calculationDetails"),
            focusZone = ThreeEndFlameBaseline.resolveFocus(record, local?.getString(KEY_FOCUS, null)),
            dataSourceText = ("来源：" to source).let(PairLabelValueJoiner).toString(),
            dataValidityText = ("有效至 " to validUntil.atZoneSameInstant(zoneId).toLocalDateTime().format(TIME)).let(PairLabelValueJoiner).toString(),
            dataStateText = ("状态：" to "已校验").let(PairLabelValueJoiner).toString(),
            mainGlyph = glyph(values, "mainGlyph"),
            keStateGlyph = glyph(view, "keStateGlyph"),
            mainOriginalValue = decimal(view, "mainOriginalValue"),
            mainStateValue = decimal(values, "mainStateValue"),
            keStateValue = decimal(view, "keStateValue"),
            changshengPercent = decimal(view, "changshengPercent"),
            flameDrivingValue = decimal(values, "flameDrivingValue"),
            flameEnergy = decimal(values, "flameEnergy")?.toFloat() ?: 0f,
            pillars = strings(entry.getJSONArray("pillars")),
            ringValues = objects(view.getJSONArray("ringValues")).map {
                // Ring items are built in array order, so the ring keeps the package's ordering.
                RingValue(
                    it.getString("code"), it.getString("label"), it.getString("ganzhi"), glyph(it, "glyph"),
                    decimal(it, "value"), it.getBoolean("frameSelected"), it.getString("polarity"), it.getString("element"),
                )
            },
            zones = objects(view.getJSONArray("zones")).map {
                // Zones are built in array order; missing ratio strings fall back to 0f.
                ZoneValue(
                    code = it.getString("code"),
                    label = it.getString("label"),
                    ganzhi = it.getString("ganzhi"),
                    glyph = glyph(it, "glyph"),
                    element = it.getString("element"),
                    lowerElement = it.getString("lowerElement"),
                    originalValue = decimal(it, "originalValue"),
                    originalRatio = decimal(it, "originalRatio")?.toFloat() ?: 0f,
                    lowerValue = decimal(it, "lowerValue"),
                    lowerRatio = decimal(it, "lowerRatio")?.toFloat() ?: 0f,
                    lowerDirection = it.getInt("lowerDirection"),
                    leftGreen = it.getBoolean("leftGreen"),
                    rightGreen = it.getBoolean("rightGreen"),
                    definitionReady = true,
                    relativeIcon = it.getString("relativeIcon"),
                    relativeLabel = it.getString("relativeLabel"),
                    lowerKeRelativeIcon = it.getString("relativeIcon"),
                    evidence = it.getString("evidence"),
                )
            },
            userGanzhiGroup = frames?.userGroup?.let { group ->
                GanzhiGroup(group.pillars, group.frames.map { GanzhiFrameState(it.stem, it.branch) })
            } ?: EMPTY_GROUP,
            dynamicGanzhiGroup = frames?.dynamicEntry?.let(::group) ?: EMPTY_GROUP,
            preposedGanzhiGroup = frames?.selectedEntry?.let(::group) ?: EMPTY_GROUP,
            confirmedLocationClock = location?.let {
                // Its clock texts reuse the standard and true-solar times and the difference
                // computed above.
                WatchConfirmedLocationClock(
                    it.locationName, it.locationHash, it.longitude, it.timeZoneId,
                    standard.format(CLOCK), trueSolar.format(CLOCK), difference,
                )
            },
        )
    }

    /**
     * Always builds six frame states, using keys stem0..stem5 and branch0..branch5. A frame absent
     * from the map gives an empty state string.
     */
    private fun group(entry: ThreeEndGanzhiFrameMinuteEntry) = GanzhiGroup(
        entry.pillars,
        (0 until 6).map { GanzhiFrameState(entry.frames["stem$it"]?.frameState.orEmpty(), entry.frames["branch$it"]?.frameState.orEmpty()) },
    )

    /** The signed location package's zone and hash, else those of the runtime location basis. */
    private fun locationBasis(app: Context, userId: String, applicationId: String): Pair<String, String>? =
        runCatching { ThreeEndLocationTrueSolarStore(app).active(userId, applicationId)?.value }.getOrNull()
            ?.let { it.timeZoneId to it.locationHash }
            ?: ThreeEndRuntimeLocationBasisStore(app).load(userId)?.let { it.getString("timezone") to it.getString("locationHash") }

    /**
     * Uses the session's user id, else the authority binding's. Blank ids and load exceptions both
     * give null.
     */
    private fun userId(app: Context): String? {
        val sessions = ThreeEndSessionStore(app)
        return runCatching { sessions.load()?.userId ?: sessions.authorityBinding()?.userId }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * The offset is the zone's offset at that instant, so daylight-saving changes are reflected.
     */
    private fun instant(epochMillis: Long, zoneId: ZoneId): OffsetDateTime =
        OffsetDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zoneId)

    /**
     * Only string values count. An empty string gives null, and a longer one is cut to its first
     * character.
     */
    private fun glyph(value: JSONObject, key: String): Char? = (value.opt(key) as? String)?.firstOrNull()

    /**
     * Numbers must be stored as JSON strings; a JSON number or unparseable text gives null.
     */
    private fun decimal(value: JSONObject, key: String): Double? = (value.opt(key) as? String)?.toDoubleOrNull()

    private fun strings(array: JSONArray): List<String> = List(array.length()) { array.getString(it) }

    private fun objects(array: JSONArray): List<JSONObject> = List(array.length()) { array.getJSONObject(it) }

    /**
     * Resolved through the application context, so any context passed in reaches the same
     * preference file.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
