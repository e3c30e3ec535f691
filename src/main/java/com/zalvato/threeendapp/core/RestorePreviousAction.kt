/*
 * Rolls the active pointer back for an activation. It copies the old slot's rollback pointer over
 * the active target, or deletes the target when there is no old slot, then returns the incremented
 * shared active generation.
 */
package com.zalvato.threeendapp.core

import java.io.File

class RestorePreviousAction(
    private val activation: ThreeEndReminderSeriesStore.PreparedActivation,
    private val store: ThreeEndReminderSeriesStore
) : () -> Long {
    override fun invoke(): Long {
        activation.oldSlot?.let { oldSlot ->
            val rollback = File(store.activeSlotDirectory(oldSlot), "rollback_pointer_v1.json")
            store.writeAtomic(
                store.activeTarget,
                store.readAtomicText(rollback, 131072),
                131072
            )
        } ?: store.deleteAtomic(store.activeTarget)
        return ThreeEndReminderSeriesStore.ACTIVE_GENERATION.incrementAndGet()
    }
}
