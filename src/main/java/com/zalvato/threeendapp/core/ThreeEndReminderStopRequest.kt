package com.zalvato.threeendapp.core

/**
 * Snapshot of the identity needed to stop a reminder delivery.
 */
data class ThreeEndReminderStopRequest(
    val eventId: String,
    val deliveryToken: String,
    val contentHash: String,
    val sourceStandard: String,
    val engineId: String,
    val presentationProfileId: String,
    val profileVersion: Int,
    val profileHash: String,
    val bucketKey: ThreeEndReminderEventIndex.BucketKey,
    val legacyProvenance: Boolean = false,
    val presentationId: String = "",
    val presentationHash: String = "",
    val packageId: String = "",
)
