/*
 * Stores the ganzhi frame series on disk. prepare keeps or replaces staging, and fragments arrive
 * either as plain JSON or as packed gzip bytes checked against pins. assembleStaged then checks
 * the full set and records the file stats in STAGED_COMPLETE. activate hands the work to
 * ActivateSeriesAction, which calls the internal *Locked helpers while LOCK is held. Reads never
 * build the full series: loadValidSnapshot returns a snapshot with a selector that finds the
 * fragment covering a time and reads it through VERIFIED_FRAGMENTS. ACTIVE_GENERATION is bumped on
 * each promotion and each clear, and every selector passes its captured value along.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import java.io.File
import java.time.OffsetDateTime
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * The committed ganzhi frame series on disk. Fragments (plain, or packed and pinned) are staged in
 * `staging/`, checked as a whole, and the directory becomes `gen-<generationId>/`, named by the
 * pointer `active.json` with its trusted server anchor. Reads go fragment by fragment through a
 * small cache of verified fragments keyed by generation and fingerprint.
 */
internal class ThreeEndGanzhiFrameSeriesStore(context: Context) {
    private val root = File(context.applicationContext.filesDir, "three_end/ganzhi_frame_series_v1")
    private val pointer = File(root, "active.json")
    private val staging = File(root, "staging")

    fun loadValidSnapshot(
        userId: String,
        now: OffsetDateTime,
        trusted: Boolean,
    ): ThreeEndGanzhiFrameStoredSnapshot? = synchronized(LOCK) {
        runCatching {
            val active = readPointer() ?: return null
            val generationId = active.getString("generationId")
            val manifest = activeManifest(generationId, userId)
            // When trusted is true, the caller's now is used as it is. Otherwise now is ignored
            // and the stored anchor is evaluated at the current elapsedRealtime.
            val estimated = if (trusted) now else ThreeEndTrustedServerClock.anchored(
                OffsetDateTime.parse(active.getString("serverTime")),
                active.getLong("elapsed"),
            ).estimatedAt(SystemClock.elapsedRealtime())
            // Only expiry is checked here, and a time equal to validUntil counts as expired.
            if (!OffsetDateTime.parse(manifest.validUntil).isAfter(estimated)) return null
            // The stamp is captured when the snapshot is built and is handed to
            // InspectFragmentedSelection on every later call.
            val stamp = ACTIVE_GENERATION.get()
            // The series gets an empty fragment list. Entries are read on demand from the
            // generation directory through this lambda.
            ThreeEndGanzhiFrameStoredSnapshot(ThreeEndGanzhiFrameSeries(manifest, emptyList()), estimated) { epochMillis, leadMinutes ->
                synchronized(LOCK) {
                    InspectFragmentedSelection(stamp, this, generationId, manifest, epochMillis, leadMinutes)()
                }
            }
        }.getOrNull()
    }

    fun clearStaging() = synchronized(LOCK) {
        staging.deleteRecursively()
        // STAGED_COMPLETE is dropped so that activation cannot rely on the stats of files that are
        // gone.
        STAGED_COMPLETE = null
    }

    fun clearExpired(userId: String) = synchronized(LOCK) {
        // trusted is false, so OffsetDateTime.now() is ignored and expiry is judged by the stored
        // anchor.
        if (pointer.exists() && loadValidSnapshot(userId, OffsetDateTime.now(), false) == null) {
            // Cached verified fragments that GenerationPrefixFilter matches for the outgoing
            // generation id are removed before the pointer goes.
            readPointer()?.optString("generationId")?.let { VERIFIED_FRAGMENTS.keys.removeAll(GenerationPrefixFilter(it)) }
            AtomicFile(pointer).delete()
            root.listFiles { file -> file.name.startsWith("gen-") }?.forEach { it.deleteRecursively() }
            // The counter changes, so selectors built earlier carry a stamp that differs from the
            // current one.
            ACTIVE_GENERATION.incrementAndGet()
        }
    }

    /** Keeps staged fragments of the same manifest, so a retried download fetches only the rest. */
    fun prepare(manifest: ThreeEndGanzhiFrameSeriesManifest) = synchronized(LOCK) {
        // Any recorded complete staging is dropped first, because staging may be about to change.
        STAGED_COMPLETE = null
        val staged = runCatching { JSONObject(File(staging, MANIFEST).readText()) }.getOrNull()
        // Staging is kept only when its manifest has the same content hash. When the hash differs,
        // or the staged manifest is missing or unreadable, staging is wiped and started again.
        if (staged == null || !ThreeEndGanzhiFrameSeriesValidator.sameHash(staged.optString("contentHash"), manifest.contentHash)) {
            staging.deleteRecursively()
            staging.mkdirs()
            File(staging, MANIFEST).writeText(manifest.raw.toString())
        }
    }

