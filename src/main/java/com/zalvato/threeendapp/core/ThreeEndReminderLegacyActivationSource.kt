/*
 * Holds one legacy reminder activation record as an immutable value, pairing a transaction and
 * stage with old and new slot hashes.
 */
package com.zalvato.threeendapp.core

/**
 * Old package and index fields may be null, but the new ones are required; equality and copy cover
 * every field.
 */
data class ThreeEndReminderLegacyActivationSource(
    val sourceHash: String,
    val transactionId: String,
    val stage: ThreeEndReminderActivationStage,
    val bindingHash: String,
    val infoRevision: Int,
    val oldPackageSlot: String?,
    val oldPackageHash: String?,
    val newPackageSlot: String,
    val newPackageHash: String,
    val oldIndexSlot: Int?,
    val oldIndexHash: String?,
    val newIndexSlot: Int,
    val newIndexHash: String,
)
