/*
 * Kinds of legacy ledger that a ThreeEndReminderLegacyLedgerEvidence can record.
 */
package com.zalvato.threeendapp.core

enum class ThreeEndReminderLegacyLedgerKind {
    LEGACY_SP,
    EMPTY,
}