    fun loadStagedFragment(manifest: ThreeEndGanzhiFrameSeriesManifest, index: Int): ThreeEndGanzhiFrameSeriesFragment? =
        synchronized(LOCK) {
            val file = fragmentFile(staging, index)
            if (!file.isFile) return null
            // A staged fragment that fails to parse or validate is deleted and null is returned,
            // so the caller fetches it again.
            runCatching { ThreeEndGanzhiFrameSeriesValidator.validateFragment(manifest, JSONObject(file.readText())) }
                .onFailure { file.delete() }
                .getOrNull()
        }

    fun saveStagedFragment(manifest: ThreeEndGanzhiFrameSeriesManifest, fragment: ThreeEndGanzhiFrameSeriesFragment) =
        synchronized(LOCK) {
            require(File(staging, MANIFEST).isFile) { "ganzhi_frame_series_staging_missing" }
            fragmentFile(staging, fragment.index).writeText(
                fragment.storedText ?: ThreeEndGanzhiFrameSeriesValidator.canonical(fragment.raw, null),
            )
        }

    /** Checks every staged fragment; the result is fragment-backed (read from disk once active). */
    fun assembleStaged(manifest: ThreeEndGanzhiFrameSeriesManifest): ThreeEndGanzhiFrameSeries = synchronized(LOCK) {
        requireMatchingStagedManifest(manifest)
        validateStagedCompleteLocked(manifest)
        // The key and stats are recorded only after every fragment has validated. Any later change
        // in a file's length or modification time makes the stats differ.
        STAGED_COMPLETE = stagedCompleteKey(manifest) to stagingStatsLocked(manifest)
        ThreeEndGanzhiFrameSeries(manifest, emptyList())
    }

    /**
     * Staged packed bytes that still match their pin, or null. A [payload] fragment is inflated and
     * checked as well.
     */
    fun loadStagedPacked(
        manifest: ThreeEndGanzhiFrameSeriesManifest,
        pins: ThreeEndGanzhiFramePackedPins,
        index: Int,
        payload: Boolean,
    ): ThreeEndGanzhiFramePackedFragment? = synchronized(LOCK) {
        val file = packedFile(index)
        if (!file.isFile) return null
        val packed = ThreeEndGanzhiFramePackedFragment(index, file.readBytes())
        val matches = runCatching {
            // When payload is false, the bytes are only checked against their pin. When it is
            // true, they are also inflated and validated.
            if (payload) ThreeEndGanzhiFrameSeriesValidator.validatePacked(manifest, pins, packed)
            else ThreeEndGanzhiFrameSeriesValidator.requirePinned(manifest, pins, packed)
        }.isSuccess
        // Bytes that fail are deleted, so a retry downloads them again.
        if (!matches) file.delete()
        packed.takeIf { matches }
    }

    fun saveStagedPacked(manifest: ThreeEndGanzhiFrameSeriesManifest, packed: ThreeEndGanzhiFramePackedFragment) =
        synchronized(LOCK) {
            require(File(staging, MANIFEST).isFile) { "ganzhi_frame_series_staging_missing" }
            packedFile(packed.index).writeBytes(packed.packed)
        }

    /** Inflates and checks every staged packed fragment into its plain staged form. */
    fun assembleStaged(
        manifest: ThreeEndGanzhiFrameSeriesManifest,
        pins: ThreeEndGanzhiFramePackedPins,
    ): ThreeEndGanzhiFrameSeries = synchronized(LOCK) {
        requireMatchingStagedManifest(manifest)
        manifest.fragments.indices.forEach { index ->
            val packed = requireNotNull(loadStagedPacked(manifest, pins, index, false)) { "ganzhi_frame_series_fragment_missing" }
            val fragment = ThreeEndGanzhiFrameSeriesValidator.validatePacked(manifest, pins, packed)
            fragmentFile(staging, index).writeText(requireNotNull(fragment.storedText))
            // The packed file is deleted only after its plain form is written, so an interruption
            // leaves at least one of the two.
            packedFile(index).delete()
        }
        // The stats are taken from the plain fragment files written just above.
        STAGED_COMPLETE = stagedCompleteKey(manifest) to stagingStatsLocked(manifest)
        ThreeEndGanzhiFrameSeries(manifest, emptyList())
    }

