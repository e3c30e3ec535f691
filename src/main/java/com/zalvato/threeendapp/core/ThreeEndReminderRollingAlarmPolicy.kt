package com.zalvato.threeendapp.core

/**
 * Rolling exact-alarm policy.
 *
 * Keeps at most two exact-alarm slots:
 *
 * 1. the current due bucket;
 * 2. the continuation checkpoint, only while a continuation is required.
 */
object ThreeEndReminderRollingAlarmPolicy {
    /**
     * Equals the number of Slot values, so the require in desired cannot fail.
     */
    const val MAX_PENDING = 2

    enum class Slot {
        CURRENT_DUE_BUCKET,
        CONTINUATION_CHECKPOINT,
    }

    /**
     * Returns an empty set when there is neither a current bucket nor a required continuation.
     */
    fun desired(
        hasCurrentBucket: Boolean,
        continuationRequired: Boolean,
    ): Set<Slot> = buildSet {
        if (hasCurrentBucket) {
            add(Slot.CURRENT_DUE_BUCKET)
        }
        if (continuationRequired) {
            add(Slot.CONTINUATION_CHECKPOINT)
        }
    }.also { slots ->
        require(slots.size <= MAX_PENDING)
    }

    // Maps the action an alarm-broadcast receiver observed to the slot it
    // represents. Null means it is not one of the bucket-scoped slots.
    fun receiverSlot(
        isBucketAction: Boolean,
        continuationCheckpoint: Boolean,
    ): Slot? = when {
        // Checked first, so the checkpoint flag is ignored for non-bucket actions.
        !isBucketAction -> null
        continuationCheckpoint -> Slot.CONTINUATION_CHECKPOINT
        else -> Slot.CURRENT_DUE_BUCKET
    }
}
