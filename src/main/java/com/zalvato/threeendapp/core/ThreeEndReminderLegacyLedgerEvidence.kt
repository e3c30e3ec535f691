/*
 * Immutable record of a legacy ledger's kind, source hash and schema version.
 */
package com.zalvato.threeendapp.core

data class ThreeEndReminderLegacyLedgerEvidence(
    val kind: ThreeEndReminderLegacyLedgerKind,
    val sourceHash: String,
    val schemaVersion: Int,
)
