/*
 * Copies a verified reminder package from one active slot into another and returns the prepared
 * activation together with a snapshot of the validated series. It takes the first pointer file in
 * the source slot that names that slot and carries the expected content hash, then validates the
 * manifest and every fragment. If strict validation fails with one specific error, it validates
 * again in legacy-provenance mode. After checking expiry against an estimated server clock and
 * checking the destination, it clears the destination, copies the manifest and fragments, writes a
 * rebound prepared pointer there, and saves the source pointer as the source slot's rollback
 * pointer.
 */
package com.zalvato.threeendapp.core

import java.io.File
import java.time.OffsetDateTime
import org.json.JSONObject

class PrepareVerifiedSlotMigration(
    private val sourceSlot: String,
    private val expectedPackageHash: String,
    private val destinationSlot: String,
    private val transactionId: String,
    private val bindingHash: String,
    private val expectedUserId: String,
    private val store: ThreeEndReminderSeriesStore
) : () -> Pair<ThreeEndReminderSeriesStore.PreparedActivation, ThreeEndReminderSeriesSnapshot> {
    override fun invoke(): Pair<ThreeEndReminderSeriesStore.PreparedActivation, ThreeEndReminderSeriesSnapshot> {
        // require throws IllegalArgumentException carrying this code when the source slot is not
        // an active slot or its stored hash differs from the expected one.
        require(sourceSlot in ThreeEndReminderSeriesStore.ACTIVE_SLOTS && store.slotHash(sourceSlot) == expectedPackageHash) {
            "reminder_legacy_package_slot_invalid"
        }
        val sourceDirectory = store.activeSlotDirectory(sourceSlot)
        // Candidates are tried in this order: prepared pointer, rollback pointer, then the active
        // target. Missing or unparsable files are skipped rather than failing, and the first one
        // matching both slot and contentHash wins.
        val sourcePointer = listOf(
            File(sourceDirectory, "prepared_pointer_v1.json"),
            File(sourceDirectory, "rollback_pointer_v1.json"),
            store.activeTarget
        ).asSequence().filter(store::atomicExists).mapNotNull { file ->
            runCatching { JSONObject(store.readAtomicText(file, 131072)) }.getOrNull()
        }.firstOrNull { pointer ->
            pointer.optString("slot") == sourceSlot &&
                pointer.optJSONObject("manifest")?.optString("contentHash") == expectedPackageHash
        } ?: throw IllegalStateException("reminder_legacy_package_pointer_missing")
        val manifest = ThreeEndReminderSeriesValidator.validateManifest(
            sourcePointer.getJSONObject("manifest"),
            expectedUserId
        )
        store.requireCompleteFragmentFiles(sourceDirectory, manifest)
        // The strict attempt is captured instead of thrown so that its failure message can decide
        // whether the legacy path runs.
        val strictSeries = runCatching {
            ThreeEndReminderSeriesValidator.validateComplete(
                manifest,
                store.DiskFragmentList(manifest, sourceDirectory)
            )
        }
        val legacySeries = when {
            // Only this exact message triggers a second validation, with the legacy flag set on
            // both the fragment list and the validator; any other failure is rethrown unchanged.
            strictSeries.isFailure && strictSeries.exceptionOrNull()?.message == "established_reminder_provenance_required" ->
                ThreeEndReminderSeriesValidator.validateComplete(
                    manifest,
                    store.DiskFragmentList(manifest, sourceDirectory, true),
                    true
                )
            strictSeries.isSuccess -> strictSeries.getOrThrow()
            else -> throw requireNotNull(strictSeries.exceptionOrNull())
        }
        // legacy is true exactly when strict validation failed and the legacy pass succeeded,
        // because every other failure has already thrown.
        val legacy = strictSeries.isFailure
        val receivedAt = OffsetDateTime.parse(sourcePointer.getString("receivedServerTime"))
        // Server time is estimated from when the source package was received, plus its recorded
        // elapsed realtime and boot count, which default to -1 when absent. A null estimate aborts
        // the migration.
        val estimatedNow = store.estimateServerNow(
            receivedAt,
            sourcePointer.optLong("receivedElapsedRealtimeMs", -1L),
            sourcePointer.optInt("receivedBootCount", -1),
            OffsetDateTime.now(),
            false
        ) ?: throw IllegalStateException("reminder_legacy_package_time_untrusted")
        // validUntil must be strictly later than the estimated time, so a package whose validUntil
        // equals it counts as expired.
        require(OffsetDateTime.parse(manifest.validUntil).isAfter(estimatedNow)) {
            "reminder_legacy_package_expired"
        }
        // The destination must differ from both the source and the currently active slot, so the
        // copy cannot overwrite either package.
        require(
            destinationSlot in ThreeEndReminderSeriesStore.ACTIVE_SLOTS &&
                destinationSlot != sourceSlot &&
                destinationSlot != store.activeSlot()
        ) { "reminder_legacy_package_destination_unsafe" }
        require(!ThreeEndReminderActivePresentationStore(store.appContext).retainsPackageSlot(destinationSlot)) {
            "reminder_package_slot_retained_by_presentation"
        }
        val destinationDirectory = store.activeSlotDirectory(destinationSlot)
        store.clearFragmentDirectoryLocked(destinationDirectory)
        // The manifest and each fragment are copied as text unchanged, with limits of 65536 and
        // 2097152. The content hash therefore stays expectedPackageHash, which is why oldHash and
        // newHash are equal below.
        store.writeAtomic(
            File(destinationDirectory, "manifest.json"),
            store.readAtomicText(
                File(sourceDirectory, "manifest.json"),
                65536
            ),
            65536
        )
        manifest.fragments.indices.forEach { index ->
            store.writeAtomic(
                store.fragmentTarget(destinationDirectory, index),
                store.readAtomicText(
                    store.fragmentTarget(sourceDirectory, index),
                    2097152
                ),
                2097152
            )
        }
        // The copy is rebound to the destination slot and this transaction. descriptorHash is
        // removed before being recomputed, so the stale value does not enter its own hash.
        val prepared = JSONObject(sourcePointer.toString()).apply {
            put("slot", destinationSlot)
            put("activationTransactionId", transactionId)
            put("bindingHash", bindingHash)
            put("packageHash", expectedPackageHash)
            put("infoRevision", manifest.infoRevision)
            remove("descriptorHash")
            put("descriptorHash", store.descriptorHash(this))
        }
        store.writeAtomic(
            File(destinationDirectory, "prepared_pointer_v1.json"),
            prepared.toString(),
            131072
        )
        // The source pointer is saved unchanged as the source slot's rollback pointer.
        // RestorePreviousAction and RestoreSlotAction later copy this pointer back over the active
        // target.
        store.writeAtomic(
            File(sourceDirectory, "rollback_pointer_v1.json"),
            sourcePointer.toString(),
            131072
        )
        // The returned series carries the estimated server time and whether the legacy path was
        // used.
        val migratedSeries = legacySeries.copy(estimatedServerNow = estimatedNow, legacyProvenance = legacy)
        return ThreeEndReminderSeriesStore.PreparedActivation(
            transactionId = transactionId,
            oldSlot = sourceSlot,
            oldHash = expectedPackageHash,
            newSlot = destinationSlot,
            newHash = expectedPackageHash,
            infoRevision = manifest.infoRevision,
            bindingHash = bindingHash,
            descriptorHash = prepared.getString("descriptorHash")
        ) to ThreeEndReminderSeriesSnapshot(migratedSeries, estimatedNow, true, legacy)
    }
}
