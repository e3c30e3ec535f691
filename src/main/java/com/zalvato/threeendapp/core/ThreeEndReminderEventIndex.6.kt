package com.zalvato.threeendapp.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.OffsetDateTime

class ThreeEndReminderEventIndex(
    context: Context,
    private val failures: ThreeEndReminderFailureInjector,
) {
    private val appContext = context.applicationContext

    companion object {
        private const val VERSION = 2
        private const val GENERATION_COUNT = 2

        /**
         * This lock is shared with ThreeEndReminderStateCoordinator, so index reads and writes
         * never overlap its work.
         */
        private val LOCK = ThreeEndReminderStateCoordinator.monitor
    }

    fun lookup(
        authorityOrigin: String,
        userId: String,
        applicationId: String,
        informationNumber: String,
        infoRevision: Int,
        infoHash: String,
        eventId: String,
        contentHash: String,
        bootCount: Int,
    ): Match? = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        runCatching {
            val state = readState() ?: return null
            // With no usable server time for this boot count, no reminder can match.
            val now = state.estimatedServerNow(bootCount) ?: return null
            val bucket = currentBucketMatch(state, now) ?: return null
            // All six authority fields must equal the current bucket's key. The binding hash,
            // index hash and cursor are not compared here.
            if (bucket.key.authorityOrigin == authorityOrigin &&
                bucket.key.userId == userId &&
                bucket.key.applicationId == applicationId &&
                bucket.key.informationNumber == informationNumber &&
                bucket.key.infoRevision == infoRevision &&
                bucket.key.infoHash == infoHash
            ) {
                val matched = bucket.reminders.firstOrNull {
                    it.eventId == eventId && secureEquals(it.contentHash, contentHash)
                }
                matched?.let { Match(it, state.authority, now, bucket.key) }
            } else {
                null
            }
        }.onFailure { error ->
            if (error is ThreeEndReminderIndexCorruption) throw error
            // Only ThreeEndReminderIndexCorruption propagates. Any other failure, including a
            // failed require in decodeState, makes the lookup return no match, because this return
            // leaves the function itself.
            return null
        }.getOrNull()
    }

    fun lookupOwner(ownerKey: String, bootCount: Int): Match? = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        runCatching {
            val state = readState() ?: return null
            val now = state.estimatedServerNow(bootCount) ?: return null
            val bucket = currentBucketMatch(state, now) ?: return null
            val reminder = bucket.reminders.firstOrNull {
                // The owner key is compared against the identity built from the state's origin and
                // each reminder.
                ThreeEndEstablishedReminderRuntime.identity(state.authorityOrigin, it) ==
                    ownerKey
            } ?: return null
            Match(reminder, state.authority, now, bucket.key)
        }.onFailure { error ->
            if (error is ThreeEndReminderIndexCorruption) throw error
            return null
        }.getOrNull()
    }

    fun lookupStop(
        key: BucketKey,
        eventId: String,
        bootCount: Int,
    ): Match? = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        runCatching {
            val bucket = lookupExactBucket(key, bootCount) ?: return null
            // A stop is matched by event id alone, with no content hash check.
            val reminder = bucket.reminders.firstOrNull { it.eventId == eventId }
                ?: return null
            Match(reminder, bucket.authority, bucket.estimatedServerNow, key)
        }.onFailure { error ->
            if (error is ThreeEndReminderIndexCorruption) throw error
            return null
        }.getOrNull()
    }

    fun revoke(): Boolean = synchronized(LOCK) {
        // Revoking is refused with IllegalArgumentException while the presentation store still
        // retains any authority.
        require(
            ThreeEndReminderActivePresentationStore(appContext).retainedAuthorities().isEmpty(),
        ) { "reminder_index_revoke_blocked_by_presentation" }
        // Generation slots are cleared only after the active state is cleared, and only if that
        // clear reports success. The method returns true in both cases.
        if (clearActiveRaw()) {
            clearGeneration(0)
            clearGeneration(1)
        }
        true
    }

    private fun advancedCursor(
        state: State,
        now: OffsetDateTime,
        settledOwnerKeys: Set<String>,
    ): Int {
        var cursor = state.cursor
        // Walks forward one bucket at a time and stops at the first bucket that is not passed or
        // cannot be read. The result stays between state.cursor and the bucket count. For example,
        // with cursor 1 and four buckets, if bucket 1 is passed and bucket 2 is not, the result is
        // 2.
        while (cursor < state.bucketHashes.size) {
            val bucket = readBucket(state, cursor) ?: break
            // The helper sees a one-bucket list starting at 0, so a non-zero result means only
            // that this bucket is passed.
            val remainder = ThreeEndReminderBucketCursor.advancedCursor(
                listOf(cursorBucket(bucket)),
                0,
                now.toInstant().toEpochMilli(),
                settledOwnerKeys,
            )
            if (remainder == 0) break
            cursor++
        }
        return cursor
    }

    private fun currentBucketMatch(state: State, now: OffsetDateTime): BucketMatch? =
        bucketMatchAt(state, state.cursor, now)

    private fun bucketMatchAt(
        state: State,
        cursor: Int,
        now: OffsetDateTime,
    ): BucketMatch? {
        val bucket = readBucket(state, cursor) ?: return null
        return BucketMatch(
            reminders = bucket.events.map { it.reminder },
            authority = state.authority,
            estimatedServerNow = now,
            key = BucketKey(
                state.authorityOrigin,
                state.authority.userId,
                state.authority.applicationId,
                state.authority.informationNumber,
                state.authority.infoRevision,
                state.authority.infoHash,
                state.bindingHash,
                state.indexHash,
                cursor,
                bucket.dueEpochMillis,
            ),
        )
    }

    private fun readState(): State? {
        val text = readActiveRaw() ?: return null
        return decodeState(JSONObject(text))
    }

    private fun decodeState(root: JSONObject): State {
        // The state hash is checked before any other field is trusted or decoded.
        require(secureEquals(root.getString("stateHash"), stateHash(root))) {
            "reminder_index_active_hash_invalid"
        }
        // Only version 2 state is read, and any other version is rejected.
        require(root.getInt("version") == VERSION) { "reminder_index_version_invalid" }
        val origin = root.getString("authorityOrigin")
        val authority = ThreeEndAPackageAuthority(
            userId = root.getString("userId"),
            applicationId = root.getString("applicationId"),
            informationNumber = root.getString("informationNumber"),
            infoRevision = root.getInt("infoRevision"),
            infoHash = root.getString("infoHash"),
            infoSchemaVersion = root.getString("infoSchemaVersion"),
            infoSchemaHash = root.getString("infoSchemaHash"),
            contractVersion = root.getString("contractVersion"),
            schemaHash = root.getString("schemaHash"),
            dataVersion = root.getString("dataVersion"),
            reminderContractVersion = root.getString("reminderContractVersion"),
        )
        val bindingHash = root.getString("bindingHash")
        // The stored binding hash must agree with one recomputed from the origin and the authority
        // fields.
        require(secureEquals(bindingHash, bindingHash(origin, authority))) {
            "reminder_index_binding_hash_invalid"
        }
        val indexHash = root.getString("indexHash")
        val generationSlot = root.getInt("generationSlot")
        // With GENERATION_COUNT 2, the only valid slots are 0 and 1.
        require(generationSlot in 0 until GENERATION_COUNT) {
            "reminder_index_generation_slot_invalid"
        }
        val bucketHashes = readGenerationManifest(generationSlot, indexHash, bindingHash)
        // The count saved in the active state must match the number of bucket hashes in that
        // slot's manifest.
        require(root.getInt("bucketCount") == bucketHashes.size) {
            "reminder_index_bucket_count_invalid"
        }
        val cursor = root.getInt("cursor")
        // A cursor equal to the bucket count is accepted and points past the last bucket.
        require(cursor >= 0 && cursor <= bucketHashes.size) { "reminder_index_cursor_invalid" }
        return State(
            authorityOrigin = origin,
            authority = authority,
            bindingHash = bindingHash,
            indexHash = indexHash,
            generationSlot = generationSlot,
            bucketHashes = bucketHashes,
            cursor = cursor,
            serverNow = OffsetDateTime.parse(root.getString("serverNow")),
            elapsedRealtime = root.getLong("elapsedRealtime"),
            bootCount = root.getInt("bootCount"),
        )
    }

    private fun encodeState(state: State): JSONObject =
        JSONObject()
            .put("version", VERSION)
            .put("authorityOrigin", state.authorityOrigin)
            .put("userId", state.authority.userId)
            .put("applicationId", state.authority.applicationId)
            .put("informationNumber", state.authority.informationNumber)
            .put("infoRevision", state.authority.infoRevision)
            .put("infoHash", state.authority.infoHash)
            .put("infoSchemaVersion", state.authority.infoSchemaVersion)
            .put("infoSchemaHash", state.authority.infoSchemaHash)
            .put("contractVersion", state.authority.contractVersion)
            .put("schemaHash", state.authority.schemaHash)
            .put("dataVersion", state.authority.dataVersion)
            .put("reminderContractVersion", state.authority.reminderContractVersion)
            .put("bindingHash", state.bindingHash)
            .put("indexHash", state.indexHash)
            .put("generationSlot", state.generationSlot)
            .put("bucketCount", state.bucketHashes.size)
            .put("cursor", state.cursor)
            .put("serverNow", state.serverNow.toString())
            .put("elapsedRealtime", state.elapsedRealtime)
            .put("bootCount", state.bootCount)
            .also { it.put("stateHash", stateHash(it)) }

    private fun writeActive(
        state: State,
        activationTransactionId: String? = null,
        packageHash: String? = null,
    ) {
        val root = encodeState(state)
        // A transaction id and a package hash must be given together or not at all.
        require((activationTransactionId == null) == (packageHash == null))
        if (activationTransactionId != null && packageHash != null) {
            // The state hash is recomputed so that it also covers the transaction binding.
            root.remove("stateHash")
            root.put("activationTransactionId", activationTransactionId)
                .put("packageHash", packageHash)
                .put("stateHash", stateHash(root))
        }
        writeActiveRaw(root.toString())
    }

    private fun mutateActiveState(state: State) {
        val binding = activeTransactionBinding()
            ?: throw IllegalArgumentException("reminder_index_transaction_binding_required")
        val transactionId = requireNotNull(binding.transactionId) {
            "reminder_index_transaction_id_required"
        }
        val packageHash = requireNotNull(binding.packageHash) {
            "reminder_index_package_hash_required"
        }
        // A mutation must stay within the transaction's index hash, binding hash and info
        // revision.
        require(
            binding.indexHash == state.indexHash &&
                binding.bindingHash == state.bindingHash &&
                binding.infoRevision == state.authority.infoRevision,
        ) { "reminder_index_mutation_binding_mismatch" }
        writeActive(state, transactionId, packageHash)
    }

    private fun ensureGeneration(
        generationSlot: Int,
        indexHash: String,
        bindingHash: String,
        bucketHashes: List<String>,
        bucketPayloads: List<String>,
    ) {
        // A slot already holding this index and binding is left untouched. Otherwise the whole
        // slot is cleared and rewritten.
        if (generationMatches(generationSlot, indexHash, bindingHash, bucketHashes)) return
        clearGeneration(generationSlot)
        val directory = generationDirectory(generationSlot).apply { mkdirs() }
        val manifest = JSONObject()
            .put("version", VERSION)
            .put("bindingHash", bindingHash)
            .put("indexHash", indexHash)
            .put("bucketCount", bucketHashes.size)
            .put(
                "bucketHashes",
                JSONArray().also { array -> bucketHashes.forEach { array.put(it) } },
            )
        bucketPayloads.forEachIndexed { index, payload ->
            writeAtomic(File(directory, bucketFile(index)), payload)
            // Each checkpoint lets the injector stop the rewrite after a given bucket or after the
            // manifest.
            failures.checkpoint("index.bucket_written:$index")
        }
        // The manifest is written only after every bucket file, so an interrupted rewrite leaves
        // bucket files with no manifest for them.
        writeAtomic(File(directory, "manifest.json"), manifest.toString())
        failures.checkpoint("index.manifest_written")
    }
}
