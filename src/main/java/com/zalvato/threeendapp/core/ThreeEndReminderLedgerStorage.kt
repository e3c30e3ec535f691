/*
 * Keeps a reminder ledger in two on-disk generation slots, 0 and 1. Each slot holds a manifest
 * plus one JSON bucket file per BucketKey, and a small pointer file names the active slot. Writers
 * clear and fill the slot the pointer does not name, verify every file in it, and only then switch
 * the pointer, so readers see either the old generation or the new one. prepareInactive and
 * commitPreparedSlot split that switch into two calls, bound by the transaction id and the
 * manifest hash; prepareMigration does it in one. Every file carries a contract version, an exact
 * field set and a self-hash that reads check, and the active manifest is cached against the
 * pointer file's hash.
 */
package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndReminderEventIndex.BucketKey
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * retainedSlot marks slots pinned for presentation; a slot for which it returns true is never
 * cleared or prepared, and by default no slot is pinned.
 */
class ThreeEndReminderLedgerStorage(
    private val storage: ThreeEndReminderSlotStorageCore,
    private val retainedSlot: (Int) -> Boolean = { false }
) {
    // One ledger entry; identity must be unique within a bucket, and terminalIdentities matches
    // state against TERMINAL_STATES.
    data class Row(val identity: String, val state: String, val payload: String)
    // Terminal record kept in the manifest rather than in a bucket; terminalIdentities counts its
    // identity as terminal.
    data class Tombstone(
        val identity: String,
        val terminalState: String,
        val effectUntil: String,
        val authorityDigest: String,
        val revision: Int,
        val contentHash: String
    )
    // keys lists the buckets the generation owns, and bucket access through the active slot is
    // refused for keys not listed. sourceHash holds either the migration source hash or the
    // transaction id.
    data class Manifest(
        val generation: Int,
        val sourceHash: String,
        val migrationStage: String,
        val keys: List<BucketKey>,
        val tombstones: List<Tombstone>
    )

    // oldGeneration and oldHash are both null when no pointer existed; the new hash is later
    // checked by requireValidGeneration.
    data class Prepared(
        val oldGeneration: Int?,
        val oldHash: String?,
        val newGeneration: Int,
        val newHash: String,
        /**
         * 默认等于 newHash，即新 generation manifest 文件的哈希。
         */
        val descriptorHash: String = newHash
    )

    companion object {
        const val POINTER_PATH = "three_end/reminder_ledger_v3/active_pointer.json"
        private const val ROOT = "three_end/reminder_ledger_v3"
        private const val MANIFEST_CONTRACT = "three-reminder-ledger-manifest-v3"
        private const val BUCKET_CONTRACT = "three-reminder-ledger-bucket-v3"
        private const val POINTER_CONTRACT = "three-reminder-ledger-pointer-v1"
        private const val PREPARING = "PREPARING"
        private const val COMMITTED = "COMMITTED"
        /**
         * Byte caps passed to every storage read and write of these files.
         */
        private const val MAX_MANIFEST_BYTES = 2 * 1024 * 1024
        private const val MAX_BUCKET_BYTES = 2 * 1024 * 1024
        private const val MAX_TOMBSTONES = 8192
        private val TERMINAL_STATES = setOf("delivered", "acknowledged", "suppressed", "unavailable", "expired")
    }

    // Incremented on each manifest parse and bucket read or write; getCounters returns the live
    // object, so callers see later increments.
    data class Counters(var manifestParses: Int = 0, var bucketReads: Int = 0, var bucketWrites: Int = 0)

    private val counters = Counters()

    // Paired with cachedPointerHash; writePointer resets both, and cachedActiveManifest refills
    // them.
    @Volatile
    private var cachedManifest: Manifest? = null

    @Volatile
    private var cachedPointerHash: String? = null

    internal fun getCounters(): Counters = counters

    internal fun resetCounters() {
        counters.manifestParses = 0
        counters.bucketReads = 0
        counters.bucketWrites = 0
    }

    // Reads the pointer and the manifest fresh on each call, bypassing the cache; a manifest still
    // marked PREPARING fails the require.
    fun activeManifest(): Manifest? {
        val generation = activeGeneration() ?: return null
        val manifest = readManifest(generation) ?: return null
        require(manifest.migrationStage == COMMITTED) { "reminder_ledger_generation_not_committed" }
        return manifest
    }

    // Lowercase hex SHA-256, 64 characters; %02x keeps leading zeros, so byte 0x0a becomes "0a".
    fun sourceHash(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun prepareMigration(
        sourceHash: String,
        buckets: Map<BucketKey, List<Row>>,
        tombstones: List<Tombstone>
    ) {
        require(tombstones.size <= MAX_TOMBSTONES)
        // Targets the slot the pointer does not name: active 0 gives 1, while active 1 or no
        // pointer gives 0.
        val generation = if (activeGeneration() == 0) 1 else 0
        require(!retainedSlot(generation)) {
            "reminder_ledger_slot_retained_by_presentation"
        }
        // Clearing first means no bucket file left from an earlier use of this slot survives into
        // the new generation.
        clearGeneration(generation)
        val manifest = Manifest(generation, sourceHash, PREPARING, buckets.keys.toList(), tombstones)
        // Written as PREPARING before any bucket and rewritten as COMMITTED afterwards;
        // activeManifest and commitPreparedSlot refuse a PREPARING manifest.
        writeManifest(manifest, "ledger.migration_preparing")
        buckets.toList().sortedBy { it.first.dueEpochMillis }.forEach { (key, rows) ->
            writeBucket(generation, key, rows)
        }
        val committed = manifest.copy(migrationStage = COMMITTED)
        writeManifest(committed, "ledger.migration_committed")
        // Re-reads every bucket with full checks before the pointer moves, so a bad write fails
        // here and the old slot stays active.
        verifyGeneration(committed)
        writePointer(generation)
    }

    fun prepareInactive(
        transactionId: String,
        keys: Collection<BucketKey>,
        seedRows: Map<BucketKey, List<Row>> = emptyMap(),
        tombstones: List<Tombstone> = emptyList()
    ): Prepared {
        val old = activeGeneration()
        val generation = if (old == 0) 1 else 0
        require(!retainedSlot(generation)) {
            "reminder_ledger_slot_retained_by_presentation"
        }
        clearGeneration(generation)
        // Written straight as COMMITTED, with the transaction id as sourceHash for
        // commitPreparedSlot to match. Duplicate keys collapse, and only the last MAX_TOMBSTONES
        // tombstones are kept: 9000 in keeps entries 808 to 8999.
        val manifest = Manifest(generation, transactionId, COMMITTED, keys.distinct(), tombstones.takeLast(MAX_TOMBSTONES))
        // Keys without seed rows get an empty bucket, so verifyGeneration finds a file for every
        // key.
        manifest.keys.forEach { key -> writeBucket(generation, key, seedRows[key].orEmpty()) }
        writeManifest(manifest, "ledger.activation_prepared")
        verifyGeneration(manifest)
        val oldHash = old?.let(::slotHash)
        // Taken after the manifest write, so the hash names exactly this manifest content; the
        // pointer is not switched here.
        val hash = requireNotNull(slotHash(generation))
        return Prepared(old, oldHash, generation, hash)
    }

    fun activeSlot(): Int? = activeGeneration()
    // Hash of the slot's manifest file as storage.fileHash computes it under the manifest size
    // cap.
    fun slotHash(generation: Int): String? = storage.fileHash(manifestPath(generation), MAX_MANIFEST_BYTES)
    // null removes the pointer, leaving no active generation; any other slot is fully verified
    // before the pointer names it.
    fun restoreSlot(generation: Int?) {
        if (generation == null) storage.delete(POINTER_PATH, "ledger.pointer_restored_empty")
        else {
            verifyGeneration(readManifest(generation))
            writePointer(generation)
        }
    }

    // Switches the pointer only if the slot's manifest carries this transaction id and is
    // COMMITTED, after re-reading all its buckets.
    fun commitPreparedSlot(generation: Int, transactionId: String) {
        val manifest = readManifest(generation)
        require(manifest.sourceHash == transactionId && manifest.migrationStage == COMMITTED)
        verifyGeneration(manifest)
        writePointer(generation)
    }

    // The file hash is checked first, so a slot rewritten since Prepared was issued is refused
    // even if its new content is valid.
    fun requireValidGeneration(generation: Int, expectedHash: String) {
        require(slotHash(generation) == expectedHash) { "reminder_ledger_manifest_hash_mismatch" }
        verifyGeneration(readManifest(generation))
    }

    // With no pointer this returns an empty list, but a key outside the active manifest fails
    // instead of returning empty.
    fun readBucket(key: BucketKey): List<Row> {
        val manifest = cachedActiveManifest() ?: return emptyList()
        require(manifest.keys.any { it.sameBucket(key) }) {
            "reminder_ledger_bucket_not_active"
        }
        return readBucket(manifest.generation, key)
    }

    // Rewrites one bucket in the active slot; the manifest and the pointer stay unchanged, so the
    // cached manifest remains valid.
    fun writeBucket(key: BucketKey, rows: List<Row>) {
        val manifest = cachedActiveManifest() ?: error("reminder_ledger_generation_missing")
        require(manifest.keys.any { it.sameBucket(key) }) {
            "reminder_ledger_bucket_not_active"
        }
        writeBucket(manifest.generation, key, rows)
    }

    /**
     * presentation pin 专用显式槽位 I/O：先校验 generation hash，
     * 再只允许读写该 generation manifest 中声明的 bucket。
     */
    internal fun readPresentationBucket(
        generation: Int,
        generationHash: String,
        key: BucketKey
    ): List<Row> {
        // Re-reads the manifest after the hash check rather than using the cache, since the pinned
        // slot need not be the active one.
        requireValidGeneration(generation, generationHash)
        val manifest = readManifest(generation)
        require(manifest.keys.any { it.sameBucket(key) }) {
            "reminder_ledger_presentation_bucket_missing"
        }
        return readBucket(generation, key)
    }

    internal fun writePresentationBucket(
        generation: Int,
        generationHash: String,
        key: BucketKey,
        rows: List<Row>
    ) {
        requireValidGeneration(generation, generationHash)
        val manifest = readManifest(generation)
        require(manifest.keys.any { it.sameBucket(key) }) {
            "reminder_ledger_presentation_bucket_missing"
        }
        writeBucket(generation, key, rows)
    }

    // Reads every active bucket, so the cost grows with the bucket count; tombstone identities
    // count as terminal whatever their terminalState.
    fun terminalIdentities(): Set<String> {
        val manifest = activeManifest() ?: return emptySet()
        val result = mutableSetOf<String>()
        manifest.tombstones.forEach { result.add(it.identity) }
        manifest.keys.forEach { key ->
            readBucket(manifest.generation, key).forEach { row ->
                if (row.state in TERMINAL_STATES) result.add(row.identity)
            }
        }
        return result
    }

    // Rows come bucket by bucket in stored manifest order, which is ascending dueEpochMillis.
    fun readAll(): List<Row> {
        val manifest = activeManifest() ?: return emptyList()
        return manifest.keys.flatMap { readBucket(manifest.generation, it) }
    }

    // The pointer goes first, so nothing follows it into a slot being removed; a retained slot
    // then makes clearGeneration fail with the pointer already gone.
    fun clearAll() {
        storage.delete(POINTER_PATH, "ledger.pointer_cleared")
        clearGeneration(0)
        clearGeneration(1)
    }

    private fun readBucket(generation: Int, key: BucketKey): List<Row> {
        val path = bucketPath(generation, key)
        require(storage.exists(path)) {
            throw ThreeEndReminderIndexCorruption("reminder_ledger_bucket_missing")
        }
        counters.bucketReads++
        val root = JSONObject(storage.readText(path, MAX_BUCKET_BYTES))
        // An exact field-set match: any extra or missing field fails the read.
        require(root.keys().asSequence().toSet() == BUCKET_FIELDS)
        require(root.getString("contractVersion") == BUCKET_CONTRACT)
        // The file must belong to the requested key on all three path fields.
        require(root.getString("bindingHash") == key.bindingHash &&
            root.getString("indexHash") == key.indexHash &&
            root.getLong("dueEpochMillis") == key.dueEpochMillis)
        // The stored bucketHash must equal what canonicalJsonHash recomputes for this object with
        // that field named.
        require(root.getString("bucketHash") == storage.canonicalJsonHash(root, "bucketHash"))
        val array = root.getJSONArray("rows")
        return (0 until array.length()).map { index ->
            val row = array.getJSONObject(index)
            require(row.keys().asSequence().toSet() == ROW_FIELDS)
            Row(row.getString("identity"), row.getString("state"), row.getString("payload"))
        }
    }

    private fun writeBucket(generation: Int, key: BucketKey, rows: List<Row>) {
        // Rejects repeated identities: two rows with identity "a" give a set of 1 against a list
        // of 2.
        require(rows.map { it.identity }.toSet().size == rows.size)
        val root = JSONObject()
            .put("contractVersion", BUCKET_CONTRACT)
            .put("bindingHash", key.bindingHash)
            .put("indexHash", key.indexHash)
            .put("dueEpochMillis", key.dueEpochMillis)
        val array = JSONArray()
        // Sorting by identity makes the same rows in any input order produce the same file and the
        // same hash.
        rows.sortedBy { it.identity }.forEach { row ->
            array.put(JSONObject()
                .put("identity", row.identity)
                .put("state", row.state)
                .put("payload", row.payload))
        }
        root.put("rows", array)
        root.put("bucketHash", storage.canonicalJsonHash(root, "bucketHash"))
        storage.writeText(bucketPath(generation, key), root.toString(), MAX_BUCKET_BYTES, "ledger.bucket_written")
        counters.bucketWrites++
    }

    private fun writeManifest(manifest: Manifest, checkpoint: String) {
        val keys = JSONArray()
        // Stored in ascending dueEpochMillis order; sortedBy is stable, so keys with equal times
        // keep their input order.
        manifest.keys.sortedBy { it.dueEpochMillis }.forEach { keys.put(encodeKey(it)) }
        val tombstones = JSONArray()
        manifest.tombstones.forEach { tombstones.put(encodeTombstone(it)) }
        val root = JSONObject()
            .put("contractVersion", MANIFEST_CONTRACT)
            .put("generation", manifest.generation)
            .put("sourceHash", manifest.sourceHash)
            .put("migrationStage", manifest.migrationStage)
            .put("buckets", keys)
            .put("legacyTombstones", tombstones)
        root.put("manifestHash", storage.canonicalJsonHash(root, "manifestHash"))
        storage.writeText(manifestPath(manifest.generation), root.toString(), MAX_MANIFEST_BYTES, checkpoint)
    }

    private fun readManifest(generation: Int): Manifest {
        // Counted before the read, so failed parses are counted too.
        counters.manifestParses++
        val root = JSONObject(storage.readText(manifestPath(generation), MAX_MANIFEST_BYTES))
        require(root.keys().asSequence().toSet() == MANIFEST_FIELDS)
        // The generation inside the file must match the slot it was read from, so a manifest
        // copied into the other slot is refused.
        require(root.getString("contractVersion") == MANIFEST_CONTRACT && root.getInt("generation") == generation)
        require(root.getString("manifestHash") == storage.canonicalJsonHash(root, "manifestHash"))
        val keyArray = root.getJSONArray("buckets")
        val tombstoneArray = root.getJSONArray("legacyTombstones")
        return Manifest(
            generation,
            root.getString("sourceHash"),
            root.getString("migrationStage"),
            (0 until keyArray.length()).map { decodeKey(keyArray.getJSONObject(it)) },
            (0 until tombstoneArray.length()).map { decodeTombstone(tombstoneArray.getJSONObject(it)) }
        )
    }

    private fun verifyGeneration(manifest: Manifest) {
        // Keys must be distinct on the three fields that form the bucket path, since two such keys
        // would share one file; every bucket is then read, running all of readBucket's checks.
        require(manifest.keys.distinctBy { Triple(it.bindingHash, it.indexHash, it.dueEpochMillis) }.size == manifest.keys.size)
        manifest.keys.forEach { key -> readBucket(manifest.generation, key) }
    }

    private fun activeGeneration(): Int? {
        if (!storage.exists(POINTER_PATH)) return null
        val root = JSONObject(storage.readText(POINTER_PATH, 4096))
        require(root.keys().asSequence().toSet() == POINTER_FIELDS &&
            root.getString("contractVersion") == POINTER_CONTRACT)
        require(root.getString("stateHash") == storage.canonicalJsonHash(root, "stateHash"))
        val generation = root.getInt("generation")
        // Only 0 and 1 are valid slots; any other value fails.
        require(generation in 0..1)
        return generation
    }

    private fun writePointer(generation: Int) {
        val root = JSONObject().put("contractVersion", POINTER_CONTRACT).put("generation", generation)
        root.put("stateHash", storage.canonicalJsonHash(root, "stateHash"))
        storage.writeText(POINTER_PATH, root.toString(), 4096, "ledger.pointer_switched")
        // Pointer changes invalidate the cache, so the next cachedActiveManifest call parses
        // again.
        cachedPointerHash = null
        cachedManifest = null
    }

    private fun clearGeneration(generation: Int) {
        require(!retainedSlot(generation)) {
            "reminder_ledger_slot_retained_by_presentation"
        }
        val root = generationRoot(generation)
        // Guards the recursive delete so it can only remove one of the two slot directories.
        require(root == "$ROOT/generation_0" || root == "$ROOT/generation_1")
        // Depth-first: children are deleted before the path itself.
        fun deleteRecursively(path: String) {
            storage.list(path).forEach(::deleteRecursively)
            if (storage.exists(path)) storage.delete(path, "ledger.generation_cleanup")
        }
        deleteRecursively(root)
        require(!storage.exists(root)) { "reminder_ledger_generation_cleanup_incomplete" }
    }

    private fun cachedActiveManifest(): Manifest? {
        // With no pointer this returns null without touching the cache; if the pointer hash
        // matches the hash the cache was filled under, the cached manifest is returned without
        // parsing.
        val hash = storage.fileHash(POINTER_PATH, 4096) ?: return null
        cachedManifest?.takeIf { cachedPointerHash == hash }?.let { return it }
        val manifest = activeManifest()
        cachedManifest = manifest
        cachedPointerHash = hash
        return manifest
    }

    // Generation 1 with bindingHash b, indexHash i and dueEpochMillis 1000 maps to
    // three_end/reminder_ledger_v3/generation_1/buckets/b/i/1000.json.
    private fun bucketPath(generation: Int, key: BucketKey) =
        "${generationRoot(generation)}/buckets/${key.bindingHash}/${key.indexHash}/${key.dueEpochMillis}.json"

    private fun generationRoot(generation: Int) = "$ROOT/generation_$generation"
    private fun manifestPath(generation: Int) = "${generationRoot(generation)}/manifest.json"
    // Compares only the three path fields; other key fields such as cursor and infoRevision are
    // ignored.
    private fun BucketKey.sameBucket(other: BucketKey) =
        bindingHash == other.bindingHash && indexHash == other.indexHash && dueEpochMillis == other.dueEpochMillis

    private fun encodeKey(key: BucketKey) = JSONObject()
        .put("authorityOrigin", key.authorityOrigin)
        .put("userId", key.userId)
        .put("applicationId", key.applicationId)
        .put("informationNumber", key.informationNumber)
        .put("infoRevision", key.infoRevision)
        .put("infoHash", key.infoHash)
        .put("bindingHash", key.bindingHash)
        .put("indexHash", key.indexHash)
        .put("cursor", key.cursor)
        .put("dueEpochMillis", key.dueEpochMillis)

    // Arguments are positional, so their order must match the BucketKey constructor.
    private fun decodeKey(v: JSONObject) = BucketKey(
        v.getString("authorityOrigin"), v.getString("userId"), v.getString("applicationId"),
        v.getString("informationNumber"), v.getInt("infoRevision"), v.getString("infoHash"),
        v.getString("bindingHash"), v.getString("indexHash"), v.getInt("cursor"), v.getLong("dueEpochMillis")
    )

    private fun encodeTombstone(v: Tombstone) = JSONObject()
        .put("identity", v.identity)
        .put("terminalState", v.terminalState)
        .put("effectUntil", v.effectUntil)
        .put("authorityDigest", v.authorityDigest)
        .put("revision", v.revision)
        .put("contentHash", v.contentHash)

    private fun decodeTombstone(v: JSONObject) = Tombstone(
        v.getString("identity"), v.getString("terminalState"), v.getString("effectUntil"),
        v.getString("authorityDigest"), v.getInt("revision"), v.getString("contentHash")
    )

    // Exact field sets that the read checks compare against, so added or missing fields fail.
    private val ROW_FIELDS = setOf("identity", "state", "payload")
    private val BUCKET_FIELDS = setOf("contractVersion", "bindingHash", "indexHash", "dueEpochMillis", "rows", "bucketHash")
    private val MANIFEST_FIELDS = setOf("contractVersion", "generation", "sourceHash", "migrationStage", "buckets", "legacyTombstones", "manifestHash")
    private val POINTER_FIELDS = setOf("contractVersion", "generation", "stateHash")
}
