package com.zalvato.threeendapp.core

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONObject

// This file shows part 3 of 9 of the ThreeEndReminderEventIndex class. This part holds the
// checks that verify a prepared index generation, the steps that switch, restore and clean up
// the active generation, the slot hash lookup, and the helpers that verify bucket content.
// Members used here but declared in other parts:
//   private fun ledgerIdentityBucketMap(state: State): Map<String, BucketKey>
//   private fun readState(): State?
//   private fun decodeState(root: JSONObject): State
//   private fun writeActive(state: State, transactionId: String, packageHash: String)
//   private fun readGenerationManifest(generationSlot: Int, indexHash: String, bindingHash: String): List<String>
//   private fun readBucket(state: State, index: Int): Bucket?
//   private fun sha256(value: String): String
//   private fun secureEquals(left: String, right: String): Boolean
//   private fun clearGeneration(generationSlot: Int)
//   private fun generationDirectory(slot: Int): File
//   private fun bucketFile(index: Int): String
//   private fun writeActiveRaw(value: String)
//   private fun clearActiveRaw(): Boolean
//   private fun readAtomic(target: File): String
//   private fun relativeStoragePath(target: File): String
class ThreeEndReminderEventIndex(
    private val appContext: Context,
    private val storageCore: ThreeEndReminderSlotStorageCore
) {
    companion object {
        /**
         * Shares the coordinator's monitor, so index reads and switches never interleave with
         * other state changes guarded by the same lock.
         */
        private val LOCK = ThreeEndReminderStateCoordinator.monitor
    }

    /**
     * Any parse, hash or field mismatch, including a thrown corruption, yields false rather than
     * propagating.
     */
    fun verifyPrepared(value: PreparedActivation): Boolean = synchronized(LOCK) {
        runCatching {
            val root = JSONObject(readAtomic(File(generationDirectory(value.newSlot), "prepared_state.json")))
            val expectedHash = root.getString("preparedHash")
            // The stored hash covers the document without its own field, so it must be removed
            // before rehashing; this relies on toString producing the same text used when writing.
            root.remove("preparedHash")
            require(secureEquals(expectedHash, sha256(root.toString())))
            require(root.getString("transactionId") == value.transactionId)
            require(secureEquals(expectedHash, value.descriptorHash))
            require(secureEquals(root.getString("packageHash"), value.packageHash))
            val state = decodeState(root.getJSONObject("state"))
            require(state.generationSlot == value.newSlot)
            require(secureEquals(state.indexHash, value.newHash))
            require(secureEquals(state.bindingHash, value.bindingHash))
            verifyStateGeneration(state)
        }.getOrDefault(false)
    }

    internal fun preparedBucketKeys(value: PreparedActivation): List<BucketKey> = synchronized(LOCK) {
        // verifyPrepared takes the same lock again; JVM monitors are reentrant, and holding the
        // lock keeps the file from changing between check and reread.
        require(verifyPrepared(value)) { "reminder_index_prepared_invalid" }
        val state = decodeState(
            JSONObject(readAtomic(File(generationDirectory(value.newSlot), "prepared_state.json")))
                .getJSONObject("state")
        )
        // Yields one key per listed bucket hash, in index order; a bucket that cannot be read
        // throws corruption instead of being skipped.
        state.bucketHashes.indices.map { index ->
            val bucket = readBucket(state, index)
                ?: throw ThreeEndReminderIndexCorruption("reminder_index_bucket_missing:$index")
            BucketKey(
                state.authorityOrigin,
                state.authority.userId,
                state.authority.applicationId,
                state.authority.informationNumber,
                state.authority.infoRevision,
                state.authority.infoHash,
                state.bindingHash,
                state.indexHash,
                index,
                bucket.dueEpochMillis
            )
        }
    }

    internal fun preparedIdentityBucketMap(value: PreparedActivation): Map<String, BucketKey> = synchronized(
        LOCK
    ) {
        require(verifyPrepared(value)) { "reminder_index_prepared_invalid" }
        val state = decodeState(
            JSONObject(readAtomic(File(generationDirectory(value.newSlot), "prepared_state.json")))
                .getJSONObject("state")
        )
        ledgerIdentityBucketMap(state)
    }

    fun switchActive(value: PreparedActivation) = synchronized(LOCK) {
        require(verifyPrepared(value)) { "reminder_index_prepared_invalid" }
        val state = decodeState(
            JSONObject(readAtomic(File(generationDirectory(value.newSlot), "prepared_state.json")))
                .getJSONObject("state")
        )
        writeActive(state, value.transactionId, value.packageHash)
    }

    fun restorePrevious(value: PreparedActivation) = synchronized(LOCK) {
        val rollback = File(generationDirectory(value.newSlot), "rollback_active.json")
        // A null old slot means no generation was active before, so rollback clears the active
        // record instead of needing a rollback copy.
        if (value.oldSlot == null) clearActiveRaw()
        else {
            require(rollback.isFile) { "reminder_index_rollback_missing" }
            writeActiveRaw(readAtomic(rollback))
        }
    }

    fun cleanupCommitted(value: PreparedActivation) = synchronized(LOCK) {
        // The old slot survives cleanup while the presentation store still uses it; the new slot
        // is never cleared here.
        val retainedPresentationOldSlot = value.oldSlot?.takeIf { oldSlot ->
            oldSlot != value.newSlot &&
                ThreeEndReminderActivePresentationStore(appContext)
                    .retainsIndexSlot(oldSlot)
        }
        value.oldSlot?.takeIf { it != value.newSlot && it != retainedPresentationOldSlot }
            ?.let(::clearGeneration)
        // After these deletions, slotHash for the new slot falls back to the active record.
        storageCore.delete(
            relativeStoragePath(File(generationDirectory(value.newSlot), "prepared_state.json")),
            "index.cleanup_prepared"
        )
        storageCore.delete(
            relativeStoragePath(File(generationDirectory(value.newSlot), "rollback_active.json")),
            "index.cleanup_rollback"
        )
    }

    /**
     * A prepared state takes precedence; otherwise the active state, then rollback copies in slots
     * 0 and 1, are searched for the first whose generation is this slot. Corruption propagates,
     * any other failure gives null.
     */
    fun slotHash(slot: Int): String? = synchronized(LOCK) {
        runCatching {
            val preparedState = File(generationDirectory(slot), "prepared_state.json")
            if (preparedState.isFile) {
                val root = JSONObject(readAtomic(preparedState))
                val state = decodeState(root.getJSONObject("state"))
                require(verifyStateGeneration(state))
                state.indexHash
            } else {
                listOf(
                    runCatching { readState() }.getOrNull()
                ).plus(
                    listOf(0, 1).map { candidateSlot ->
                        runCatching {
                            decodeState(
                                JSONObject(
                                    readAtomic(File(generationDirectory(candidateSlot), "rollback_active.json"))
                                )
                            )
                        }.getOrNull()
                    }
                ).filterNotNull()
                    .firstOrNull { it.generationSlot == slot }
                    ?.also { state -> require(verifyStateGeneration(state)) }
                    ?.indexHash
            }
        }.onFailure { thrown ->
            if (thrown is ThreeEndReminderIndexCorruption) throw thrown
        }.getOrNull()
    }

    /**
     * Returns true or throws, never false, so callers' require only passes the success through.
     */
    private fun verifyStateGeneration(state: State): Boolean {
        val manifest = readGenerationManifest(state.generationSlot, state.indexHash, state.bindingHash)
        // The manifest must equal the state's list exactly, including order and length.
        require(manifest == state.bucketHashes) { "reminder_index_bucket_hash_list_invalid" }
        var decodedBucketCount = 0
        manifest.indices.forEach { index ->
            val bucketFileHash = runCatching {
                sha256(readAtomic(File(generationDirectory(state.generationSlot), bucketFile(index))))
            }.getOrNull()
            // Decoding is skipped only when the file hash matches and this exact key was already
            // verified.
            if (
                bucketFileHash == null ||
                !secureEquals(bucketFileHash, manifest[index]) ||
                !ThreeEndReminderVerifiedContentMemo.REMINDER_INDEX_BUCKETS
                    .contains(bucketVerificationKey(state, index, manifest[index]))
            ) {
                // A bucket that cannot be read fails the whole generation.
                requireNotNull(readBucket(state, index))
                decodedBucketCount += 1
                ThreeEndReminderVerifiedContentMemo.REMINDER_INDEX_BUCKETS.remember(
                    bucketVerificationKey(state, index, manifest[index]),
                    "ok"
                )
            }
        }
        if (decodedBucketCount > 0) {
            // A failing log call must not fail verification.
            runCatching {
                Log.i(
                    "C483Unpack",
                    "reminder_index_bucket_decode count=$decodedBucketCount/${manifest.size}"
                )
            }
        }
        return true
    }

    /**
     * Every identity field is in the key, so a memo entry from another generation, slot or
     * authority never vouches for this bucket; slot 0, bucket 3 gives
     * "indexHash|bindingHash|origin|authority|0|3|bucketHash".
     */
    private fun bucketVerificationKey(state: State, index: Int, bucketHash: String): String =
        listOf(
            state.indexHash,
            state.bindingHash,
            state.authorityOrigin,
            state.authority.toString(),
            state.generationSlot.toString(),
            index.toString(),
            bucketHash
        ).joinToString("|")

    /**
     * Null both when nothing is active and when the active record cannot be read.
     */
    fun activeSlot(): Int? = synchronized(LOCK) { runCatching { readState()?.generationSlot }.getOrNull() }

}
