/*
 * A slot is reclaimable only when neither its pointer nor its legacy record exists.
 */
package com.zalvato.threeendapp.core

internal object ThreeEndReminderOrphanSlotPolicy {
    fun reclaimable(pointerExists: Boolean, legacyExists: Boolean): Boolean =
        !pointerExists && !legacyExists
}