    /** Puts a checked fragment into the verified cache under the generation it will be read from. */
    fun warmVerified(manifest: ThreeEndGanzhiFrameSeriesManifest, packed: ThreeEndGanzhiFramePackedFragment) = synchronized(LOCK) {
        // The flame2 inflate helper is used, so the same cap on inflated size applies.
        val text = ThreeEndFlame2TimelineSeriesValidator.inflate(packed.packed)
        val fragment = ThreeEndGanzhiFrameSeriesValidator.validateFragment(manifest, JSONObject(text))
        val stored = requireNotNull(fragment.storedText)
        // The key uses the generation id that the manifest will be activated under. A later
        // activeFragment read of the same stored text therefore gets the same fingerprint and hits
        // this entry.
        VerifiedFragmentStore(
            "${generationId(manifest)}:${fragment.index}",
            ThreeEndFlame2TimelineSeriesValidator.sha256(stored),
            fragment,
        )()
    }

    fun activate(
        series: ThreeEndGanzhiFrameSeries,
        receivedServerTime: OffsetDateTime,
        expectedTimelineBasisHash: String,
        expectedLocation: ThreeEndLocationTrueSolarPackage,
        receivedElapsedRealtimeMs: Long?,
    ) = synchronized(LOCK) {
        // All checks and the promotion run in ActivateSeriesAction while LOCK is held. It receives
        // this store so it can call the *Locked helpers.
        ActivateSeriesAction(
            series,
            expectedLocation,
            this,
            expectedTimelineBasisHash,
            receivedServerTime,
            receivedElapsedRealtimeMs,
        )()
    }

    internal fun stageVerifiedSeriesLocked(verified: ThreeEndGanzhiFrameSeries) {
        // Replaces staging entirely with the manifest and the fragments held in memory.
        // requireNotNull makes each fragment carry stored text.
        staging.deleteRecursively()
        staging.mkdirs()
        File(staging, MANIFEST).writeText(verified.manifest.raw.toString())
        verified.fragments.forEach { fragmentFile(staging, it.index).writeText(requireNotNull(it.storedText)) }
    }

    internal fun requireMatchingStagedManifest(manifest: ThreeEndGanzhiFrameSeriesManifest) {
        val staged = runCatching { JSONObject(File(staging, MANIFEST).readText()) }.getOrNull()
        // Both seriesId and contentHash must match. A staged manifest that is missing or
        // unreadable fails with the same code.
        require(
            staged != null && staged.optString("seriesId") == manifest.seriesId &&
                ThreeEndGanzhiFrameSeriesValidator.sameHash(staged.optString("contentHash"), manifest.contentHash),
        ) { "ganzhi_frame_series_staging_mismatch" }
    }

    internal fun stagedCompleteKey(manifest: ThreeEndGanzhiFrameSeriesManifest): String =
        "${manifest.seriesId}|${manifest.contentHash}"

    /** Length and modification time of each staged fragment: a change means it must be checked again. */
    internal fun stagingStatsLocked(manifest: ThreeEndGanzhiFrameSeriesManifest): String =
        manifest.fragments.indices.joinToString(";") { index ->
            fragmentFile(staging, index).let { "${it.length()}:${it.lastModified()}" }
        }

    internal fun validateStagedCompleteLocked(manifest: ThreeEndGanzhiFrameSeriesManifest) {
        manifest.fragments.indices.forEach { index ->
            val file = fragmentFile(staging, index)
            require(file.isFile) { "ganzhi_frame_series_fragment_missing" }
            val fragment = ThreeEndGanzhiFrameSeriesValidator.validateFragment(manifest, JSONObject(file.readText()))
            // A fragment stored under the wrong file name fails, even when its own content is
            // valid.
            require(fragment.index == index) { "ganzhi_frame_series_fragment_index_invalid" }
        }
    }

    internal fun promoteStagingLocked(
        manifest: ThreeEndGanzhiFrameSeriesManifest,
        receivedServerTime: OffsetDateTime,
        receivedElapsedRealtimeMs: Long?,
    ) {
        // The id is the seriesId plus the first 16 hex characters of the content hash, so
        // activating the same content again reuses the same directory name. That is why the target
        // is deleted before the rename.
        val generationId = generationId(manifest)
        val target = File(root, "gen-$generationId")
        target.deleteRecursively()
        require(staging.renameTo(target)) { "ganzhi_frame_series_activate_failed" }
        val file = AtomicFile(pointer)
        val stream = file.startWrite()
        try {
            stream.write(
                JSONObject()
                    .put("generationId", generationId)
                    .put("userId", manifest.userId)
                    .put("contentHash", manifest.contentHash)
                    .put("serverTime", receivedServerTime.toString())
                    .put("elapsed", receivedElapsedRealtimeMs ?: SystemClock.elapsedRealtime())
                    .toString().toByteArray(Charsets.UTF_8),
            )
            file.finishWrite(stream)
        } catch (error: Throwable) {
            file.failWrite(stream)
            throw error
        }
        // Other generations are removed only after the pointer is committed.
        root.listFiles { dir -> dir.name.startsWith("gen-") && dir != target }?.forEach { it.deleteRecursively() }
        // Verified fragments are pruned through KeepGenerationFilter for the new generation id.
        VERIFIED_FRAGMENTS.keys.removeAll(KeepGenerationFilter(generationId))
        ACTIVE_GENERATION.incrementAndGet()
        ThreeEndFlameLaneSignal.publish()
    }

