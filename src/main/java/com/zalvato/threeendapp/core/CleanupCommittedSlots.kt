/*
 * Runs cleanup after a prepared activation is committed. It deletes the new slot's prepared
 * descriptor and clears the old slot's fragments, but only when the old slot differs from the new
 * one and presentation does not retain it.
 */
package com.zalvato.threeendapp.core

import java.io.File

internal class CleanupCommittedSlots(private val value: ThreeEndReminderSeriesStore.PreparedActivation, private val store: ThreeEndReminderSeriesStore) :
    Function0<Boolean> {
    override fun invoke(): Boolean {
        val oldSlot = value.oldSlot
        val oldSlotToClear =
            oldSlot?.takeIf { value.newSlot != oldSlot }
        val retained =
            oldSlotToClear?.let {
                ThreeEndReminderActivePresentationStore(
                    store.appContext,
                ).retainsPackageSlot(it)
            }
        // retained is null when there is no distinct old slot, so the non-null assertion is
        // reached only after a real lookup.
        if (retained == false) store.clearFragmentDirectoryLocked(store.activeSlotDirectory(oldSlotToClear!!))
        return store.storageCore.delete(
            store.relativeStoragePath(File(store.activeSlotDirectory(value.newSlot), "prepared_pointer_v1.json")),
            "package.cleanup_prepared",
        )
    }
}
