/*
 * Holds one activation transaction as plain data: its stage, binding hash and info revision, plus
 * the old and new slot and hash for package, index and ledger. Old values are nullable, and ledger
 * and descriptor fields have defaults, so callers may omit them.
 */
package com.zalvato.threeendapp.core

data class ThreeEndReminderActivationRecord(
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
    val oldLedgerSlot: Int? = null,
    val oldLedgerHash: String? = null,
    val newLedgerSlot: Int = 0,
    val newLedgerHash: String = "0".repeat(64),
    val newPackageDescriptorHash: String = "0".repeat(64),
    val newIndexDescriptorHash: String = "0".repeat(64),
    val newLedgerDescriptorHash: String = "0".repeat(64),
)
