/*
 * Stores a downloaded reminder series on disk and switches between two package slots through
 * pointer files. Downloads go through prepare, then saveStagedFragment for each fragment, then
 * assembleStaged. prepareInactive moves the staged package into the slot that is not active.
 * commitPreparedSlot then copies that slot's prepared pointer over active_pointer_v2.json. Reads
 * such as activeSlot and loadValidSnapshot trust the active pointer only while its slot's own
 * manifest still carries the same contentHash. Every public method holds the monitor shared with
 * ThreeEndReminderStateCoordinator, and all file access goes through storageCore using paths
 * relative to filesDir.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.io.File
import java.time.Duration
import java.time.OffsetDateTime
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Reminder series packages in two slots, "a" and "b". A download is staged (manifest.json and
 * one file per fragment) and moved as a whole into the inactive slot with a prepared pointer;
 * committing copies that pointer over the active pointer, and rollback restores the previous
 * one. The prepare, migrate, cleanup and restore steps stand in the *Action / *Slot* classes.
 */
class ThreeEndReminderSeriesStore(
    appContext: Context,
    internal val failures: ThreeEndReminderFailureInjector = ThreeEndReminderFailureInjector.NONE,
) {
    /**
     * Uses the application context, so the store never keeps a shorter-lived context alive.
     */
    internal val appContext: Context = appContext.applicationContext
    /**
     * Every read, write, existence check and delete below goes through this storage, addressed by
     * relativeStoragePath; File objects here only build those paths.
     */
    internal val storageCore = ThreeEndReminderSlotStorageCore(ThreeEndReminderAndroidAtomicStorage(this.appContext.filesDir))
    internal val root = File(this.appContext.filesDir, "three_end/reminder_series_v2")
    internal val stagingRoot = File(root, "staging")
    /**
     * Holds a byte-for-byte copy of one slot's prepared_pointer_v1.json once that slot is
     * committed.
     */
    internal val activeTarget = File(root, "active_pointer_v2.json")

    /**
     * verifyPrepared compares each of these fields against the prepared pointer and the slot
     * manifests before a commit.
     */
    data class PreparedActivation(
        val transactionId: String,
        val oldSlot: String?,
        val oldHash: String?,
        val newSlot: String,
        val newHash: String,
        val infoRevision: Int,
        val bindingHash: String,
        val descriptorHash: String,
    )

    /**
     * transactionId and bindingHash are nullable; prepareCurrentForIndexRebuild throws when
     * bindingHash is null.
     */
    data class ActiveTransactionBinding(
        val transactionId: String?,
        val packageHash: String,
        val bindingHash: String?,
        val userId: String,
        val applicationId: String,
        val informationNumber: String,
        val infoRevision: Int,
        val infoHash: String,
    )

    companion object {
        // Exactly two slots exist, so `first { it != slot }` always names the other slot: active
        // "a" gives target "b".
        val ACTIVE_SLOTS = listOf("a", "b")
        // This counter is process-wide because it lives in the companion. It is bumped after a
        // commit writes the pointer and after clearExpired deletes it, so holders of an older
        // value can tell the active package changed.
        val ACTIVE_GENERATION = AtomicLong()
        // These byte limits are passed to every storageCore read and write of pointer, manifest
        // and fragment files.
        private const val POINTER_MAX = 131072
        private const val MANIFEST_MAX = 65536
        private const val FRAGMENT_MAX = 2097152
        // JVM monitors are reentrant, so nested calls such as activeTransactionBinding to
        // activeSlot to slotHash can take this lock again without deadlocking.
        private val LOCK = ThreeEndReminderStateCoordinator.monitor
    }

    // Slots and pointers.

    fun slotHash(slot: String): String? = synchronized(LOCK) {
        // Unknown slot names, a missing manifest, an unreadable manifest or a missing contentHash
        // all yield null.
        if (slot !in ACTIVE_SLOTS) return@synchronized null
        runCatching { JSONObject(readAtomicText(File(activeSlotDirectory(slot), "manifest.json"), MANIFEST_MAX)).getString("contentHash") }
            .getOrNull()
    }

    fun activeSlot(): String? = synchronized(LOCK) { readValidatedActivePointerLocked()?.second }

    fun activeTransactionBinding(): ActiveTransactionBinding? = synchronized(LOCK) {
        activeSlot()?.let { slotTransactionBinding(it) }
    }

    fun slotTransactionBinding(slot: String): ActiveTransactionBinding? = synchronized(LOCK) { SlotTransactionBindingLookup(slot, this)() }

    /**
     * The pointer must name this transaction and this slot. Its descriptorHash must also match a
     * recomputed hash of the pointer, which leaves out the descriptorHash key itself. Any mismatch
     * throws before the active pointer is touched.
     */
    fun commitPreparedSlot(slot: String, transactionId: String) = synchronized(LOCK) {
        val prepared = readAtomicText(File(activeSlotDirectory(slot), "prepared_pointer_v1.json"), POINTER_MAX)
        val pointer = JSONObject(prepared)
        require(pointer.getString("activationTransactionId") == transactionId && pointer.getString("slot") == slot) {
            "reminder_package_transaction_mismatch"
        }
        require(pointer.getString("descriptorHash") == descriptorHash(pointer)) { "reminder_package_descriptor_invalid" }
        // Writes the prepared text unchanged, so the active pointer keeps the same fields and
        // descriptorHash as the prepared one.
        writeAtomic(activeTarget, prepared, POINTER_MAX)
        ACTIVE_GENERATION.incrementAndGet()
    }

    fun restoreSlot(slot: String?): Long = synchronized(LOCK) { RestoreSlotAction(slot, this)() }

    /**
     * Any exception, such as a missing file or key, counts as false. When an old slot exists, it
     * must still hold oldHash, so that the slot the activation replaces is the one it was prepared
     * against.
     */
    fun verifyPrepared(value: PreparedActivation): Boolean = synchronized(LOCK) {
        runCatching {
            val pointer = JSONObject(readAtomicText(File(activeSlotDirectory(value.newSlot), "prepared_pointer_v1.json"), POINTER_MAX))
            pointer.getString("slot") == value.newSlot &&
                pointer.getString("activationTransactionId") == value.transactionId &&
                pointer.getString("packageHash") == value.newHash &&
                pointer.getString("bindingHash") == value.bindingHash &&
                pointer.getInt("infoRevision") == value.infoRevision &&
                pointer.getString("descriptorHash") == value.descriptorHash &&
                descriptorHash(pointer) == value.descriptorHash &&
                slotHash(value.newSlot) == value.newHash &&
                (value.oldSlot == null || slotHash(value.oldSlot) == value.oldHash)
        }.getOrDefault(false)
    }

    fun cleanupCommitted(value: PreparedActivation): Boolean = synchronized(LOCK) { CleanupCommittedSlots(value, this)() }

    // Preparation.

    fun prepareInactive(
        series: ThreeEndReminderSeries,
        receivedServerTime: OffsetDateTime,
        transactionId: String,
        bindingHash: String,
        receivedElapsedRealtimeMs: Long? = null,
    ): PreparedActivation = synchronized(LOCK) {
        PrepareInactiveAction(transactionId, this, series, receivedServerTime, bindingHash, receivedElapsedRealtimeMs)()
    }

    fun prepareCurrentForIndexRebuild(
        expectedUserId: String,
        transactionId: String,
    ): Pair<PreparedActivation, ThreeEndReminderSeriesSnapshot> = synchronized(LOCK) {
        // Requires a valid active pointer and migrates that slot's package into the other slot
        // under a new transaction.
        val slot = requireNotNull(activeSlot()) { "reminder_package_active_missing" }
        val binding = requireNotNull(activeTransactionBinding()) { "reminder_package_active_missing" }
        prepareVerifiedSlotForMigration(
            expectedUserId,
            slot,
            binding.packageHash,
            transactionId,
            requireNotNull(binding.bindingHash),
            ACTIVE_SLOTS.first { it != slot },
        )
    }

    fun prepareVerifiedSlotForMigration(
        expectedUserId: String,
        slot: String,
        hash: String,
        transactionId: String,
        bindingHash: String,
        targetSlot: String,
    ): Pair<PreparedActivation, ThreeEndReminderSeriesSnapshot> = synchronized(LOCK) {
        PrepareVerifiedSlotMigration(slot, hash, targetSlot, transactionId, bindingHash, expectedUserId, this)()
    }

    // Snapshots.

    fun loadValidSnapshot(
        expectedUserId: String,
        now: OffsetDateTime = OffsetDateTime.now(),
        trustedServerTime: Boolean = false,
    ): ThreeEndReminderSeriesSnapshot? = synchronized(LOCK) {
        // Any failure, whether a bad pointer, a manifest for another user, a missing fragment file
        // or a failed package check, yields null instead of throwing.
        runCatching {
            val (raw, slot, _) = readValidatedActivePointerLocked() ?: return@runCatching null
            val pointer = JSONObject(raw)
            val manifest = ThreeEndReminderSeriesValidator.validateManifest(pointer.getJSONObject("manifest"), expectedUserId)
            val directory = activeSlotDirectory(slot)
            // Checked before validateComplete so that an absent fragment fails with this named
            // error, not while DiskFragmentList reads it.
            requireCompleteFragmentFiles(directory, manifest)
            val series = ThreeEndReminderSeriesValidator.validateComplete(manifest, DiskFragmentList(manifest, directory))
            // A missing receivedElapsedRealtimeMs or receivedBootCount reads as -1. Without
            // trustedServerTime, the estimate is then null and no snapshot is returned.
            val estimated = estimateServerNow(
                OffsetDateTime.parse(pointer.getString("receivedServerTime")),
                pointer.optLong("receivedElapsedRealtimeMs", -1L),
                pointer.optInt("receivedBootCount", -1),
                now,
                trustedServerTime,
            ) ?: return@runCatching null
            // validUntil must be strictly later than the estimate; a package whose validUntil
            // equals the estimated time counts as expired.
            if (!OffsetDateTime.parse(manifest.validUntil).isAfter(estimated)) return@runCatching null
            ThreeEndReminderSeriesSnapshot(series.copy(estimatedServerNow = estimated), estimated, fragmentBacked = true)
        }.getOrNull()
    }

    /** Drops the active series when it is past its validUntil or belongs to another user. */
    fun clearExpired(expectedUserId: String, now: OffsetDateTime = OffsetDateTime.now()): Boolean = synchronized(LOCK) {
        // Without a valid active pointer nothing is deleted and the result is false.
        val (raw, _, _) = readValidatedActivePointerLocked() ?: return@synchronized false
        val manifest = JSONObject(raw).getJSONObject("manifest")
        // A validUntil that is missing or unparsable counts as not live, so the pointer is
        // removed.
        val live = manifest.optString("userId") == expectedUserId &&
            runCatching { OffsetDateTime.parse(manifest.getString("validUntil")).isAfter(now) }.getOrDefault(false)
        if (live) return@synchronized false
        // Only the active pointer is deleted; the slot directories and their files stay on disk.
        deleteAtomic(activeTarget)
        ACTIVE_GENERATION.incrementAndGet()
        true
    }

    // Staging.

    fun clearStaging() = synchronized(LOCK) { clearFragmentDirectoryLocked(stagingRoot) }

    /**
     * Calling this again with the same seriesId and contentHash keeps the fragments already
     * staged. A different manifest, or a staged one for another user that fails validation and
     * reads as null, wipes staging before the new manifest is written.
     */
    fun prepare(manifest: ThreeEndReminderSeriesManifest) = synchronized(LOCK) {
        val staged = loadStagedManifest(manifest.userId)
        if (staged != null && sameManifest(staged, manifest)) return@synchronized
        clearFragmentDirectoryLocked(stagingRoot)
        writeAtomic(File(stagingRoot, "manifest.json"), manifest.raw.toString(), MANIFEST_MAX)
    }

    /**
     * Returns null for a different staged manifest, a missing file, or a fragment that fails to
     * parse, so the caller can download that fragment again.
     */
    fun loadStagedFragment(manifest: ThreeEndReminderSeriesManifest, index: Int): ThreeEndReminderSeriesFragment? = synchronized(LOCK) {
        val staged = loadStagedManifest(manifest.userId) ?: return@synchronized null
        if (!sameManifest(staged, manifest)) return@synchronized null
        val target = fragmentTarget(stagingRoot, index)
        if (!atomicExists(target)) return@synchronized null
        runCatching { ThreeEndReminderSeriesValidator.fragment(JSONObject(readAtomicText(target, FRAGMENT_MAX))) }.getOrNull()
    }

    /**
     * prepare must have written a matching manifest first; otherwise this throws and nothing is
     * written.
     */
    fun saveStagedFragment(manifest: ThreeEndReminderSeriesManifest, fragment: ThreeEndReminderSeriesFragment) = synchronized(LOCK) {
        val staged = loadStagedManifest(manifest.userId)
        require(staged != null && sameManifest(staged, manifest)) { "reminder_package_series_staging_manifest_mismatch" }
        writeAtomic(fragmentTarget(stagingRoot, fragment.index), fragment.rawResponse.toString(), FRAGMENT_MAX)
    }

    fun assembleStaged(manifest: ThreeEndReminderSeriesManifest): ThreeEndReminderSeries = synchronized(LOCK) {
        requireCompleteFragmentFiles(stagingRoot, manifest)
        ThreeEndReminderSeriesValidator.validateComplete(manifest, DiskFragmentList(manifest, stagingRoot))
    }

    /**
     * Takes no lock itself; in the code shown it is only called from methods already holding LOCK.
     */
    internal fun loadStagedManifest(expectedUserId: String): ThreeEndReminderSeriesManifest? {
        val target = File(stagingRoot, "manifest.json")
        if (!atomicExists(target)) return null
        return runCatching {
            ThreeEndReminderSeriesValidator.validateManifest(JSONObject(readAtomicText(target, MANIFEST_MAX)), expectedUserId)
        }.getOrNull()
    }

    /**
     * Only seriesId and contentHash are compared; the other manifest fields are covered by
     * contentHash.
     */
    internal fun sameManifest(left: ThreeEndReminderSeriesManifest, right: ThreeEndReminderSeriesManifest): Boolean =
        left.seriesId == right.seriesId && ThreeEndReminderSeriesValidator.sameHash(left.contentHash, right.contentHash)

    /** Fragments read from disk on access, in manifest order. */
    internal inner class DiskFragmentList(
        private val manifest: ThreeEndReminderSeriesManifest,
        private val directory: File,
        @Suppress("unused") private val legacy: Boolean = false,
    ) : AbstractList<ThreeEndReminderSeriesFragment>() {
        // get reads and parses the fragment file again on every call and throws if it is missing
        // or invalid, so nothing is cached.
        override val size: Int get() = manifest.fragments.size

        override fun get(index: Int): ThreeEndReminderSeriesFragment =
            ThreeEndReminderSeriesValidator.fragment(JSONObject(readAtomicText(fragmentTarget(directory, index), FRAGMENT_MAX)))
    }

    internal fun requireCompleteFragmentFiles(directory: File, manifest: ThreeEndReminderSeriesManifest) {
        require(manifest.fragments.indices.all { atomicExists(fragmentTarget(directory, it)) }) {
            "reminder_package_series_fragment_missing"
        }
    }

    /** The active pointer as (raw, slot, package hash), or null when it is missing or invalid. */
    internal fun readValidatedActivePointerLocked(): Triple<String, String, String>? = runCatching {
        // Any exception while reading or parsing yields null, the same as a missing pointer.
        if (!atomicExists(activeTarget)) return@runCatching null
        val raw = readAtomicText(activeTarget, POINTER_MAX)
        val pointer = JSONObject(raw)
        val slot = pointer.getString("slot")
        val hash = pointer.getJSONObject("manifest").getString("contentHash")
        // The pointer counts only if its key set is accepted, its slot is "a" or "b", and that
        // slot's manifest.json still has the pointer's contentHash.
        if (!ThreeEndReminderActivePointerKeys.accepts(pointer.keys().asSequence().toSet()) ||
            slot !in ACTIVE_SLOTS || slotHash(slot) != hash
        ) return@runCatching null
        Triple(raw, slot, hash)
    }.getOrNull()

    /** Without a valid active pointer, slot directories no presentation holds are cleared. */
    internal fun quarantineInvalidSlotsLocked() {
        // Only directories that exist and that no presentation retains are cleared; retained slots
        // stay on disk.
        val presentations = ThreeEndReminderActivePresentationStore(appContext)
        ACTIVE_SLOTS.filter { activeSlotDirectory(it).exists() && !presentations.retainsPackageSlot(it) }
            .forEach { clearFragmentDirectoryLocked(activeSlotDirectory(it)) }
    }

    /**
     * Deletes depth-first: the entries that storageCore lists under a path are removed before the
     * path itself.
     */
    internal fun clearFragmentDirectoryLocked(directory: File) {
        fun deleteRecursively(path: String) {
            storageCore.list(path).forEach(::deleteRecursively)
            if (storageCore.exists(path)) storageCore.delete(path, "package.directory_cleared")
        }
        val path = relativeStoragePath(directory)
        if (storageCore.exists(path)) deleteRecursively(path)
    }

    /**
     * The received server time moved on by the elapsed time since it was received. After a
     * reboot the elapsed clock restarts, so only a trusted [now] can stand in then.
     */
    internal fun estimateServerNow(
        receivedAt: OffsetDateTime,
        receivedElapsedRealtimeMs: Long,
        receivedBootCount: Int,
        now: OffsetDateTime,
        trustedServerTime: Boolean,
    ): OffsetDateTime? {
        // A trusted caller clock is returned as is, with no elapsed-time arithmetic.
        if (trustedServerTime) return now
        // A different boot count means the elapsed clock has restarted. If both this device and
        // the pointer read -1, the counts still match and only the elapsed value decides.
        if (receivedBootCount != bootCount() || receivedElapsedRealtimeMs < 0L) return null
        // Example: received at 10:00:00 with elapsed 5000 ms, and elapsed now 65000 ms, gives a
        // delta of 60000 ms and an estimate of 10:01:00.
        val delta = SystemClock.elapsedRealtime() - receivedElapsedRealtimeMs
        if (delta < 0L) return null
        return receivedAt.plus(Duration.ofMillis(delta))
    }

    /**
     * Reads Settings.Global.BOOT_COUNT and falls back to -1 when the setting is absent or
     * unreadable.
     */
    internal fun bootCount(): Int =
        runCatching { Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, -1) }.getOrDefault(-1)

    internal fun descriptorHash(descriptor: JSONObject): String =
        storageCore.canonicalJsonHash(descriptor, "descriptorHash")

    internal fun activeSlotDirectory(slot: String): File = File(root, "slot_$slot")

    /**
     * Index 7 maps to fragment_007.json. Root locale keeps the digits ASCII.
     */
    internal fun fragmentTarget(directory: File, index: Int): File = File(directory, "fragment_%03d.json".format(Locale.ROOT, index))

    /**
     * Backslashes become forward slashes so storageCore always gets '/'-separated paths.
     */
    internal fun relativeStoragePath(target: File): String =
        target.toRelativeString(appContext.filesDir).replace('\\', '/')

    internal fun atomicExists(target: File): Boolean = storageCore.exists(relativeStoragePath(target))

    internal fun readAtomicText(target: File, maximumBytes: Int): String =
        storageCore.readText(relativeStoragePath(target), maximumBytes)

    internal fun writeAtomic(target: File, value: String, maximumBytes: Int) {
        // Parent directories are created before the write.
        target.parentFile?.mkdirs()
        storageCore.writeText(relativeStoragePath(target), value, maximumBytes, "package.write")
    }

    internal fun deleteAtomic(target: File): Boolean = storageCore.delete(relativeStoragePath(target), "package.delete")
}
