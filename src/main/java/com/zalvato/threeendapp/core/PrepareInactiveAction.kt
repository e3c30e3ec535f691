/*
 * Prepares an activation by checking the staged package, moving it into the inactive slot and
 * writing a hashed prepared pointer there. The staged manifest must equal the series manifest, and
 * the received server time must fall inside the package's validity window. The old validated
 * pointer picks the target slot: a and b swap, and otherwise the first slot with no directory is
 * used. Failure checkpoints follow the move and the descriptor write, and the old pointer is kept
 * as a rollback input.
 */
package com.zalvato.threeendapp.core

import android.os.SystemClock
import java.io.File
import java.time.OffsetDateTime
import org.json.JSONObject

internal class PrepareInactiveAction(private val transactionId: String, private val store: ThreeEndReminderSeriesStore, private val series: ThreeEndReminderSeries, private val receivedServerTime: OffsetDateTime, private val bindingHash: String, private val receivedElapsedRealtimeMs: Long?) :
    Function0<ThreeEndReminderSeriesStore.PreparedActivation?> {
    override fun invoke(): ThreeEndReminderSeriesStore.PreparedActivation {
        // Requires exactly 36 hex digits or hyphens, the length of a hyphenated UUID string;
        // hyphen positions are not checked.
        require(transactionId.matches(Regex("^[0-9a-fA-F-]{36}$"))) { "reminder_activation_transaction_invalid" }
        val staged =
            checkNotNull(
                store.loadStagedManifest(
                    series.manifest.userId,
                ),
            ) { "reminder_package_series_staging_manifest_missing" }
        require(
            store.sameManifest(
                staged,
                series.manifest,
            ),
        ) { "reminder_package_series_staging_manifest_mismatch" }
        // Fragments are validated from disk under the staging root, not from the in-memory series.
        val validated = ThreeEndReminderSeriesValidator.validateComplete(staged, store.DiskFragmentList(staged, store.stagingRoot))

        // The received server time must fall inside the freshly validated package's validity window.
        val generatedAt = OffsetDateTime.parse(validated.manifest.generatedAt)
        val validUntil = OffsetDateTime.parse(validated.manifest.validUntil)
        // The range is half-open, so a time equal to generatedAt passes and one equal to
        // validUntil fails.
        require(!receivedServerTime.isBefore(generatedAt) && receivedServerTime.isBefore(validUntil)) { "received_server_time_outside_package" }

        val oldState = store.readValidatedActivePointerLocked()
        val oldRaw = oldState?.first
        val oldSlot = oldState?.second
        val oldHash = oldState?.third
        // With no valid active pointer, invalid slots are quarantined before the scan below picks
        // a slot whose directory does not exist.
        if (oldSlot == null) store.quarantineInvalidSlotsLocked()
        val inactive =
            when (oldSlot) {
                "a" -> "b"
                "b" -> "a"
                else -> {
                    // Fails rather than reusing an existing directory when every slot is present.
                    ThreeEndReminderSeriesStore.ACTIVE_SLOTS.firstOrNull {
                        !store
                            .activeSlotDirectory(
                                it,
                            ).exists()
                    } ?: throw IllegalStateException("reminder_package_no_safe_inactive_slot")
                }
            }
        // The inactive slot is shared with the presentation transaction.  Refuse before disturbing
        // an old rollback fragment, not merely before the final move into the directory.
        require(!ThreeEndReminderActivePresentationStore(store.appContext).retainsPackageSlot(inactive)) { "reminder_package_slot_retained_by_presentation" }
        val inactiveDirectory = store.activeSlotDirectory(inactive)
        // Rollback is one-generation only.  Once either complete active slot exists the new target
        // is its unique inactive first-generation slot and must be clean before receiving fragments.
        if (oldSlot != null) store.clearFragmentDirectoryLocked(inactiveDirectory)
        // Creates the store root, and any missing parents, before the move.
        store.root.mkdirs()
        store.storageCore.moveDirectory(store.relativeStoragePath(store.stagingRoot), store.relativeStoragePath(inactiveDirectory), "package.slot_moved")
        store.failures.checkpoint("package.slot_moved")

        // The descriptor is the second commit, written after the slot move.
        val descriptor =
            JSONObject()
                .put("contractVersion", "three-reminder-active-pointer-v2")
                .put("slot", inactive)
                .put("manifest", validated.manifest.raw)
                .put("activationTransactionId", transactionId)
                .put("bindingHash", bindingHash)
                .put("packageHash", validated.manifest.contentHash)
                .put("infoRevision", validated.manifest.infoRevision)
                .put("receivedServerTime", receivedServerTime.toString())
                .put(
                    "receivedElapsedRealtimeMs",
                    receivedElapsedRealtimeMs ?: SystemClock.elapsedRealtime(),
                )
                .put("receivedBootCount", store.bootCount())
        // The hash is taken before descriptorHash is added, so it covers every other field but not
        // itself.
        descriptor.put("descriptorHash", store.descriptorHash(descriptor))
        // Passes the same 131072 argument that ReadPointerJson uses when reading pointer files.
        store.writeAtomic(File(inactiveDirectory, "prepared_pointer_v1.json"), descriptor.toString(), 131072)
        store.failures.checkpoint("package.descriptor_written")

        // Keep the previous validated active pointer as an explicit rollback recovery input.
        if (oldRaw != null) store.writeAtomic(File(store.activeSlotDirectory(requireNotNull(oldSlot)), "rollback_pointer_v1.json"), oldRaw, 131072)

        // oldSlot and oldHash are null on a first activation, and descriptorHash is read back from
        // the JSON that was just written.
        return ThreeEndReminderSeriesStore.PreparedActivation(transactionId, oldSlot, oldHash, inactive, validated.manifest.contentHash, validated.manifest.infoRevision, bindingHash, descriptor.getString("descriptorHash"))
    }
}
