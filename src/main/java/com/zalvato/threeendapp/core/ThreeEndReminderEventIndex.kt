/*
 * Keeps a hash-checked index of established reminders grouped into due-time buckets. It is stored
 * in two generation slot directories plus an active pointer that names the live slot and its
 * bucket cursor. prepareInactive writes a new index into a free slot, with a prepared descriptor
 * and a rollback copy of the prior pointer. switchActive or commitPreparedSlot publish it,
 * restorePrevious or restoreSlot put the old pointer back, and cleanupCommitted removes leftovers.
 * Readers decode the pointer, recheck hashes against the slot's manifest and bucket files,
 * estimate server time from a monotonic anchor and return the bucket at the cursor. Every public
 * method holds the shared coordinator monitor for its whole run.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The failures injector is called with a named checkpoint after each bucket, the manifest, the
 * prepared descriptor and the committed pointer are written.
 */
class ThreeEndReminderEventIndex(
    context: Context,
    private val failures: ThreeEndReminderFailureInjector = ThreeEndReminderFailureInjector.NONE
) {

    private val appContext = context.applicationContext
    /**
     * The storage core is rooted at filesDir, so every path handed to it goes through
     * relativeStoragePath first.
     */
    private val storageCore = ThreeEndReminderSlotStorageCore(ThreeEndReminderAndroidAtomicStorage(appContext.filesDir))
    /**
     * These preferences hold only a pointer under the key active, which readActiveRaw moves into
     * the pointer file on first read.
     */
    private val activePrefs = appContext.getSharedPreferences(ACTIVE_PREFS, Context.MODE_PRIVATE)
    /**
     * Generation slots live in slot_0 and slot_1 below this root, next to the pointer file.
     */
    private val indexRoot = File(appContext.filesDir, "three_end/reminder_event_index_v3")
    private val activeTarget = File(indexRoot, "active_pointer_v3.json")

    fun activeTransactionBinding(): ActiveTransactionBinding? = synchronized(LOCK) {
        // Returns null when neither the pointer file nor the preference pointer exists; the read
        // itself may migrate a preference pointer into the file.
        val root = JSONObject(readActiveRaw() ?: return@synchronized null)
        // Decoded only to validate the state hash, version, binding hash, manifest and cursor; the
        // result is discarded and the fields below are read straight from the JSON, so any invalid
        // pointer throws here.
        decodeState(root)
        // transactionId and packageHash exist only when writeActive stored a transaction; absent
        // or blank values read as null.
        ActiveTransactionBinding(
            transactionId = root.optString("activationTransactionId").takeIf(String::isNotBlank),
            packageHash = root.optString("packageHash").takeIf(String::isNotBlank),
            bindingHash = root.getString("bindingHash"),
            authorityOrigin = root.getString("authorityOrigin"),
            userId = root.getString("userId"),
            applicationId = root.getString("applicationId"),
            informationNumber = root.getString("informationNumber"),
            infoRevision = root.getInt("infoRevision"),
            infoHash = root.getString("infoHash"),
            indexHash = root.getString("indexHash")
        )
    }

    /**
     * Takes the state from whichever descriptor in the slot verifies, so no transaction is known
     * and both transaction fields are null; throws ThreeEndReminderIndexCorruption when no
     * descriptor matches.
     */
    internal fun slotTransactionBinding(slot: Int, expectedIndexHash: String): ActiveTransactionBinding = synchronized(LOCK) {
        val state = readVerifiedGenerationState(slot, expectedIndexHash)
        ActiveTransactionBinding(
            transactionId = null,
            packageHash = null,
            bindingHash = state.bindingHash,
            authorityOrigin = state.authorityOrigin,
            userId = state.authority.userId,
            applicationId = state.authority.applicationId,
            informationNumber = state.authority.informationNumber,
            infoRevision = state.authority.infoRevision,
            infoHash = state.authority.infoHash,
            indexHash = state.indexHash
        )
    }

    /**
     * Also true for a preference pointer, which this call migrates to the file; an invalid
     * preference pointer throws instead of giving false.
     */
    fun hasActivePointer(): Boolean = synchronized(LOCK) { readActiveRaw() != null }

    // True only when the active slot's stored hash still matches the active binding's index hash.
    internal fun scrubActiveSlotFully(): Boolean = synchronized(LOCK) {
        // A refused read gate throws; the false results below cover a missing binding, no
        // decodable active slot or no verifiable hash for that slot.
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        val binding = activeTransactionBinding() ?: return@synchronized false
        val slot = activeSlot() ?: return@synchronized false
        val currentHash = slotHash(slot) ?: return@synchronized false
        secureEquals(currentHash, binding.indexHash)
    }

    fun hasBinding(authorityOrigin: String, userId: String, applicationId: String, bootCount: Int): Boolean = synchronized(LOCK) {
        // Every failure, a refused read gate or corrupt index included, reads as false. True needs
        // the state to match origin, user and application and the boot count to match, so that
        // estimatedServerNow can be computed.
        runCatching {
            ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
            val state = readState()
            state != null && state.matches(authorityOrigin, userId, applicationId) &&
                state.estimatedServerNow(bootCount) != null
        }.getOrDefault(false)
    }

    fun prepareInactive(
        authorityOrigin: String,
        authority: ThreeEndAPackageAuthority,
        reminders: List<ThreeEndEstablishedReminder>,
        serverNow: OffsetDateTime,
        bootCount: Int,
        transactionId: String,
        packageHash: String,
        baselineSlot: Int? = null,
        baselineIndexHash: String? = null,
        destinationSlot: Int? = null,
    ): PreparedActivation = synchronized(LOCK) {
        // transactionId must parse as a UUID and packageHash must be 64 lowercase hex digits.
        require(runCatching { UUID.fromString(transactionId) }.isSuccess) { "reminder_index_transaction_invalid" }
        require(PROVENANCE_HASH.matches(packageHash)) { "reminder_index_package_hash_invalid" }
        // The canonical origin is what owner identities, the binding hash and the stored state
        // use.
        val origin = ThreeEndAuthorityOrigin.canonical(authorityOrigin)
        // Each reminder must carry exactly the authority's user, application, information number,
        // revision and info hash and pass provenance; its ref keeps owner identity, event id,
        // alarm and target time in epoch milliseconds, and content hash.
        val refs = reminders.map { reminder ->
            require(reminder.userId == authority.userId) { "reminder_index_user_mismatch" }
            require(reminder.applicationId == authority.applicationId) { "reminder_index_application_mismatch" }
            require(reminder.informationNumber == authority.informationNumber) { "reminder_index_information_mismatch" }
            require(reminder.infoRevision == authority.infoRevision) { "reminder_index_revision_mismatch" }
            require(reminder.infoHash == authority.infoHash) { "reminder_index_hash_mismatch" }
            require(validProvenance(reminder)) { "reminder_index_provenance_required" }
            ThreeEndReminderBucketCursor.EventRef(ThreeEndEstablishedReminderRuntime.identity(origin, reminder), reminder.eventId, reminder.alarmAt.toInstant().toEpochMilli(), reminder.targetAt.toInstant().toEpochMilli(), reminder.contentHash)
        }
        // At most 8192 events, and owner identities and event ids must each be unique, which also
        // means the byOwner lookup below finds every ref.
        require(refs.size <= 8192) { "reminder_index_event_count_invalid" }
        require(refs.map { it.ownerKey }.toSet().size == refs.size) { "reminder_index_owner_duplicate" }
        require(refs.map { it.eventId }.toSet().size == refs.size) { "reminder_index_event_duplicate" }
        // Mirror the scheduled targets to the glyph display before the generation is written.
        ThreeEndChongGlyphDisplay.mirrorScheduledTargets(
            appContext,
            authority.userId,
            refs.map { it.eventId to it.targetEpochMillis },
        )
        // The bucket cursor groups only refs, so byOwner maps each owner identity back to its full
        // reminder; requireNotNull cannot fail because every ref came from this list.
        val byOwner = reminders.associateBy { ThreeEndEstablishedReminderRuntime.identity(origin, it) }
        // orderedBuckets decides grouping and order; each group becomes a Bucket carrying the
        // group's due time.
        val buckets = ThreeEndReminderBucketCursor.orderedBuckets(refs).map { group -> Bucket(group.dueEpochMillis, group.events.map { Event(it.ownerKey, requireNotNull(byOwner[it.ownerKey])) }) }
        // Each bucket's JSON text is hashed exactly as it will be stored, and readBucket later
        // rehashes the file and compares.
        val payloads = buckets.map(::encodeBucket)
        val bucketHashes = payloads.map(::sha256)
        // The index hash chains the binding hash with every bucket hash, so a change to any
        // authority field or any bucket gives a new index hash.
        val binding = bindingHash(origin, authority)
        val computedIndexHash = indexHash(binding, bucketHashes)
        // The baseline is the state being replaced: without baselineSlot, the current active
        // state, or null if absent or unreadable; with baselineSlot, the descriptor in that slot
        // verified against baselineIndexHash, which must then be given.
        val baseline = if (baselineSlot == null) runCatching { readState() }.getOrNull() else {
            require(baselineSlot in 0..1 && !baselineIndexHash.isNullOrBlank())
            readVerifiedGenerationState(baselineSlot, requireNotNull(baselineIndexHash))
        }
        // Default destination is the slot the baseline does not use: baseline in slot 0 gives 1,
        // baseline in slot 1 or no baseline gives 0.
        val slot = destinationSlot ?: if (baseline?.generationSlot == 0) 1 else 0
        // With an explicit baseline, the destination must be 0 or 1 and differ from both the
        // baseline slot and the currently active slot.
        if (baselineSlot != null) require(slot in 0..1 &&
            slot != baselineSlot && slot != activeSlot()) { "reminder_legacy_index_destination_unsafe" }
        // Refuse a slot that the active presentation still holds.
        require(!ThreeEndReminderActivePresentationStore(appContext).retainsIndexSlot(slot)) {
            "reminder_index_slot_retained_by_presentation"
        }
        // Writes buckets and manifest unless the slot already holds this exact generation, in
        // which case its files stay as they are.
        ensureGeneration(slot, computedIndexHash, binding, bucketHashes, payloads)
        // Rollback text is the active pointer verbatim, transaction fields included, when no
        // baseline slot was given; the baseline state re-encoded without transaction fields when
        // one was; nothing without a baseline. It lives in the new slot so restorePrevious and
        // restoreSlot can find it.
        val rollbackRaw = when {
            baselineSlot == null -> readActiveRaw()
            baseline != null -> encodeState(baseline)?.toString()
            else -> null
        }
        rollbackRaw?.let { writeAtomic(File(generationDirectory(slot), "rollback_active.json"), it) }
        // The starting cursor is derived from the baseline's revision, info hash, index hash and
        // cursor against the new ones and the bucket count, then advanced at serverNow with no
        // owners treated as settled.
        val cursor = ThreeEndReminderBucketCursor.cursorForPublication(baseline?.authority?.infoRevision, baseline?.authority?.infoHash, baseline?.indexHash, baseline?.cursor ?: 0, authority.infoRevision, authority.infoHash, computedIndexHash, buckets.size)
            .let { ThreeEndReminderBucketCursor.advancedCursor(buckets.map(::cursorBucket), it, serverNow.toInstant().toEpochMilli(), emptySet()) }
        // The state is anchored to serverNow at the current elapsedRealtime and boot count, the
        // anchor that estimatedServerNow extrapolates from.
        val state = State(origin, authority, binding, computedIndexHash, slot, bucketHashes, cursor, serverNow, SystemClock.elapsedRealtime(), bootCount)
        val prepared = JSONObject().put("transactionId", transactionId).put("packageHash", packageHash).put("state", encodeState(state))
        // preparedHash is the SHA-256 of the descriptor serialised without it; verifyPrepared
        // removes the key and hashes the reserialised remainder, so both serialisations must give
        // the same text.
        prepared.put("preparedHash", sha256(prepared.toString()))
        // The descriptor is written after buckets, manifest and rollback copy, so it exists only
        // once the rest of the generation is on disk.
        writeAtomic(File(generationDirectory(slot), "prepared_state.json"), prepared.toString()); failures.checkpoint("index.descriptor_written")
        // oldSlot and oldHash come from the baseline and are null without one; descriptorHash is
        // the preparedHash just stored.
        PreparedActivation(transactionId, packageHash, binding, authority.infoRevision, baseline?.generationSlot, baseline?.indexHash, slot, computedIndexHash, prepared.getString("preparedHash"))
    }

    // Returns the first candidate descriptor whose state belongs to the given slot and index hash.
    private fun readVerifiedGenerationState(slot: Int, expectedIndexHash: String): State {
        // Candidates are tried in this order: prepared descriptor, rollback copy, active pointer.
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
                    // The prepared descriptor wraps its state under state; the rollback copy and
                    // pointer are flat state objects.
                    val value = if (root.has("state")) decodeState(root.getJSONObject("state")) else decodeState(root)
                    // A candidate counts only if it names this slot, carries the expected index
                    // hash and its generation files verify; parse errors and failed checks skip
                    // it.
                    value.takeIf {
                        it.generationSlot == slot &&
                            secureEquals(it.indexHash, expectedIndexHash) &&
                            verifyStateGeneration(it)
                    }
                }.getOrNull()
            }
            .firstOrNull()
            ?: throw ThreeEndReminderIndexCorruption("reminder_legacy_index_slot_invalid")
    }

    fun verifyPrepared(value: PreparedActivation): Boolean = synchronized(LOCK) {
        // Any mismatch or thrown error gives false.
        runCatching {
            // The stored preparedHash must equal the hash of the descriptor with that key removed.
            val root = JSONObject(readAtomic(File(generationDirectory(value.newSlot), "prepared_state.json")))
            val expectedHash = root.getString("preparedHash")
            root.remove("preparedHash")
            require(secureEquals(expectedHash, sha256(root.toString())))
            // The descriptor must then match the caller's transaction, descriptor hash and package
            // hash, and its state must name newSlot, newHash and the binding hash.
            require(root.getString("transactionId") == value.transactionId)
            require(secureEquals(expectedHash, value.descriptorHash))
            require(secureEquals(root.getString("packageHash"), value.packageHash))
            val state = decodeState(root.getJSONObject("state"))
            require(state.generationSlot == value.newSlot)
            require(secureEquals(state.indexHash, value.newHash))
            require(secureEquals(state.bindingHash, value.bindingHash))
            // verifyStateGeneration throws rather than returning false, and the surrounding
            // runCatching turns that into false.
            verifyStateGeneration(state)
        }.getOrDefault(false)
    }

    /**
     * One key per bucket in cursor order, with cursor set to the bucket index; three buckets give
     * keys with cursor 0, 1 and 2, each carrying that bucket's due time.
     */
    internal fun preparedBucketKeys(value: PreparedActivation): List<BucketKey> = synchronized(LOCK) {
        // The JVM monitor is reentrant, so the nested synchronized block in verifyPrepared does
        // not block here.
        require(verifyPrepared(value)) { "reminder_index_prepared_invalid" }
        val state = decodeState(
            JSONObject(readAtomic(File(generationDirectory(value.newSlot), "prepared_state.json")))
                .getJSONObject("state")
        )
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
        // Maps every owner identity in the prepared generation to the key of the bucket holding
        // it; an owner appearing twice throws.
        require(verifyPrepared(value)) { "reminder_index_prepared_invalid" }
        val state = decodeState(
            JSONObject(readAtomic(File(generationDirectory(value.newSlot), "prepared_state.json")))
                .getJSONObject("state")
        )
        state.ledgerIdentityBucketMap()
    }

    /**
     * Publishes the prepared state, cursor as prepared, and stores the transaction id and package
     * hash in the pointer, which later cursor mutations require.
     */
    fun switchActive(value: PreparedActivation) = synchronized(LOCK) {
        require(verifyPrepared(value)) { "reminder_index_prepared_invalid" }
        val state = decodeState(
            JSONObject(readAtomic(File(generationDirectory(value.newSlot), "prepared_state.json")))
                .getJSONObject("state")
        )
        writeActive(state, value.transactionId, value.packageHash)
    }

    /**
     * With no old slot the pointer is removed; otherwise the rollback text kept in the new slot is
     * written back unchanged, without decoding it first.
     */
    fun restorePrevious(value: PreparedActivation) = synchronized(LOCK) {
        val rollback = File(generationDirectory(value.newSlot), "rollback_active.json")
        if (value.oldSlot == null) clearActiveRaw()
        else {
            require(rollback.isFile) { "reminder_index_rollback_missing" }
            writeActiveRaw(readAtomic(rollback))
        }
    }

    fun cleanupCommitted(value: PreparedActivation) = synchronized(LOCK) {
        // The old slot is kept when the new slot reuses it or a presentation still holds it, since
        // clearGeneration throws for a retained slot.
        val retainedPresentationOldSlot = value.oldSlot?.takeIf { oldSlot ->
            oldSlot != value.newSlot &&
                ThreeEndReminderActivePresentationStore(appContext)
                    .retainsIndexSlot(oldSlot)
        }
        value.oldSlot?.takeIf { it != value.newSlot && it != retainedPresentationOldSlot }
            ?.let(::clearGeneration)
        // After these deletions verifyPrepared fails for this activation, restorePrevious throws
        // when it has an old slot, and slotHash falls back to the pointer and rollback copies.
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
     * Index hash held by a slot: from its prepared descriptor when present, otherwise from the
     * active state or a rollback copy naming the slot; the generation files are verified before
     * the hash is returned.
     */
    fun slotHash(slot: Int): String? = synchronized(LOCK) {
        // Corruption propagates; other errors, a missing slot or failed verification included,
        // give null.
        runCatching {
            val preparedState = File(generationDirectory(slot), "prepared_state.json")
            if (preparedState.isFile) {
                val root = JSONObject(readAtomic(preparedState))
                val state = decodeState(root.getJSONObject("state"))
                require(verifyStateGeneration(state))
                state.indexHash
            } else {
                // Candidates are checked as active state, rollback copy in slot 0, rollback copy
                // in slot 1, and the first naming this slot wins.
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

    private fun verifyStateGeneration(state: State): Boolean {
        // Returns true or throws, never false.
        val manifest = readGenerationManifest(state.generationSlot, state.indexHash, state.bindingHash)
        // The lists must be equal element for element, so a reordered manifest also fails.
        require(manifest == state.bucketHashes) { "reminder_index_bucket_hash_list_invalid" }
        var decodedBucketCount = 0
        manifest.indices.forEach { index ->
            val bucketFileHash = runCatching {
                sha256(readAtomic(File(generationDirectory(state.generationSlot), bucketFile(index))))
            }.getOrNull()
            // A bucket is decoded in full only when its file hash is unreadable or differs, or the
            // memo has no entry for this exact key; readBucket then throws on any bad content.
            if (
                bucketFileHash == null ||
                !secureEquals(bucketFileHash, manifest[index]) ||
                !ThreeEndReminderVerifiedContentMemo.REMINDER_INDEX_BUCKETS
                    .contains(bucketVerificationKey(state, index, manifest[index]))
            ) {
                requireNotNull(readBucket(state, index))
                decodedBucketCount += 1
                // The memo lets later calls skip the full decode of this bucket as long as every
                // part of its key stays the same.
                ThreeEndReminderVerifiedContentMemo.REMINDER_INDEX_BUCKETS.remember(
                    bucketVerificationKey(state, index, manifest[index]),
                    "ok"
                )
            }
        }
        // Logs only when at least one bucket was decoded, for example count=2/5, and swallows any
        // logging failure.
        if (decodedBucketCount > 0) {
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
     * A change to any joined part, authority contents included through its toString, gives a new
     * key and misses the memo.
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
     * Null when there is no pointer or it fails to decode, corruption included.
     */
    fun activeSlot(): Int? = synchronized(LOCK) { runCatching { readState()?.generationSlot }.getOrNull() }



    /**
     * Checks only that the descriptor carries transactionId and that its state names this slot,
     * while decodeState validates the state itself; the pointer takes its package hash from the
     * descriptor.
     */
    fun commitPreparedSlot(slot: Int, transactionId: String) = synchronized(LOCK) {

        val prepared = JSONObject(readAtomic(File(generationDirectory(slot), PREPARED_FILE)))

        require(prepared.getString("transactionId") == transactionId) { "reminder_index_transaction_mismatch" }

        val state = decodeState(prepared.getJSONObject("state"))

        require(state.generationSlot == slot) { "reminder_index_slot_mismatch" }

        writeActive(state, transactionId, prepared.getString("packageHash"))

        // The checkpoint follows the pointer write, so a stop injected here leaves the new pointer
        // in place.
        failures.checkpoint("index.pointer_written")

    }

    /**
     * Gives Unit after a restore and clearActiveRaw's flag after a clear, hence the Any result.
     */
    fun restoreSlot(slot: Int?): Any = synchronized(LOCK) {
        if (slot != null) {
            // Take the rollback pointer, from either generation slot, whose state belongs to the requested slot.
            val oldRollback = (0..1).map { candidate -> File(generationDirectory(candidate), ROLLBACK_FILE) }
                .firstOrNull { candidate ->
                    runCatching { decodeState(JSONObject(readAtomic(candidate))).generationSlot == slot }
                        .getOrDefault(false)
                } ?: error("reminder_index_rollback_missing")
            // The rollback text is written back as stored, transaction fields included if it has
            // them.
            writeActiveRaw(readAtomic(oldRollback))
        } else {
            // Without a slot to restore, the active pointer is cleared.
            clearActiveRaw()
        }
    }

    /**
     * Runs a full prepare and switch with a fresh random transaction id, then returns the current
     * bucket; the two calls take the monitor separately.
     */
    internal fun publishLegacyMigrationOnly(
        authorityOrigin: String,
        authority: ThreeEndAPackageAuthority,
        reminders: List<ThreeEndEstablishedReminder>,
        serverNow: OffsetDateTime,
        bootCount: Int
    ): BucketMatch? {
        val transactionId = java.util.UUID.randomUUID().toString()
        // SHA-256 hex is 64 lowercase digits, so this value passes the package hash pattern
        // prepareInactive checks.
        val packageHash = sha256("${authority.schemaHash}\u001f${authority.infoHash}")
        // No baseline slot is passed, so the current active state is the baseline and its pointer
        // becomes the rollback copy.
        switchActive(prepareInactive(authorityOrigin, authority, reminders, serverNow, bootCount, transactionId, packageHash))
        return currentBucket(authorityOrigin, authority.userId, authority.applicationId, bootCount)
    }

    fun currentBucket(authorityOrigin: String, userId: String, applicationId: String, bootCount: Int): BucketMatch? = synchronized(LOCK) {
        // The read gate runs before the try, so its failure is thrown rather than read as null.
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        // Index corruption propagates; any other failure reads as no current bucket.
        try {
            // Null for no pointer, a state of another origin, user or application, a changed boot
            // count, or an elapsed clock that went back.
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
        // False for no pointer or untrusted time; decode failures propagate.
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
        // Only committed or rolled-back-committed records are accepted.
        require(record.stage in setOf(ThreeEndReminderActivationStage.COMMITTED, ThreeEndReminderActivationStage.ROLLED_BACK_COMMITTED)) {
            "reminder_activation_not_committed"
        }
        val active = activeTransactionBinding() ?: error("reminder_activation_index_binding_missing")
        // The pointer must carry the record's transaction, a non-null package hash equal to the
        // record's, and its index hash, binding hash and revision.
        require(active.transactionId == record.transactionId &&
            active.packageHash != null &&
            secureEquals(active.packageHash, record.newPackageHash) &&
            secureEquals(active.indexHash, record.newIndexHash) &&
            secureEquals(active.bindingHash, record.bindingHash) &&
            active.infoRevision == record.infoRevision
        ) { "reminder_activation_committed_index_mismatch" }
        // The record's slot must still resolve to the committed index hash through slotHash.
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
        // The scan starts at bucket 0, so the cursor can move back as well as forward: cursor 3
        // with an unsettled owner in bucket 1 becomes 1 and is persisted. When every owner is
        // settled, the stored cursor is kept.
        val settlementAdjustedState = if (firstIncompleteBucket == null || state.cursor == firstIncompleteBucket) {
            state
        } else {
            state.copy(cursor = firstIncompleteBucket).also(::mutateActiveState)
        }
        // Untrusted time throws here instead of giving null.
        val now = settlementAdjustedState.estimatedServerNow(bootCount)
            ?: error("reminder_activation_committed_time_untrusted")
        currentBucketMatch(settlementAdjustedState, now)
    }

    internal fun committedCompletionOutcome(
        record: ThreeEndReminderActivationRecord,
        settledOwnerKeys: Set<String>,
    ): ThreeEndReminderRegistrationOutcome = synchronized(LOCK) {
        // Same transaction check as committedBucketForActivation without the revision; a null
        // package hash compares as an empty string.
        val active = activeTransactionBinding() ?: error("reminder_activation_index_binding_missing")
        require(
            active.transactionId == record.transactionId &&
                active.packageHash.orEmpty().let { secureEquals(it, record.newPackageHash) } &&
                secureEquals(active.indexHash, record.newIndexHash) &&
                secureEquals(active.bindingHash, record.bindingHash),
        ) { "reminder_activation_committed_index_mismatch" }
        val state = readState() ?: error("reminder_activation_committed_index_missing")
        // No buckets gives EMPTY_INDEX; otherwise ALL_TERMINAL when every owner in every bucket is
        // settled, else NO_FUTURE_BUCKET.
        if (state.bucketHashes.isEmpty()) return@synchronized ThreeEndReminderRegistrationOutcome.EMPTY_INDEX
        val allTerminal = state.bucketHashes.indices.all { cursor ->
            val bucket = readBucket(state, cursor)
                ?: throw ThreeEndReminderIndexCorruption("reminder_index_bucket_missing:$cursor")
            bucket.events.all { it.ownerKey in settledOwnerKeys }
        }
        if (allTerminal) ThreeEndReminderRegistrationOutcome.ALL_TERMINAL else ThreeEndReminderRegistrationOutcome.NO_FUTURE_BUCKET
    }

    fun lookupCurrentBucket(key: BucketKey, bootCount: Int): BucketMatch? = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        runCatching {
            val state = readState() ?: return@synchronized null
            val now = state.estimatedServerNow(bootCount) ?: return@synchronized null
            // The current bucket is returned only when its whole key equals key, cursor and due
            // time included; a key for any other bucket gives null.
            currentBucketMatch(state, now)?.takeIf { it.key == key }
        }.getOrElse { error -> if (error is ThreeEndReminderIndexCorruption) throw error else null }
    }

    internal fun ledgerIdentityBucketMap(): Map<String, BucketKey> = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        // An absent pointer gives an empty map; a present but invalid one throws.
        readState()?.ledgerIdentityBucketMap().orEmpty()
    }

    internal fun ledgerIdentityBucketMapCommitted(record: ThreeEndReminderActivationRecord): Map<String, BucketKey> = synchronized(LOCK) {
        require(record.stage in setOf(ThreeEndReminderActivationStage.COMMITTED, ThreeEndReminderActivationStage.ROLLED_BACK_COMMITTED)) {
            "reminder_ledger_mapping_activation_stage_invalid"
        }
        // The active state must first be the record's committed generation before it is mapped.
        val state = readState() ?: error("reminder_ledger_mapping_index_missing")
        val binding = activeTransactionBinding() ?: error("reminder_ledger_mapping_binding_missing")
        val committedSlot = record.newIndexSlot
        val committedIndexHash = record.newIndexHash
        val committedPackageHash = record.newPackageHash
        // Slot, transaction, index hash, package hash, binding hash and revision must all match
        // the record.
        require(
            state.generationSlot == committedSlot &&
                binding.transactionId == record.transactionId &&
                secureEquals(state.indexHash, committedIndexHash) &&
                secureEquals(binding.packageHash.orEmpty(), committedPackageHash) &&
                secureEquals(state.bindingHash, record.bindingHash) &&
                state.authority.infoRevision == record.infoRevision,
        ) { "reminder_ledger_mapping_committed_tuple_mismatch" }
        require(verifyStateGeneration(state)) { "reminder_ledger_mapping_generation_invalid" }
        state.ledgerIdentityBucketMap()
    }

    /**
     * Walks every bucket, not only those from the cursor on, so owners in passed buckets are still
     * mapped.
     */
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
                // put returns the key already held for an owner, so a second event with the same
                // owner identity anywhere fails here.
                check(put(event.ownerKey, key) == null) { "reminder_index_owner_duplicate" }
            }
        }
    }



    /**
     * Accepts any bucket at or before the cursor: with cursor 4, a key for bucket 2 matches if
     * every field, due time included, agrees, while a key for bucket 5 gives null.
     */
    fun lookupExactBucket(key: BucketKey, bootCount: Int): BucketMatch? = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        runCatching {
            val state = readState() ?: return@runCatching null
            val now = state.estimatedServerNow(bootCount) ?: return@runCatching null
            if (
                state.authorityOrigin != key.authorityOrigin ||
                state.authority.userId != key.userId ||
                state.authority.applicationId != key.applicationId ||
                state.authority.informationNumber != key.informationNumber ||
                state.authority.infoRevision != key.infoRevision ||
                state.authority.infoHash != key.infoHash ||
                !secureEquals(state.bindingHash, key.bindingHash) ||
                !secureEquals(state.indexHash, key.indexHash) ||
                key.cursor !in state.bucketHashes.indices ||
                key.cursor > state.cursor
            ) return@runCatching null
            // The rebuilt key must equal key, which adds the due time check.
            bucketMatchAt(state, key.cursor, now)?.takeIf { it.key == key }
        }.onFailure { if (it is ThreeEndReminderIndexCorruption) throw it }.getOrNull()
    }

    /**
     * True only when all requests share one bucket key, that key and the presentation authority
     * agree with the generation in the stated slot, and each request matches an event of that
     * bucket.
     */
    internal fun validatesPresentationGeneration(presentation: ThreeEndReminderActivePresentation): Boolean =
        synchronized(LOCK) {
            val authority = presentation.authority
            // A presentation without requests fails.
            val firstKey = presentation.requests.firstOrNull()?.bucketKey ?: return@synchronized false
            if (presentation.requests.any { it.bucketKey != firstKey }) return@synchronized false
            if (
                authority.indexHash != firstKey.indexHash ||
                authority.bindingHash != firstKey.bindingHash ||
                authority.infoRevision != firstKey.infoRevision ||
                slotHash(authority.indexSlot)?.let { secureEquals(it, authority.indexHash) } != true
            ) {
                return@synchronized false
            }
            // Reads the manifest and raw bucket directly, not through readBucket, so only the
            // bucket hash, due time and request fields are checked; read errors propagate.
            val hashes = readGenerationManifest(
                authority.indexSlot,
                authority.indexHash,
                authority.bindingHash,
            )
            if (firstKey.cursor !in hashes.indices) return@synchronized false
            val bucketBytes = readAtomic(
                File(generationDirectory(authority.indexSlot), bucketFile(firstKey.cursor)),
            )
            if (!secureEquals(sha256(bucketBytes), hashes[firstKey.cursor])) return@synchronized false
            val bucket = JSONObject(bucketBytes)
            if (bucket.getLong("dueEpochMillis") != firstKey.dueEpochMillis) return@synchronized false
            val events = bucket.getJSONArray("events")
            // Indexed by event id; a repeated id keeps the later row.
            val byEventId = buildMap {
                for (index in 0 until events.length()) {
                    val event = events.getJSONObject(index)
                    put(event.getString("eventId"), event)
                }
            }
            presentation.requests.all { request ->
                val event = byEventId[request.eventId] ?: return@all false
                // Absent optional fields read as an empty string or 0, the forms encodeBucket
                // writes for null.
                event.getString("contentHash") == request.contentHash &&
                    event.optString("sourceStandard") == request.sourceStandard &&
                    event.optString("engineId") == request.engineId &&
                    event.optString("presentationProfileId") == request.presentationProfileId &&
                    event.optInt("profileVersion", 0) == request.profileVersion &&
                    event.optString("profileHash") == request.profileHash
            }
        }

    /**
     * Matches on origin and user only, not application.
     */
    fun restore(
        authorityOrigin: String,
        userId: String,
        wallServerNow: OffsetDateTime,
        bootCount: Int,
        settledOwnerKeys: Set<String>,
    ): BucketMatch? = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        // Any read failure, corruption included, gives null here.
        val state = runCatching { readState() }.getOrNull() ?: return@synchronized null
        if (state.authorityOrigin != authorityOrigin || state.authority.userId != userId) {
            return@synchronized null
        }
        // The time anchor is reset to wallServerNow and the cursor advanced at that time against
        // settledOwnerKeys.
        val restored = state.copy(
            cursor = advancedCursor(state, wallServerNow, settledOwnerKeys),
            serverNow = wallServerNow,
            elapsedRealtime = SystemClock.elapsedRealtime(),
            bootCount = bootCount,
        )
        // mutateActiveState throws when the pointer has no transaction binding.
        mutateActiveState(restored)
        // The caller's wall time is used directly, since the anchor was just set to it.
        currentBucketMatch(restored, wallServerNow)
    }

    fun reanchorWithoutAdvance(
        authorityOrigin: String,
        userId: String,
        wallServerNow: OffsetDateTime,
        bootCount: Int,
    ): BucketMatch? = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        val state = runCatching { readState() }.getOrNull() ?: return@synchronized null
        if (state.authorityOrigin != authorityOrigin || state.authority.userId != userId) {
            return@synchronized null
        }
        // Only the time anchor and boot count change; the cursor stays.
        val anchored = state.copy(
            serverNow = wallServerNow,
            elapsedRealtime = SystemClock.elapsedRealtime(),
            bootCount = bootCount,
        )
        mutateActiveState(anchored)
        currentBucketMatch(anchored, wallServerNow)
    }

    fun advanceCompleted(
        authorityOrigin: String,
        userId: String,
        applicationId: String,
        bootCount: Int,
        settledOwnerKeys: Set<String>,
    ): BucketMatch? = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        val state = runCatching { readState() }.getOrNull() ?: return@synchronized null
        if (!state.matches(authorityOrigin, userId, applicationId)) {
            return@synchronized null
        }
        // Time comes from the stored anchor, so a changed boot count gives null without advancing.
        val now = state.estimatedServerNow(bootCount) ?: return@synchronized null
        // The state is rewritten only when the cursor actually moved.
        val nextState = state
            .copy(cursor = advancedCursor(state, now, settledOwnerKeys))
            .also { if (it.cursor != state.cursor) mutateActiveState(it) }
        currentBucketMatch(nextState, now)
    }

    fun advanceBucketCompleted(
        expected: BucketKey,
        bootCount: Int,
        bucketAllTerminal: Boolean,
    ): BucketMatch? = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        val state = readState() ?: return@synchronized null
        // When any expectation fails, the state is left alone and its current bucket is returned,
        // or null if time is untrusted.
        if (
            !state.matches(
                expected.authorityOrigin,
                expected.userId,
                expected.applicationId,
            ) ||
            state.bindingHash != expected.bindingHash ||
            state.indexHash != expected.indexHash ||
            state.cursor != expected.cursor ||
            !bucketAllTerminal
        ) {
            return@synchronized state.estimatedServerNow(bootCount)?.let { currentBucketMatch(state, it) }
        }
        // 只有当前 due 桶全量终态时才推进游标。
        val advanced = state.copy(cursor = minOf(state.cursor + 1, state.bucketHashes.size))
        mutateActiveState(advanced)
        advanced.estimatedServerNow(bootCount)?.let { currentBucketMatch(advanced, it) }
    }

    fun followingBucketDueEpochMillis(key: BucketKey): Long? = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        runCatching {
            val state = readState() ?: return@runCatching null
            // Only when key names the current cursor and a next bucket exists: with 3 buckets,
            // cursor 1 gives bucket 2's due time and cursor 2 gives null.
            if (
                !state.matches(key.authorityOrigin, key.userId, key.applicationId) ||
                state.bindingHash != key.bindingHash ||
                state.indexHash != key.indexHash ||
                state.cursor != key.cursor ||
                state.cursor + 1 >= state.bucketHashes.size
            ) return@runCatching null
            readBucket(state, state.cursor + 1)?.dueEpochMillis
        }.onFailure { if (it is ThreeEndReminderIndexCorruption) throw it }.getOrNull()
    }

    fun completionOutcomeAfterAdvance(
        expected: BucketKey,
        bootCount: Int,
    ): ThreeEndReminderRegistrationOutcome = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        // NO_FUTURE_BUCKET covers a missing state, untrusted time, a different generation, a
        // current bucket still present and every position not matched below.
        val state = readState() ?: return@synchronized ThreeEndReminderRegistrationOutcome.NO_FUTURE_BUCKET
        val now = state.estimatedServerNow(bootCount) ?: return@synchronized ThreeEndReminderRegistrationOutcome.NO_FUTURE_BUCKET
        if (
            !state.matches(
                expected.authorityOrigin,
                expected.userId,
                expected.applicationId,
            ) ||
            state.bindingHash != expected.bindingHash ||
            state.indexHash != expected.indexHash
        ) return@synchronized ThreeEndReminderRegistrationOutcome.NO_FUTURE_BUCKET
        if (currentBucketMatch(state, now) != null) return@synchronized ThreeEndReminderRegistrationOutcome.NO_FUTURE_BUCKET
        // An empty index never has a current bucket, so it reaches this check.
        if (state.bucketHashes.isEmpty()) return@synchronized ThreeEndReminderRegistrationOutcome.EMPTY_INDEX
        // Needs the cursor past the end and expected to be the last bucket: with 3 buckets and
        // cursor 3, expected cursor 2 gives ALL_TERMINAL, expected cursor 1 does not.
        if (state.cursor >= state.bucketHashes.size && expected.cursor == state.bucketHashes.lastIndex) {
            ThreeEndReminderRegistrationOutcome.ALL_TERMINAL
        } else {
            ThreeEndReminderRegistrationOutcome.NO_FUTURE_BUCKET
        }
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
            // synchronized and runCatching are inline, so each return null leaves lookup itself,
            // the one in onFailure after a non-corruption error included.
            val state = readState() ?: return null
            val now = state.estimatedServerNow(bootCount) ?: return null
            val bucket = currentBucketMatch(state, now) ?: return null
            // Only the current bucket is searched; its key must match the caller's authority, and
            // the reminder must match event id and content hash.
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
            return null
        }.getOrNull()
    }

    fun lookupOwner(ownerKey: String, bootCount: Int): Match? = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        runCatching {
            val state = readState() ?: return null
            val now = state.estimatedServerNow(bootCount) ?: return null
            val bucket = currentBucketMatch(state, now) ?: return null
            // Each reminder's owner identity is recomputed with the state's origin and compared
            // with ownerKey.
            val reminder = bucket.reminders.firstOrNull {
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
            // lookupExactBucket may return a bucket earlier than the cursor, and the reminder is
            // matched by event id alone.
            val bucket = lookupExactBucket(key, bootCount) ?: return null
            val reminder = bucket.reminders.firstOrNull { it.eventId == eventId }
                ?: return null
            // The match reuses the bucket's authority and time estimate.
            Match(reminder, bucket.authority, bucket.estimatedServerNow, key)
        }.onFailure { error ->
            if (error is ThreeEndReminderIndexCorruption) throw error
            return null
        }.getOrNull()
    }

    fun revoke(): Boolean = synchronized(LOCK) {
        // Throws while any presentation still retains an authority; clearGeneration would also
        // refuse a retained slot.
        require(
            ThreeEndReminderActivePresentationStore(appContext).retainedAuthorities().isEmpty(),
        ) { "reminder_index_revoke_blocked_by_presentation" }
        // Generation slots are cleared after the active state is cleared, whether or not an
        // active pointer existed. The method returns true in both cases.
        clearActiveRaw()
        clearGeneration(0)
        clearGeneration(1)
        true
    }

    private fun advancedCursor(
        state: State,
        now: OffsetDateTime,
        settledOwnerKeys: Set<String>,
    ): Int {
        // Moves forward one bucket at a time, asking the bucket cursor about each bucket on its
        // own from position 0; a result of 0 keeps that bucket current and stops the walk. Cursor
        // 1, bucket 1 reporting 1 and bucket 2 reporting 0, ends at 2.
        var cursor = state.cursor
        while (cursor < state.bucketHashes.size) {
            // readBucket gives null only past the last bucket; corruption throws.
            val bucket = readBucket(state, cursor) ?: break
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
        // Null for an out-of-range cursor; corruption from readBucket propagates.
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
        // Null only without a pointer; an invalid pointer throws from decodeState.
        val text = readActiveRaw() ?: return null
        return decodeState(JSONObject(text))
    }

    private fun decodeState(root: JSONObject): State {
        // Checked first, over every key except stateHash and activeIndexHash, so a pointer
        // carrying transaction fields must have been hashed with them.
        require(secureEquals(root.getString("stateHash"), stateHash(root))) {
            "reminder_index_active_hash_invalid"
        }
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
        // The binding hash is recomputed from the decoded fields and must equal the stored one.
        require(secureEquals(bindingHash, bindingHash(origin, authority))) {
            "reminder_index_binding_hash_invalid"
        }
        val indexHash = root.getString("indexHash")
        val generationSlot = root.getInt("generationSlot")
        require(generationSlot in 0 until GENERATION_COUNT) {
            "reminder_index_generation_slot_invalid"
        }
        // The manifest in the named slot must exist and chain to this index and binding hash, so
        // decoding a pointer also depends on its generation directory.
        val bucketHashes = readGenerationManifest(generationSlot, indexHash, bindingHash)
        require(root.getInt("bucketCount") == bucketHashes.size) {
            "reminder_index_bucket_count_invalid"
        }
        val cursor = root.getInt("cursor")
        // cursor may equal the bucket count, meaning past the last bucket; 3 buckets allow 0
        // through 3.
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

    /**
     * stateHash is added last over every field above; writeActive recomputes it when it adds
     * transaction fields.
     */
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
        // Transaction id and package hash go together, both or neither.
        require((activationTransactionId == null) == (packageHash == null))
        if (activationTransactionId != null && packageHash != null) {
            // The state hash is recomputed so that it also covers the transaction binding.
            root.remove("stateHash")
            root.put("activationTransactionId", activationTransactionId)
                .put("packageHash", packageHash)
                .put("stateHash", stateHash(root))
        }
        // Without transaction fields, activeTransactionBinding reports them null and
        // mutateActiveState refuses to change this state.
        writeActiveRaw(root.toString())
    }

    private fun mutateActiveState(state: State) {
        // Keeps the transaction id and package hash already on the pointer, and requires the same
        // index hash, binding hash and revision, so only cursor and time anchor can change.
        val binding = activeTransactionBinding()
            ?: throw IllegalArgumentException("reminder_index_transaction_binding_required")
        val transactionId = requireNotNull(binding.transactionId) {
            "reminder_index_transaction_id_required"
        }
        val packageHash = requireNotNull(binding.packageHash) {
            "reminder_index_package_hash_required"
        }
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
        // Preparing the same content again into the same slot leaves its files untouched.
        if (generationMatches(generationSlot, indexHash, bindingHash, bucketHashes)) return
        // Throws if a presentation retains the slot.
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
            failures.checkpoint("index.bucket_written:$index")
        }
        // The manifest is written after every bucket; since the slot was cleared first, a write
        // stopped midway leaves no manifest and readGenerationManifest fails for the slot.
        writeAtomic(File(directory, "manifest.json"), manifest.toString())
        failures.checkpoint("index.manifest_written")
    }

  /**
   * True only when version, binding hash, index hash, count, each listed hash and each bucket
   * file's actual hash all match; any read or parse error gives false.
   */
  private fun generationMatches(generationSlot: Int, indexHash: String, bindingHash: String, bucketHashes: List<String>): Boolean =
    runCatching {
      val directory = generationDirectory(generationSlot)
      val manifest = JSONObject(readAtomic(File(directory, "manifest.json")))
      if (manifest.getInt("version") != 2) return@runCatching false
      if (!secureEquals(manifest.getString("bindingHash"), bindingHash)) return@runCatching false
      if (!secureEquals(manifest.getString("indexHash"), indexHash)) return@runCatching false
      if (manifest.getInt("bucketCount") != bucketHashes.size) return@runCatching false
      val persisted = manifest.getJSONArray("bucketHashes")
      if (persisted.length() != bucketHashes.size) return@runCatching false
      bucketHashes.indices.all { index ->
        val expected = bucketHashes[index]
        val payload = readAtomic(File(directory, bucketFile(index)))
        secureEquals(persisted.getString(index), expected) && secureEquals(sha256(payload), expected)
      }
    }.getOrDefault(false)

  private fun readGenerationManifest(
    generationSlot: Int,
    indexHash: String,
    bindingHash: String
  ): List<String> {
    // Checks version, binding and index hash, a count of 0 to 8192 equal to the array length, and
    // that the index hash rebuilt from the listed hashes is the stored one; failures throw
    // ordinary exceptions rather than ThreeEndReminderIndexCorruption.
    val manifest = JSONObject(readAtomic(File(generationDirectory(generationSlot), "manifest.json")))
    require(manifest.getInt("version") == 2) { "reminder_index_version_invalid" }
    require(secureEquals(manifest.getString("bindingHash"), bindingHash)) { "reminder_index_generation_binding_invalid" }
    require(secureEquals(manifest.getString("indexHash"), indexHash)) { "reminder_index_generation_hash_invalid" }
    val rawHashes = manifest.getJSONArray("bucketHashes")
    val count = manifest.getInt("bucketCount")
    require(count == rawHashes.length() && count in 0..8192) {
      "reminder_index_bucket_count_invalid"
    }
    val hashes = (0 until count).map { rawHashes.getString(it) }
    require(secureEquals(indexHash(bindingHash, hashes), indexHash)) { "reminder_index_hash_invalid" }
    return hashes
  }

  private fun generationManifestMatches(generationSlot: Int, indexHash: String, bindingHash: String, bucketCount: Int): Boolean =
    runCatching {
      val manifest = JSONObject(readAtomic(File(generationDirectory(generationSlot), "manifest.json")))
      manifest.getInt("version") == 2 &&
        secureEquals(manifest.getString("bindingHash"), bindingHash) &&
        secureEquals(manifest.getString("indexHash"), indexHash) &&
        manifest.getInt("bucketCount") == bucketCount
    }.getOrDefault(false)

  private fun readBucket(state: State, index: Int): Bucket? {
    // Null only for an index outside the state's list; every other failure becomes
    // ThreeEndReminderIndexCorruption, a hash mismatch directly and anything else wrapped as
    // bucket_corrupt.
    if (index !in state.bucketHashes.indices) return null
    return runCatching {
      val raw = readAtomic(File(generationDirectory(state.generationSlot), bucketFile(index)))
      if (!secureEquals(sha256(raw), state.bucketHashes[index])) {
        throw ThreeEndReminderIndexCorruption("reminder_index_bucket_hash_invalid")
      }
      val root = JSONObject(raw)
      val due = root.getLong("dueEpochMillis")
      val rawEvents = root.getJSONArray("events")
      // A stored bucket holds 1 to 8192 events, so an empty bucket is corrupt.
      require(rawEvents.length() in 1..8192) {
        "reminder_index_bucket_size_invalid"
      }
      var previous: String? = null
      val events = (0 until rawEvents.length()).map { eventIndex ->
        val row = rawEvents.getJSONObject(eventIndex)
        val ownerKey = row.getString("ownerKey")
        val eventId = row.getString("eventId")
        val last = previous
        // Event ids must be in non-decreasing string order: a, a, b passes, b then a is corrupt.
        require(last == null || eventId >= last) { "reminder_index_event_order_invalid" }
        previous = eventId
        // User, application, information number, revision and info hash come from the state's
        // authority, not the file; optional fields stored as an empty string or 0 become null.
        val reminder = ThreeEndEstablishedReminder(
          eventId = eventId,
          userId = state.authority.userId,
          applicationId = state.authority.applicationId,
          informationNumber = state.authority.informationNumber,
          infoRevision = state.authority.infoRevision,
          infoHash = state.authority.infoHash,
          alarmAt = OffsetDateTime.parse(row.getString("alarmAt")),
          targetAt = OffsetDateTime.parse(row.getString("targetAt")),
          effectUntil = OffsetDateTime.parse(row.getString("effectUntil")),
          title = row.getString("title"),
          body = row.getString("body"),
          contentHash = row.getString("contentHash"),
          sourceStandard = row.optString("sourceStandard").takeIf(String::isNotEmpty),
          engineId = row.optString("engineId").takeIf(String::isNotEmpty),
          presentationProfileId = row.optString("presentationProfileId").takeIf(String::isNotEmpty),
          profileVersion = row.optInt("profileVersion", 0).takeIf { it > 0 },
          profileHash = row.optString("profileHash").takeIf(String::isNotEmpty),
          packageId = row.optString("packageId")
        )
        // Each alarm time must equal the bucket's due time in epoch milliseconds, and the
        // recomputed owner identity must equal the stored ownerKey.
        require(reminder.alarmAt.toInstant().toEpochMilli() == due) { "reminder_index_due_mismatch" }
        require(validProvenance(reminder)) { "reminder_index_provenance_invalid" }
        require(ThreeEndEstablishedReminderRuntime.identity(state.authorityOrigin, reminder) == ownerKey) {
          "reminder_index_owner_invalid"
        }
        Event(ownerKey = ownerKey, reminder = reminder)
      }
      Bucket(dueEpochMillis = due, events = events)
    }.getOrElse { error ->
      if (error is ThreeEndReminderIndexCorruption) throw error
      throw ThreeEndReminderIndexCorruption("reminder_index_bucket_corrupt", error)
    }
  }

  /**
   * Null optional fields are written as an empty string or 0, which readBucket turns back into
   * null; events keep the given order, and readBucket rejects them unless event ids are
   * non-decreasing.
   */
  private fun encodeBucket(bucket: Bucket): String {
    val events = JSONArray()
    bucket.events.forEach { event ->
      val reminder = event.reminder
      events.put(
        JSONObject()
          .put("ownerKey", event.ownerKey)
          .put("eventId", reminder.eventId)
          .put("alarmAt", reminder.alarmAt.toString())
          .put("targetAt", reminder.targetAt.toString())
          .put("effectUntil", reminder.effectUntil.toString())
          .put("title", reminder.title)
          .put("body", reminder.body)
          .put("contentHash", reminder.contentHash)
          .put("sourceStandard", reminder.sourceStandard.orEmpty())
          .put("engineId", reminder.engineId.orEmpty())
          .put("presentationProfileId", reminder.presentationProfileId.orEmpty())
          .put("profileVersion", reminder.profileVersion ?: 0)
          .put("profileHash", reminder.profileHash.orEmpty())
          .put("packageId", reminder.packageId)
      )
    }
    return JSONObject().put("dueEpochMillis", bucket.dueEpochMillis).put("events", events).toString()
  }

  /**
   * Every ref takes the bucket's due time, since all events of a bucket share it.
   */
  private fun cursorBucket(bucket: Bucket): ThreeEndReminderBucketCursor.Bucket =
    ThreeEndReminderBucketCursor.Bucket(
      dueEpochMillis = bucket.dueEpochMillis,
      events = bucket.events.map {
        ThreeEndReminderBucketCursor.EventRef(
          ownerKey = it.ownerKey,
          eventId = it.reminder.eventId,
          dueEpochMillis = bucket.dueEpochMillis,
          targetEpochMillis = it.reminder.targetAt.toInstant().toEpochMilli(),
          contentHash = it.reminder.contentHash
        )
      }
    )

  /**
   * Hashes the origin and eleven authority fields joined by U+001F; decodeState recomputes it with
   * this same list, so changing the list changes the hash of every stored state.
   */
  private fun bindingHash(origin: String, authority: ThreeEndAPackageAuthority): String =
    sha256(
      listOf(
        origin,
        authority.userId,
        authority.applicationId,
        authority.informationNumber,
        authority.infoRevision.toString(),
        authority.infoHash,
        authority.infoSchemaVersion,
        authority.infoSchemaHash,
        authority.contractVersion,
        authority.schemaHash,
        authority.dataVersion,
        authority.reminderContractVersion
      ).joinToString("\u001f")
    )

  private fun validProvenance(reminder: ThreeEndEstablishedReminder): Boolean =
    ThreeEndReminderProvenancePolicy.accepts(
      reminder.sourceStandard,
      reminder.engineId,
      reminder.presentationProfileId,
      reminder.profileVersion,
      reminder.profileHash
    )

  /**
   * Binding B with bucket hashes h0 and h1 gives SHA-256 of B, h0 and h1 joined by U+001F; an
   * empty index hashes B alone.
   */
  private fun indexHash(bindingHash: String, bucketHashes: List<String>): String =
    sha256(listOf(bindingHash).plus(bucketHashes).joinToString("\u001f"))

  /**
   * Lowercase hex, 64 characters.
   */
  private fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256")
      .digest(value.toByteArray(Charsets.UTF_8))
      .joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }

  /**
   * Compares case-insensitively, byte for byte through MessageDigest.isEqual.
   */
  private fun secureEquals(left: String, right: String): Boolean =
    MessageDigest.isEqual(left.lowercase().toByteArray(Charsets.US_ASCII), right.lowercase().toByteArray(Charsets.US_ASCII))

  private fun clearGeneration(generationSlot: Int) {
    // Refuses a slot retained by a presentation, then deletes each listed file and the directory;
    // a failed delete throws and can leave the slot partly cleared.
    require(!ThreeEndReminderActivePresentationStore(appContext).retainsIndexSlot(generationSlot)) {
      "reminder_index_slot_retained_by_presentation"
    }
    val directory = generationDirectory(generationSlot)
    storageCore.list(relativeStoragePath(directory)).forEach { relative ->
      require(storageCore.delete(relative, "index.cleanup_file")) { "reminder_index_generation_clear_failed" }
    }
    if (directory.exists()) {
      require(storageCore.delete(relativeStoragePath(directory), "index.cleanup_directory")) {
        "reminder_index_generation_clear_failed"
      }
    }
  }


  private fun generationDirectory(slot: Int): File = File(indexRoot, "slot_$slot")

  private fun bucketFile(index: Int): String = "bucket_$index.json"


  private fun writeAtomic(target: File, value: String) {
    // Goes through the storage core with a 2 MiB limit and a checkpoint named after the file.
    storageCore.writeText(
      path = relativeStoragePath(target),
      value = value,
      maximumBytes = 2_097_152,
      checkpoint = "index.file_written:${target.name}"
    )
  }

  private fun readActiveRaw(): String? {
    // The pointer file wins when it exists.
    if (storageCore.exists(relativeStoragePath(activeTarget))) {
      return storageCore.readText(relativeStoragePath(activeTarget), 2_097_152)
    }
    // A preference pointer is validated, copied to the file and only then removed from the
    // preferences, so a stop in between leaves the file, which wins on the next read; an invalid
    // one throws and stays.
    val legacy = activePrefs.getString("active", null) ?: return null
    decodeState(JSONObject(legacy))
    writeActiveRaw(legacy)
    check(activePrefs.edit().remove("active").commit()) { "reminder_index_legacy_pointer_cleanup_failed" }
    return legacy
  }

  private fun writeActiveRaw(value: String) {
    storageCore.writeText(
      path = relativeStoragePath(activeTarget),
      value = value,
      maximumBytes = 2_097_152,
      checkpoint = "index.pointer_written"
    )
  }

  private fun clearActiveRaw(): Boolean {
    val targetPath = relativeStoragePath(activeTarget)
    // Reports whether a pointer file or preference pointer existed; the preference removal is
    // committed even when there was none.
    val hadState = storageCore.exists(targetPath) || activePrefs.contains("active")
    if (storageCore.exists(targetPath)) {
      require(storageCore.delete(targetPath, "index.pointer_deleted")) { "reminder_index_pointer_delete_failed" }
    }
    check(activePrefs.edit().remove("active").commit()) { "reminder_index_legacy_pointer_cleanup_failed" }
    return hadState
  }

    /**
     * Names one bucket of one index generation; data class equality over every field, cursor and
     * due time included, is how lookups confirm a caller still refers to the same bucket.
     */
    data class BucketKey(
        val authorityOrigin: String,
        val userId: String,
        val applicationId: String,
        val informationNumber: String,
        val infoRevision: Int,
        val infoHash: String,
        val bindingHash: String,
        val indexHash: String,
        val cursor: Int,
        val dueEpochMillis: Long
    )

    /**
     * transactionId and packageHash are null when the pointer was written without a transaction,
     * and always null from slotTransactionBinding.
     */
    data class ActiveTransactionBinding(
        val transactionId: String?,
        val packageHash: String?,
        val bindingHash: String,
        val authorityOrigin: String,
        val userId: String,
        val applicationId: String,
        val informationNumber: String,
        val infoRevision: Int,
        val infoHash: String,
        val indexHash: String
    )

    // Reads a non-empty index file of at most 2 MiB through the storage core.
    private fun readAtomic(target: File): String {
        /**
         * Missing and empty files raise the same IllegalStateException, which many callers catch
         * and treat as absent.
         */
        if (!target.isFile || target.length() !in 1L..2097152L) {
            throw IllegalStateException("reminder_index_generation_missing")
        }
        return storageCore.readText(relativeStoragePath(target), 2097152)
    }

    private fun relativeStoragePath(target: File): String =
        target.toRelativeString(appContext.filesDir).replace('\\', '/')

    private fun stateHash(root: JSONObject): String =
        sha256(root.keys().asSequence().filter { it !in setOf("activeIndexHash", "stateHash") }.sorted().joinToString("\u001f") { "$it=${root.opt(it)}" })

    private fun rethrow(thrown: Throwable): Nothing {
        throw thrown
    }

    /**
     * Decoded bucket: the shared due time and its events in stored order.
     */
    private data class Bucket(
        val dueEpochMillis: Long,
        val events: List<Event>
    )

    /**
     * Bucket handed to callers, with the time estimate used to select it.
     */
    data class BucketMatch(
        val reminders: List<ThreeEndEstablishedReminder>,
        val authority: ThreeEndAPackageAuthority,
        val estimatedServerNow: OffsetDateTime,
        val key: BucketKey
    )

    /**
     * ownerKey is the stored identity, checked against the reminder's recomputed identity when
     * read.
     */
    private data class Event(
        val ownerKey: String,
        val reminder: ThreeEndEstablishedReminder,
    )

    /**
     * One reminder found in a bucket, with its authority, time estimate and bucket key.
     */
    data class Match(
        val reminder: ThreeEndEstablishedReminder,
        val authority: ThreeEndAPackageAuthority,
        val estimatedServerNow: OffsetDateTime,
        val bucketKey: BucketKey,
    )

    /**
     * Returned by prepareInactive and passed back to verifyPrepared, switchActive, restorePrevious
     * and cleanupCommitted; oldSlot and oldHash are null without a baseline, and descriptorHash
     * must equal the stored preparedHash.
     */
    data class PreparedActivation(
        val transactionId: String,
        val packageHash: String,
        val bindingHash: String,
        val infoRevision: Int,
        val oldSlot: Int?,
        val oldHash: String?,
        val newSlot: Int,
        val newHash: String,
        val descriptorHash: String,
    )

    /**
     * cursor ranges from 0 to the bucket count; serverNow, elapsedRealtime and bootCount form the
     * time anchor.
     */
    internal data class State(
        val authorityOrigin: String,
        val authority: ThreeEndAPackageAuthority,
        val bindingHash: String,
        val indexHash: String,
        val generationSlot: Int,
        val bucketHashes: List<String>,
        val cursor: Int,
        val serverNow: OffsetDateTime,
        val elapsedRealtime: Long,
        val bootCount: Int,
    ) {
        /**
         * Compares origin, user and application only; revision and hashes are not checked.
         */
        fun matches(origin: String, userId: String, applicationId: String): Boolean =
            authorityOrigin == origin &&
                authority.userId == userId &&
                authority.applicationId == applicationId

        // Advances the recorded server time by the monotonic time elapsed since it was taken;
        // null if the device rebooted or the elapsed clock went backwards.
        fun estimatedServerNow(expectedBootCount: Int): OffsetDateTime? {
            // serverNow 10:00:00 anchored at elapsed 5000 ms and read at elapsed 65000 ms gives
            // 10:01:00.
            if (bootCount != expectedBootCount) return null
            val elapsedDelta = SystemClock.elapsedRealtime() - elapsedRealtime
            if (elapsedDelta < 0L) return null
            return serverNow.plus(Duration.ofMillis(elapsedDelta))
        }
    }

    companion object {
        /**
         * Preference file read by readActiveRaw when no pointer file exists.
         */
        private const val ACTIVE_PREFS = "three_end_reminder_event_index_v1"
        private const val KEY_ACTIVE = "active"
        /**
         * Written into state and manifest; manifest readers compare against the literal 2.
         */
        private const val VERSION = 2
        private const val MAX_EVENTS = 8_192
        private const val MAX_INDEX_FILE_BYTES = 2L * 1024L * 1024L
        private const val GENERATION_MANIFEST_FILE = "manifest.json"
        private const val PREPARED_STATE_FILE = "prepared_state.json"
        private const val ROLLBACK_ACTIVE_FILE = "rollback_active.json"
        private const val GENERATION_COUNT = 2
        private const val ROLLBACK_FILE = ROLLBACK_ACTIVE_FILE
        private const val PREPARED_FILE = PREPARED_STATE_FILE
        /**
         * Format of the hex that sha256 produces.
         */
        private val PROVENANCE_HASH = Regex("^[0-9a-f]{64}$")
        /**
         * Shared monitor from the state coordinator, so code elsewhere holding it runs serially
         * with every public method here.
         */
        private val LOCK = ThreeEndReminderStateCoordinator.monitor
    }
}
