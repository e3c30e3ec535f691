package com.zalvato.threeendapp.core

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.time.OffsetDateTime

internal class ThreeEndReminderEventIndex(
    private val failures: ThreeEndReminderFailureInjector,
    context: Context,
) {

    private val appContext = context.applicationContext

    companion object {

        private const val ROLLBACK_FILE = "rollback_active.json"

        private const val PREPARED_FILE = "prepared_state.json"

        // Shared with ThreeEndReminderStateCoordinator, so the index and the coordinator use one lock.
        private val LOCK = ThreeEndReminderStateCoordinator.monitor

    }

    fun commitPreparedSlot(slot: Int, transactionId: String) = synchronized(LOCK) {

        val prepared = JSONObject(readAtomic(File(generationDirectory(slot), PREPARED_FILE)))

        // A prepared file from another transaction is rejected before the active pointer is
        // touched.
        require(prepared.getString("transactionId") == transactionId) { "reminder_index_transaction_mismatch" }

        val state = decodeState(prepared.getJSONObject("state"))

        // The prepared state must belong to the slot it was read from.
        require(state.generationSlot == slot) { "reminder_index_slot_mismatch" }

        writeActive(state, transactionId, prepared.getString("packageHash"))

        // This checkpoint comes after the pointer write, so it sees the new pointer already in
        // place.
        failures.checkpoint("index.pointer_written")

    }

    fun restoreSlot(slot: Int?): Any = synchronized(LOCK) {
        if (slot != null) {
            // Take the rollback pointer, from either generation slot, whose state belongs to the requested slot.
            val oldRollback = (0..1).map { candidate -> File(generationDirectory(candidate), ROLLBACK_FILE) }
                .firstOrNull { candidate ->
                    runCatching { decodeState(JSONObject(readAtomic(candidate))).generationSlot == slot }
                        .getOrDefault(false)
                } ?: error("reminder_index_rollback_missing")
            // The rollback file's raw content becomes the active pointer as it is.
            writeActiveRaw(readAtomic(oldRollback))
        } else {
            // Without a slot to restore, the active pointer is cleared.
            clearActiveRaw()
        }
    }

    internal fun publishLegacyMigrationOnly(
        authorityOrigin: String,
        authority: ThreeEndAPackageAuthority,
        reminders: List<ThreeEndEstablishedReminder>,
        serverNow: OffsetDateTime,
        bootCount: Int
    ): BucketMatch? {
        val transactionId = java.util.UUID.randomUUID().toString()
        // The unit separator keeps the two hashes apart, so moving characters between schemaHash
        // and infoHash gives a different input, as long as neither hash contains that character.
        val packageHash = sha256("${authority.schemaHash}\u001f${authority.infoHash}")
        switchActive(prepareInactive(authorityOrigin, authority, reminders, serverNow, bootCount, transactionId, packageHash))
        // The result is read back through currentBucket, so the same gate and identity match
        // apply.
        return currentBucket(authorityOrigin, authority.userId, authority.applicationId, bootCount)
    }

    fun currentBucket(authorityOrigin: String, userId: String, applicationId: String, bootCount: Int): BucketMatch? = synchronized(LOCK) {
        // The read gate runs outside the try, so its failure propagates instead of reading as no
        // current bucket.
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        // Index corruption propagates; any other failure reads as no current bucket.
        try {
            val state = readState()
                ?.takeIf { it.matches(authorityOrigin, userId, applicationId) } ?: return@synchronized null
            val now = state.estimatedServerNow(bootCount) ?: return@synchronized null
            currentBucketMatch(state, now)
        } catch (error: ThreeEndReminderIndexCorruption) {
            throw error
        } catch (error: Throwable) {
            null
        }
    }

    internal fun validateActiveCurrentBucket(bootCount: Int): Boolean = synchronized(LOCK) {
        val state = readState() ?: return@synchronized false
        val now = state.estimatedServerNow(bootCount) ?: return@synchronized false
        // The current bucket is read only so that its errors surface; the match itself is discarded.
        if (state.cursor < state.bucketHashes.size) bucketMatchAt(state, state.cursor, now)
        true
    }

    /**
     * Verifies that the active index is the record's committed generation, moves the cursor to the
     * first bucket that still has an unsettled owner, and returns the current bucket of that state.
     */
    internal fun committedBucketForActivation(
        record: ThreeEndReminderActivationRecord,
        bootCount: Int,
        settledOwnerKeys: Set<String>,
    ): BucketMatch? = synchronized(LOCK) {
        require(record.stage in setOf(ThreeEndReminderActivationStage.COMMITTED, ThreeEndReminderActivationStage.ROLLED_BACK_COMMITTED)) {
            "reminder_activation_not_committed"
        }
        val active = activeTransactionBinding() ?: error("reminder_activation_index_binding_missing")
        // Every part of the active binding must equal the committed record, and a missing package
        // hash is rejected outright.
        require(active.transactionId == record.transactionId &&
            active.packageHash != null &&
            secureEquals(active.packageHash, record.newPackageHash) &&
            secureEquals(active.indexHash, record.newIndexHash) &&
            secureEquals(active.bindingHash, record.bindingHash) &&
            active.infoRevision == record.infoRevision
        ) { "reminder_activation_committed_index_mismatch" }
        // The committed slot must still hold a hash, and it must equal the record's index hash.
        val committedIndexSlot = requireNotNull(slotHash(record.newIndexSlot)) {
            "reminder_activation_committed_index_slot_missing"
        }
        require(secureEquals(committedIndexSlot, record.newIndexHash)) {
            "reminder_activation_committed_index_slot_invalid"
        }
        val state = readState() ?: error("reminder_activation_committed_index_missing")
        // First bucket holding an event whose owner is not settled yet.
        val firstIncompleteBucket = state.bucketHashes.indices.firstOrNull { cursor ->
            val bucket = readBucket(state, cursor)
                ?: throw ThreeEndReminderIndexCorruption("reminder_index_bucket_missing:$cursor")
            bucket.events.any { it.ownerKey !in settledOwnerKeys }
        }
        // The cursor is rewritten only when it differs from the first unsettled bucket. Example:
        // with four buckets, owners of buckets 0 and 1 settled and cursor 0, the cursor becomes 2.
        // If every owner is settled, the cursor is left as it is.
        val settlementAdjustedState = if (firstIncompleteBucket == null || state.cursor == firstIncompleteBucket) {
            state
        } else {
            // The moved cursor is persisted to the active state before the match is computed, so
            // later reads start from the same bucket.
            state.copy(cursor = firstIncompleteBucket).also(::mutateActiveState)
        }
        // Here an untrusted time is an error, while the lookup paths return null.
        val now = settlementAdjustedState.estimatedServerNow(bootCount)
            ?: error("reminder_activation_committed_time_untrusted")
        currentBucketMatch(settlementAdjustedState, now)
    }

    internal fun committedCompletionOutcome(
        record: ThreeEndReminderActivationRecord,
        settledOwnerKeys: Set<String>,
    ): ThreeEndReminderRegistrationOutcome = synchronized(LOCK) {
        val active = activeTransactionBinding() ?: error("reminder_activation_index_binding_missing")
        require(
            active.transactionId == record.transactionId &&
                active.packageHash.orEmpty().let { secureEquals(it, record.newPackageHash) } &&
                secureEquals(active.indexHash, record.newIndexHash) &&
                secureEquals(active.bindingHash, record.bindingHash),
        ) { "reminder_activation_committed_index_mismatch" }
        val state = readState() ?: error("reminder_activation_committed_index_missing")
        // An empty index is reported before any settlement check.
        if (state.bucketHashes.isEmpty()) return@synchronized ThreeEndReminderRegistrationOutcome.EMPTY_INDEX
        val allTerminal = state.bucketHashes.indices.all { cursor ->
            val bucket = readBucket(state, cursor)
                ?: throw ThreeEndReminderIndexCorruption("reminder_index_bucket_missing:$cursor")
            bucket.events.all { it.ownerKey in settledOwnerKeys }
        }
        // A single unsettled owner in any bucket gives NO_FUTURE_BUCKET.
        if (allTerminal) ThreeEndReminderRegistrationOutcome.ALL_TERMINAL else ThreeEndReminderRegistrationOutcome.NO_FUTURE_BUCKET
    }

    fun lookupCurrentBucket(key: BucketKey, bootCount: Int): BucketMatch? = synchronized(LOCK) {
        // As in currentBucket, the gate sits outside runCatching and is never turned into null.
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        runCatching {
            val state = readState() ?: return@synchronized null
            val now = state.estimatedServerNow(bootCount) ?: return@synchronized null
            // A current bucket with a different key also counts as no match.
            currentBucketMatch(state, now)?.takeIf { it.key == key }
        }.getOrElse { error -> if (error is ThreeEndReminderIndexCorruption) throw error else null }
    }

    internal fun ledgerIdentityBucketMap(): Map<String, BucketKey> = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        readState()?.ledgerIdentityBucketMap().orEmpty()
    }

    internal fun ledgerIdentityBucketMapCommitted(record: ThreeEndReminderActivationRecord): Map<String, BucketKey> = synchronized(LOCK) {
        require(record.stage in setOf(ThreeEndReminderActivationStage.COMMITTED, ThreeEndReminderActivationStage.ROLLED_BACK_COMMITTED)) {
            "reminder_ledger_mapping_activation_stage_invalid"
        }
        val state = readState() ?: error("reminder_ledger_mapping_index_missing")
        val binding = activeTransactionBinding() ?: error("reminder_ledger_mapping_binding_missing")
        val committedSlot = record.newIndexSlot
        val committedIndexHash = record.newIndexHash
        val committedPackageHash = record.newPackageHash
        require(
            state.generationSlot == committedSlot &&
                binding.transactionId == record.transactionId &&
                secureEquals(state.indexHash, committedIndexHash) &&
                secureEquals(binding.packageHash.orEmpty(), committedPackageHash) &&
                secureEquals(state.bindingHash, record.bindingHash) &&
                state.authority.infoRevision == record.infoRevision,
        ) { "reminder_ledger_mapping_committed_tuple_mismatch" }
        // The generation is verified only after the committed tuple has matched.
        require(verifyStateGeneration(state)) { "reminder_ledger_mapping_generation_invalid" }
        state.ledgerIdentityBucketMap()
    }

    private fun State.ledgerIdentityBucketMap(): Map<String, BucketKey> = buildMap {
        for (i in bucketHashes.indices) {
            val bucket = readBucket(this@ledgerIdentityBucketMap, i)
                ?: throw ThreeEndReminderIndexCorruption("reminder_index_bucket_missing:$i")
            val key = BucketKey(
                authorityOrigin,
                authority.userId,
                authority.applicationId,
                authority.informationNumber,
                authority.infoRevision,
                authority.infoHash,
                bindingHash,
                indexHash,
                i,
                bucket.dueEpochMillis
            )
            for (event in bucket.events) {
                // Each owner key must map to exactly one bucket. A repeat makes check throw, and
                // no partial map is returned.
                check(put(event.ownerKey, key) == null) { "reminder_index_owner_duplicate" }
            }
        }
    }
}
