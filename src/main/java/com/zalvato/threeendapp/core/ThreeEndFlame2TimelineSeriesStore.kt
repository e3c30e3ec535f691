/*
 * Keeps the active flame2 series on disk and builds the next one in a staging directory. A
 * download calls prepare, then saveStagedBlock and promoteStagedBlock for each block, or
 * promoteUnchangedBlock to reuse an active block. It may call preverifyStaged, and it ends with
 * activateValidated, which checks everything again, renames staging to a generation directory and
 * rewrites the pointer atomically. Readers use loadValidManifestSnapshot and activeBlock, which
 * check the content hash in the pointer and reuse decoded blocks and a parsed manifest. All public
 * methods hold LOCK, which every instance shares through the companion.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import java.io.File
import java.time.OffsetDateTime
import org.json.JSONObject

/**
 * The committed flame2 series on disk: blocks are downloaded into `staging/`, checked, and then
 * the whole directory becomes `gen-<generation>/` and the pointer `active.json` names it together
 * with the trusted server time it was committed at (the anchor of later estimates).
 */
internal class ThreeEndFlame2TimelineSeriesStore(context: Context) {
    private val root = File(context.applicationContext.filesDir, "three_end/flame2_series_v1")
    private val pointer = File(root, "active.json")
    private val staging = File(root, "staging")

    fun activeGeneration(): Long = synchronized(LOCK) {
        // A pointer that cannot be read, or that has no generation, counts as generation 0.
        runCatching { readPointer()?.getLong("generation") }.getOrNull() ?: 0L
    }

    /**
     * The active manifest for [userId] with the server time estimated from its commit anchor, or
     * [serverNow] when that time is [trusted]; null when there is none or it is not valid now.
     */
    fun loadValidManifestSnapshot(
        userId: String,
        serverNow: OffsetDateTime? = null,
        trusted: Boolean = false,
    ): ThreeEndFlame2SeriesSnapshot? = synchronized(LOCK) {
        // Any exception while reading the pointer, the manifest or the anchor gives null instead
        // of propagating. The two early `return null` statements return from the whole function.
        runCatching {
            val active = readPointer() ?: return null
            val manifest = activeManifest(active, userId)
            val elapsed = SystemClock.elapsedRealtime()
            // Unless a trusted serverNow is given, the time comes from the anchor that
            // activateValidated stored (serverTime and elapsed), evaluated at the current
            // elapsedRealtime.
            val now = if (trusted && serverNow != null) serverNow else ThreeEndTrustedServerClock.anchored(
                OffsetDateTime.parse(active.getString("serverTime")),
                active.getLong("elapsed"),
            ).estimatedAt(elapsed)
            // The window is half-open: it runs from effectiveFrom inclusive to validUntil
            // exclusive, so a time exactly at validUntil returns null.
            if (now.isBefore(manifest.effectiveFrom) || !now.isBefore(manifest.validUntil)) return null
            ThreeEndFlame2SeriesSnapshot(manifest, now, elapsed)
        }.getOrNull()
    }

    /** One block of the active series, reusing the decoded copy while the file is unchanged. */
    fun activeBlock(manifest: ThreeEndFlame2SeriesManifest, index: Int): ThreeEndFlame2SeriesBlock? = synchronized(LOCK) {
        val active = readPointer() ?: return null
        // The file is used only while the pointer still names the caller's content hash. A
        // manifest from an older generation gets null, not a block from another generation.
        if (!ThreeEndFlame2TimelineSeriesValidator.sameHash(active.optString("contentHash"), manifest.contentHash)) return null
        val file = File(generationDir(active.getLong("generation")), blockName(index))
        if (!file.isFile) return null
        val text = file.readText()
        // The decoded-block cache is tried first with the file text. On a miss, the block is fully
        // validated and remembered under that text. A block that fails validation throws out of
        // this method instead of returning null.
        ThreeEndFlame2DecodedBlocks.reuse(manifest, index, text)
            ?: ThreeEndFlame2TimelineSeriesValidator.validateBlock(manifest, JSONObject(text))
                .also { ThreeEndFlame2DecodedBlocks.remember(manifest, it, text) }
    }

    fun clearAll() = synchronized(LOCK) {
        // The cached manifest is cleared together with the files, so a later load cannot reuse a
        // manifest whose directory is gone.
        root.deleteRecursively()
        cached = null
    }

    /** Drops the active series when it no longer loads for [userId] (expired, corrupt, other user). */
    fun clearExpired(userId: String) = synchronized(LOCK) {
        // No serverNow is passed, so expiry is judged by the stored anchor. The nested call takes
        // LOCK again, which is allowed because synchronized locks are reentrant.
        if (pointer.exists() && loadValidManifestSnapshot(userId) == null) {
            AtomicFile(pointer).delete()
            // Only generation directories are removed. Staging is left alone, so a download in
            // progress survives.
            root.listFiles { file -> file.name.startsWith("gen-") }?.forEach { it.deleteRecursively() }
            cached = null
        }
    }

