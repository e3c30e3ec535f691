/*
 * Finds the transaction binding recorded for one active slot. It checks the slot's prepared
 * pointer, then its rollback pointer, then the active target, and builds the binding from the
 * first that parses and names this slot. It returns null when the slot is not an active slot, has
 * no stored hash, or no candidate qualifies.
 */
package com.zalvato.threeendapp.core

import java.io.File
import org.json.JSONObject

class SlotTransactionBindingLookup(
    private val slot: String,
    private val store: ThreeEndReminderSeriesStore
) : () -> ThreeEndReminderSeriesStore.ActiveTransactionBinding? {
    override fun invoke(): ThreeEndReminderSeriesStore.ActiveTransactionBinding? {
        if (
            slot !in ThreeEndReminderSeriesStore.ACTIVE_SLOTS ||
            store.slotHash(slot) == null
        ) {
            return null
        }
        val directory = store.activeSlotDirectory(slot)
        return listOf(
            File(directory, "prepared_pointer_v1.json"),
            File(directory, "rollback_pointer_v1.json"),
            store.activeTarget
        ).asSequence()
            .filter(store::atomicExists)
            .mapNotNull { file ->
                runCatching {
                    val pointer = JSONObject(
                        store.readAtomicText(file, 131072)
                    )
                    // A pointer naming another slot yields null here, so mapNotNull drops it and
                    // the next candidate is tried.
                    if (pointer.optString("slot") != slot) return@runCatching null
                    // A missing manifest, or a missing required manifest key, throws inside
                    // runCatching and likewise skips the file instead of failing the lookup.
                    val manifest = pointer.getJSONObject("manifest")
                    // A blank or absent transaction id or binding hash becomes null rather than an
                    // empty string.
                    ThreeEndReminderSeriesStore.ActiveTransactionBinding(
                        pointer.optString("activationTransactionId").takeUnless { it.isBlank() },
                        manifest.getString("contentHash"),
                        pointer.optString("bindingHash").takeUnless { it.isBlank() },
                        manifest.getString("userId"),
                        manifest.getString("applicationId"),
                        manifest.getString("informationNumber"),
                        manifest.getInt("infoRevision"),
                        manifest.getString("infoHash")
                    )
                }.getOrNull()
            }
            .firstOrNull()
    }
}
