package com.zalvato.threeendapp.core

import android.content.Context
import java.io.File
import org.json.JSONObject

class ThreeEndReminderEventIndex(
    context: Context,
    private val failures: ThreeEndReminderFailureInjector = ThreeEndReminderFailureInjector.NONE
) {

    private val appContext = context.applicationContext
    private val storageCore = ThreeEndReminderSlotStorageCore(ThreeEndReminderAndroidAtomicStorage(appContext.filesDir))
    private val activePrefs = appContext.getSharedPreferences(ACTIVE_PREFS, Context.MODE_PRIVATE)
    private val indexRoot = File(appContext.filesDir, "three_end/reminder_event_index_v3")
    private val activeTarget = File(indexRoot, "active_pointer_v3.json")

    /**
     * Returns null when there is no active pointer. decodeState runs before any field is read, so
     * if it throws, no binding is built; a missing required key throws from getString.
     */
    fun activeTransactionBinding(): ActiveTransactionBinding? = synchronized(LOCK) {
        val root = JSONObject(readActiveRaw() ?: return@synchronized null)
        decodeState(root)
        ActiveTransactionBinding(
            activationTransactionId = root.optString("activationTransactionId").takeIf(String::isNotBlank),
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
     * Slot state carries no activation id or package hash, so both are always null here.
     */
    internal fun slotTransactionBinding(slot: Int, expectedIndexHash: String): ActiveTransactionBinding = synchronized(LOCK) {
        val state = readVerifiedGenerationState(slot, expectedIndexHash)
        ActiveTransactionBinding(
            activationTransactionId = null,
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

    fun hasActivePointer(): Boolean = synchronized(LOCK) { readActiveRaw() != null }

    // True only when the active slot's stored hash still matches the active binding's index hash.
    internal fun scrubActiveSlotFully(): Boolean = synchronized(LOCK) {
        // Unlike hasBinding, a gate failure here propagates to the caller.
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        // Re-entering LOCK through activeTransactionBinding is fine because JVM monitors are
        // reentrant.
        val binding = activeTransactionBinding() ?: return@synchronized false
        val slot = activeSlot() ?: return@synchronized false
        val currentHash = slotHash(slot) ?: return@synchronized false
        secureEquals(currentHash, binding.indexHash)
    }

    fun hasBinding(authorityOrigin: String, userId: String, applicationId: String, bootCount: Int): Boolean = synchronized(LOCK) {
        // Every failure, including the read gate throwing, is reported as false rather than
        // propagated.
        runCatching {
            ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
            val state = readState()
            // A matching origin, user and application is not enough: the state must also yield a
            // server-time estimate for this bootCount.
            state != null && state.matches(authorityOrigin, userId, applicationId) &&
                state.estimatedServerNow(bootCount) != null
        }.getOrDefault(false)
    }

    companion object {
        private const val ACTIVE_PREFS = "three_end_reminder_event_index_v1"
        private const val KEY_ACTIVE = "active"
        private const val VERSION = 2
        private const val MAX_EVENTS = 8_192
        /**
         * 2 * 1024 * 1024 = 2,097,152 bytes.
         */
        private const val MAX_INDEX_FILE_BYTES = 2L * 1024L * 1024L
        private const val GENERATION_MANIFEST_FILE = "manifest.json"
        private const val PREPARED_STATE_FILE = "prepared_state.json"
        private const val ROLLBACK_ACTIVE_FILE = "rollback_active.json"
        private val PROVENANCE_HASH = Regex("^[0-9a-f]{64}$")
        /**
         * Shared with ThreeEndReminderStateCoordinator, so every synchronized block here excludes
         * that coordinator's holders too.
         */
        private val LOCK = ThreeEndReminderStateCoordinator.monitor
    }
}