    /** The entry at [epochMillis] and the one [leadMinutes] entries later (null past the end). */
    internal fun readFragmentedSelectionLocked(
        generationId: String,
        manifest: ThreeEndGanzhiFrameSeriesManifest,
        epochMillis: Long,
        leadMinutes: Int,
    ): ThreeEndGanzhiFrameEntrySelection? {
        // Fragment ranges are half-open, so a time before the first fragment, or at or after the
        // last end, gives null.
        val descriptor = manifest.fragments.firstOrNull {
            epochMillis >= it.firstBoundaryEpochMillis && epochMillis < it.endBoundaryEpochMillisExclusive
        } ?: return null
        val fragment = activeFragment(generationId, manifest, descriptor.index)
        // entryIndexAt gives null when the time falls in no entry of the fragment.
        val local = ThreeEndGanzhiFrameSource.entryIndexAt(fragment.boundaries, epochMillis) ?: return null
        // The lead entry may lie in another fragment. For example, firstEntryIndex 60, local 5 and
        // leadMinutes 10 select entry 75, which is read from the fragment that covers it, or null
        // past the last fragment.
        val selected = descriptor.firstEntryIndex + local + leadMinutes
        val selectedEntry = manifest.fragments.firstOrNull { selected - it.firstEntryIndex in 0 until it.entryCount }
            ?.let { activeFragment(generationId, manifest, it.index).entries[selected - it.firstEntryIndex] }
        return ThreeEndGanzhiFrameEntrySelection(fragment.entries[local], selectedEntry)
    }

    private fun activeFragment(
        generationId: String,
        manifest: ThreeEndGanzhiFrameSeriesManifest,
        index: Int,
    ): ThreeEndGanzhiFrameSeriesFragment {
        // The file is read and hashed on every call. A cache hit with the same fingerprint skips
        // only the JSON parse and the validation.
        val text = fragmentFile(File(root, "gen-$generationId"), index).readText()
        val key = "$generationId:$index"
        val fingerprint = ThreeEndFlame2TimelineSeriesValidator.sha256(text)
        return VerifiedFragmentLookup(key, fingerprint)()
            ?: ThreeEndGanzhiFrameSeriesValidator.validateFragment(manifest, JSONObject(text))
                .also { VerifiedFragmentStore(key, fingerprint, it)() }
    }

    private fun activeManifest(generationId: String, userId: String): ThreeEndGanzhiFrameSeriesManifest {
        val key = "$generationId|$userId"
        // The cache key is the generation id plus the user, so any other combination parses and
        // validates the manifest again.
        cached?.takeIf { it.first == key }?.let { return it.second }
        val raw = JSONObject(File(File(root, "gen-$generationId"), MANIFEST).readText())
        return ThreeEndGanzhiFrameSeriesValidator.validateManifest(raw, userId).also { cached = key to it }
    }

    private fun readPointer(): JSONObject? =
        if (!pointer.exists()) null else JSONObject(String(AtomicFile(pointer).readFully(), Charsets.UTF_8))

    private fun generationId(manifest: ThreeEndGanzhiFrameSeriesManifest) =
        "${manifest.seriesId}-${manifest.contentHash.take(16)}"

    private fun fragmentFile(dir: File, index: Int) = File(dir, "fragment-$index.json")

    private fun packedFile(index: Int) = File(staging, "fragment-$index.gz")

    companion object {
        private val LOCK = Any()
        private const val MANIFEST = "manifest.json"

        /** The assembled staging (key, file stats) that activation may take without checking again. */
        @Volatile
        internal var STAGED_COMPLETE: Pair<String, String>? = null

        /** Bumped whenever the active generation changes; readers built before that read nothing. */
        internal val ACTIVE_GENERATION = AtomicLong(0L)

        // Keys have the form "generationId:index", and fingerprints are the SHA-256 of the
        // fragment text, as used by activeFragment and warmVerified.
        internal val VERIFIED_FRAGMENTS = VerifiedFragmentsMap()

        @Volatile
        private var cached: Pair<String, ThreeEndGanzhiFrameSeriesManifest>? = null
    }
}
