package com.zalvato.threeendapp.core

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONObject

internal class ThreeEndReminderEventIndex(
    private val failures: ThreeEndReminderFailureInjector,
    private val appContext: Context,
    private val activeTarget: File,
) {
    fun prepareInactive(
        authorityOrigin: String,
        authority: ThreeEndAPackageAuthority,
        reminders: List<ThreeEndEstablishedReminder>,
        serverNow: OffsetDateTime,
        bootCount: Int,
        transactionId: String,
        packageHash: String,
        baselineSlot: Int?,
        baselineIndexHash: String?,
        destinationSlot: Int?,
    ): PreparedActivation = synchronized(LOCK) {
        // Rejects the transaction id unless it parses as a UUID, before anything is written.
        require(runCatching { UUID.fromString(transactionId) }.isSuccess) { "reminder_index_transaction_invalid" }
        // The package hash must be exactly 64 lowercase hex characters.
        require(PROVENANCE_HASH.matches(packageHash)) { "reminder_index_package_hash_invalid" }
        val origin = ThreeEndAuthorityOrigin.canonical(authorityOrigin)
        val refs = reminders.map { reminder ->
            require(reminder.userId == authority.userId) { "reminder_index_user_mismatch" }
            require(reminder.applicationId == authority.applicationId) { "reminder_index_application_mismatch" }
            require(reminder.informationNumber == authority.informationNumber) { "reminder_index_information_mismatch" }
            require(reminder.infoRevision == authority.infoRevision) { "reminder_index_revision_mismatch" }
            require(reminder.infoHash == authority.infoHash) { "reminder_index_hash_mismatch" }
            require(validProvenance(reminder)) { "reminder_index_provenance_required" }
            ThreeEndReminderBucketCursor.EventRef(ThreeEndEstablishedReminderRuntime.identity(origin, reminder), reminder.eventId, reminder.alarmAt.toInstant().toEpochMilli(), reminder.targetAt.toInstant().toEpochMilli(), reminder.contentHash)
        }
        require(refs.size <= 8192) { "reminder_index_event_count_invalid" }
        // Duplicate owners or event ids abort here, before any file is touched. This also lets the
        // owner lookup below resolve every ref.
        require(refs.map { it.ownerKey }.toSet().size == refs.size) { "reminder_index_owner_duplicate" }
        require(refs.map { it.eventId }.toSet().size == refs.size) { "reminder_index_event_duplicate" }
        // Mirror the scheduled targets to the glyph display before the generation is written.
        ThreeEndChongGlyphDisplay.mirrorScheduledTargets(
            appContext,
            authority.userId,
            refs.map { it.eventId to it.targetEpochMillis },
        )
        val byOwner = reminders.associateBy { ThreeEndEstablishedReminderRuntime.identity(origin, it) }
        val buckets = ThreeEndReminderBucketCursor.orderedBuckets(refs).map { group -> Bucket(group.dueEpochMillis, group.events.map { Event(it.ownerKey, requireNotNull(byOwner[it.ownerKey])) }) }
        val payloads = buckets.map(::encodeBucket)
        val bucketHashes = payloads.map(::sha256)
        val binding = bindingHash(origin, authority)
        val computedIndexHash = indexHash(binding, bucketHashes)
        // Without a baseline slot, an unreadable state just means no baseline. With one, the state
        // must verify against the given hash or the call throws.
        val baseline = if (baselineSlot == null) runCatching { readState() }.getOrNull() else {
            require(baselineSlot in 0..1 && !baselineIndexHash.isNullOrBlank())
            readVerifiedGenerationState(baselineSlot, requireNotNull(baselineIndexHash))
        }
        // Defaults to the slot opposite the baseline: baseline 0 gives 1, while baseline 1 or none
        // gives 0.
        val slot = destinationSlot ?: if (baseline?.generationSlot == 0) 1 else 0
        // An explicit baseline must leave both itself and the active slot untouched.
        if (baselineSlot != null) require(slot in 0..1 &&
            slot != baselineSlot && slot != activeSlot()) { "reminder_legacy_index_destination_unsafe" }
        // Refuse a slot that the active presentation still holds.
        require(!ThreeEndReminderActivePresentationStore(appContext).retainsIndexSlot(slot)) {
            "reminder_index_slot_retained_by_presentation"
        }
        // The generation files go in before the rollback and prepared descriptors that point at
        // it.
        ensureGeneration(slot, computedIndexHash, binding, bucketHashes, payloads)
        // The no-baseline-slot path keeps the raw active file. The explicit path re-encodes the
        // verified baseline.
        val rollbackRaw = when {
            baselineSlot == null -> readActiveRaw()
            baseline != null -> encodeState(baseline)?.toString()
            else -> null
        }
        rollbackRaw?.let { writeAtomic(File(generationDirectory(slot), "rollback_active.json"), it) }
        // The cursor carries over from the baseline, then advances to the server time.
        val cursor = ThreeEndReminderBucketCursor.cursorForPublication(baseline?.authority?.infoRevision, baseline?.authority?.infoHash, baseline?.indexHash, baseline?.cursor ?: 0, authority.infoRevision, authority.infoHash, computedIndexHash, buckets.size)
            .let { ThreeEndReminderBucketCursor.advancedCursor(buckets.map(::cursorBucket), it, serverNow.toInstant().toEpochMilli(), emptySet()) }
        val state = State(origin, authority, binding, computedIndexHash, slot, bucketHashes, cursor, serverNow, SystemClock.elapsedRealtime(), bootCount)
        val prepared = JSONObject().put("transactionId", transactionId).put("packageHash", packageHash).put("state", encodeState(state))
        // The hash covers the descriptor before the hash field is added.
        prepared.put("preparedHash", sha256(prepared.toString()))
        writeAtomic(File(generationDirectory(slot), "prepared_state.json"), prepared.toString()); failures.checkpoint("index.descriptor_written")
        PreparedActivation(transactionId, packageHash, binding, authority.infoRevision, baseline?.generationSlot, baseline?.indexHash, slot, computedIndexHash, prepared.getString("preparedHash"))
    }

    // Returns the first candidate descriptor whose state belongs to the given slot and index hash.
    private fun readVerifiedGenerationState(slot: Int, expectedIndexHash: String): State {
        // Candidates are tried in this order, and the first match wins.
        val candidates = listOf(
            File(generationDirectory(slot), "prepared_state.json"),
            File(generationDirectory(slot), "rollback_active.json"),
            activeTarget,
        )
        return candidates.asSequence()
            .filter(File::isFile)
            .mapNotNull { candidate ->
                runCatching {
                    val root = JSONObject(readAtomic(candidate))
                    // Descriptors nest the state under "state", while the active file holds it
                    // bare.
                    val value = if (root.has("state")) decodeState(root.getJSONObject("state")) else decodeState(root)
                    value.takeIf {
                        // Candidates that fail to read or don't match are skipped, and the
                        // corruption error is raised only when none match.
                        it.generationSlot == slot &&
                            secureEquals(it.indexHash, expectedIndexHash) &&
                            verifyStateGeneration(it)
                    }
                }.getOrNull()
            }
            .firstOrNull()
            ?: throw ThreeEndReminderIndexCorruption("reminder_legacy_index_slot_invalid")
    }

    companion object {
        /**
         * Shares the coordinator's monitor, so preparation serializes with its other state
         * operations.
         */
        private val LOCK = ThreeEndReminderStateCoordinator.monitor
        private val PROVENANCE_HASH = Regex("^[0-9a-f]{64}$")
    }
}