    fun clearStaging() = synchronized(LOCK) {
        staging.deleteRecursively()
    }

    fun prepare(manifest: ThreeEndFlame2SeriesManifest) = synchronized(LOCK) {
        // Any earlier staging is discarded, so every prepare starts from an empty directory that
        // holds only the new manifest.
        staging.deleteRecursively()
        staging.mkdirs()
        File(staging, MANIFEST).writeText(manifest.raw.toString())
    }

    /** Copies an active block whose descriptor did not change into staging, ready for activation. */
    fun promoteUnchangedBlock(
        active: ThreeEndFlame2SeriesManifest,
        manifest: ThreeEndFlame2SeriesManifest,
        index: Int,
    ): Boolean = synchronized(LOCK) {
        runCatching {
            // activeBlock gives null for a missing block or one with different content, and
            // requireNotNull turns that into a failure. Any exception here yields false, and the
            // caller has to fetch the block instead.
            val block = requireNotNull(activeBlock(active, index))
            File(staging, blockName(index)).writeText(block.raw.toString())
        }.isSuccess
    }

    fun saveStagedBlock(manifest: ThreeEndFlame2SeriesManifest, block: ThreeEndFlame2SeriesBlock) = synchronized(LOCK) {
        require(File(staging, MANIFEST).isFile) { "flame2_series_staging_missing" }
        // The block is written under a .part name. It counts for activation only after
        // promoteStagedBlock renames it.
        File(staging, blockName(block.index) + PART).writeText(block.raw.toString())
    }

    fun promoteStagedBlock(manifest: ThreeEndFlame2SeriesManifest, index: Int) = synchronized(LOCK) {
        val part = File(staging, blockName(index) + PART)
        // A missing .part file is not an error, so promoting twice is harmless. A failed rename
        // throws.
        if (part.isFile) require(part.renameTo(File(staging, blockName(index)))) { "flame2_series_block_promote_failed" }
    }

    fun invalidateStagedMember(manifest: ThreeEndFlame2SeriesManifest, name: String): String = synchronized(LOCK) {
        // Both the final file and the .part file are deleted. The returned text says how many of
        // the two existed.
        val removed = listOf(File(staging, name), File(staging, name + PART)).count { it.delete() }
        "$name removed=$removed"
    }

    /**
     * After a cached block was staged: null when it reads back valid, else the next failure count,
     * failing outright after [MAX_INFLATE_FAILURES].
     */
    fun recordInflateFailure(manifest: ThreeEndFlame2SeriesManifest, index: Int, failures: Int): Int? = synchronized(LOCK) {
        // This re-reads the promoted staged file, not the .part copy.
        if (runCatching { stagedBlock(manifest, index) }.isSuccess) return null
        invalidateStagedMember(manifest, blockName(index))
        // With MAX_INFLATE_FAILURES at 3, failures 0 returns 1, failures 1 returns 2, and failures
        // 2 throws, so the third failure aborts.
        if (failures + 1 >= MAX_INFLATE_FAILURES) fail("three_end_flame2_block_inflate_failed")
        failures + 1
    }

    /** Checks every staged block once and remembers what was checked, so activation can skip it. */
    fun preverifyStaged(manifest: ThreeEndFlame2SeriesManifest): ThreeEndFlame2PreverifiedBlocks = synchronized(LOCK) {
        val entries = manifest.blocks.indices.map { index ->
            val file = File(staging, blockName(index))
            val text = file.readText()
            // stagedBlock throws on an invalid block, which aborts the whole preverification. Only
            // blocks that pass are fingerprinted and remembered.
            stagedBlock(manifest, index)
            val fingerprint = ThreeEndFlame2VerifiedBlockFingerprints.fingerprint(text)
            ThreeEndFlame2VerifiedBlockFingerprints.remember(manifest.seriesId, manifest.contentHash, index, fingerprint)
            // The length and modification time are stored so that activateValidated can tell
            // whether the file changed after this check.
            ThreeEndFlame2PreverifiedBlocks.Entry(fingerprint, file.length(), file.lastModified())
        }
        ThreeEndFlame2PreverifiedBlocks(manifest.seriesId, manifest.contentHash, entries)
    }

