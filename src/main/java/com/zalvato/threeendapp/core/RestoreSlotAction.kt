/*
 * Restores the active target from the given slot's rollback pointer, or deletes the target when
 * slot is null. It then increments the shared active generation and returns the new value.
 */
package com.zalvato.threeendapp.core

import java.io.File

class RestoreSlotAction(
    private val slot: String?,
    private val store: ThreeEndReminderSeriesStore
) : () -> Long {
    override fun invoke(): Long {
        slot?.let { restoredSlot ->
            val rollback = File(store.activeSlotDirectory(restoredSlot), "rollback_pointer_v1.json")
            store.writeAtomic(
                store.activeTarget,
                store.readAtomicText(rollback, 131072),
                131072
            )
        } ?: store.deleteAtomic(store.activeTarget)
        return ThreeEndReminderSeriesStore.ACTIVE_GENERATION.incrementAndGet()
    }
}
