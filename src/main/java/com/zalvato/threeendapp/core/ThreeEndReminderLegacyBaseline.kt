/*
 * Holds an immutable snapshot of a legacy reminder record, with its source, package, index and
 * ledger hashes and slots, owner and application identifiers, captured pointers, migration
 * transaction and progress state.
 */
package com.zalvato.threeendapp.core

/**
 * The final fields default to null, so a baseline can be built before its final slots and hashes
 * exist; as a data class, updates go through copy.
 */
data class ThreeEndReminderLegacyBaseline(
    val sourceHash: String,
    val originalStage: ThreeEndReminderActivationStage,
    val packageSlot: String,
    val packageHash: String,
    val indexSlot: Int,
    val indexHash: String,
    val bindingHash: String,
    val origin: String,
    val userId: String,
    val applicationId: String,
    val informationNumber: String,
    val infoRevision: Int,
    val infoHash: String,
    val capturedPackagePointer: String?,
    val capturedIndexPointer: Int?,
    val ledgerKind: ThreeEndReminderLegacyLedgerKind,
    val ledgerSourceHash: String,
    val ledgerSchemaVersion: Int,
    val migrationTx: String,
    val state: ThreeEndReminderLegacyBaselineState,
    val finalPackageSlot: String? = null,
    val finalPackageHash: String? = null,
    val finalIndexSlot: Int? = null,
    val finalIndexHash: String? = null,
    val finalLedgerSlot: Int? = null,
    val finalLedgerHash: String? = null,
    val finalPairSealHash: String? = null,
    val baselineSealHash: String = ""
)