    fun activateValidated(
        manifest: ThreeEndFlame2SeriesManifest,
        serverNow: OffsetDateTime,
        location: ThreeEndLocationTrueSolarPackage,
        elapsedRealtimeMs: Long,
        preverified: ThreeEndFlame2PreverifiedBlocks?,
    ) = synchronized(LOCK) {
        // The manifest is validated again from its raw JSON at activation, instead of relying on
        // the object passed in.
        val checked = ThreeEndFlame2TimelineSeriesValidator.validateManifest(manifest.raw, manifest.userId)
        ThreeEndLocationLaneBindingPolicy.requireHashAndZone(
            location,
            checked.locationHash,
            checked.zoneId,
            "flame2_series_location_binding_mismatch",
        )
        // A series that has already expired at the given server time is refused.
        require(checked.validUntil.isAfter(serverNow)) { "flame2_series_received_expired" }
        checked.blocks.indices.forEach { index ->
            val file = File(staging, blockName(index))
            require(file.isFile) { "flame2_series_block_missing" }
            // Blocks whose file is unchanged since preverifyStaged are not parsed again.
            if (preverified?.unchanged(checked, index, file.length() to file.lastModified()) != true) {
                stagedBlock(checked, index)
            }
        }
        // The staged manifest is replaced by the validated raw JSON, so the generation directory
        // holds exactly what was checked.
        File(staging, MANIFEST).writeText(checked.raw.toString())
        // The generation is at least one past the active one and at least the wall clock in
        // millis. For example, active generation 500 with a clock reading of 400 gives 501, so a
        // clock set backwards still gives a larger number.
        val generation = maxOf(activeGeneration() + 1, System.currentTimeMillis())
        // Staging is renamed, not copied, so no staging directory exists until prepare creates one
        // again.
        require(staging.renameTo(generationDir(generation))) { "flame2_series_activate_failed" }
        // The pointer is written only once the directory is in place, and through AtomicFile, so
        // an interrupted write leaves either the old pointer or the new one.
        writePointer(
            JSONObject()
                .put("generation", generation)
                .put("userId", checked.userId)
                .put("seriesId", checked.seriesId)
                .put("contentHash", checked.contentHash)
                .put("serverTime", serverNow.toString())
                .put("elapsed", elapsedRealtimeMs),
        )
        // Older generations are removed only after the new pointer is committed.
        root.listFiles { file -> file.name.startsWith("gen-") && file.name != "gen-$generation" }
            ?.forEach { it.deleteRecursively() }
        cached = null
        ThreeEndFlameLaneSignal.publish()
    }

    private fun stagedBlock(manifest: ThreeEndFlame2SeriesManifest, index: Int): ThreeEndFlame2SeriesBlock {
        val text = File(staging, blockName(index)).readText()
        val block = ThreeEndFlame2DecodedBlocks.reuse(manifest, index, text)
            ?: ThreeEndFlame2TimelineSeriesValidator.validateBlock(manifest, JSONObject(text))
                .also { ThreeEndFlame2DecodedBlocks.remember(manifest, it, text) }
        // The index inside the block must match the file name it was stored under, so a valid
        // block saved under the wrong name is rejected.
        require(block.index == index) { "three_end_flame2_block_index_invalid" }
        return block
    }

    /** The parsed manifest is kept while the same generation stays active for the same user. */
    private fun activeManifest(active: JSONObject, userId: String): ThreeEndFlame2SeriesManifest {
        val key = "${active.getLong("generation")}|$userId"
        // The cache key is the generation plus the user. Any other generation or user misses the
        // cache and the manifest is parsed again.
        cached?.takeIf { it.first == key }?.let { return it.second }
        val raw = JSONObject(File(generationDir(active.getLong("generation")), MANIFEST).readText())
        val manifest = ThreeEndFlame2TimelineSeriesValidator.validateManifest(raw, userId)
        // The manifest file must carry the content hash that the pointer names, or the load fails.
        require(ThreeEndFlame2TimelineSeriesValidator.sameHash(manifest.contentHash, active.getString("contentHash"))) {
            "flame2_series_pointer_mismatch"
        }
        cached = key to manifest
        return manifest
    }

    private fun readPointer(): JSONObject? =
        if (!pointer.exists()) null else JSONObject(String(AtomicFile(pointer).readFully(), Charsets.UTF_8))

    private fun writePointer(value: JSONObject) {
        val file = AtomicFile(pointer)
        val stream = file.startWrite()
        try {
            stream.write(value.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (error: Throwable) {
            // failWrite drops the partly written file, which keeps the previous pointer, and the
            // error is then rethrown.
            file.failWrite(stream)
            throw error
        }
    }

    private fun generationDir(generation: Long) = File(root, "gen-$generation")

    private fun blockName(index: Int) = "block-$index.air"

    companion object {
        /**
         * LOCK and cached live in the companion, so all instances share one lock and one manifest
         * cache, whatever Context each was given.
         */
        private val LOCK = Any()
        private const val MANIFEST = "manifest.json"
        private const val PART = ".part"
        private const val MAX_INFLATE_FAILURES = 3

        @Volatile
        private var cached: Pair<String, ThreeEndFlame2SeriesManifest>? = null
    }
}
