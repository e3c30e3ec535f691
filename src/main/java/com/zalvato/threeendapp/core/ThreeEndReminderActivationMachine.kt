/*
 * Moves three pointers (package, index and ledger slots) to new slots using a persisted journal
 * record, either directly through commitPrepared or after a restart through recover. The record's
 * stage is saved before and after the pointer writes, so a crash between them leaves a COMMITTING
 * record that recover can finish. recover rolls forward when the prepared slots still validate,
 * restores the old slots when only those validate, and reports BLOCKED when neither validates. All
 * storage and slot checks go through the two ports.
 */
package com.zalvato.threeendapp.core

import java.security.MessageDigest
import java.util.Locale

/**
 * Keeps no state of its own; each decision comes from what records.read() returns at call time.
 */
class ThreeEndReminderActivationMachine(
    private val records: RecordPort,
    private val ports: SlotPorts
) {
    /**
     * recover treats a null read as having nothing to recover and returns NONE.
     */
    interface RecordPort {
        fun read(): ThreeEndReminderActivationRecord?
        fun save(value: ThreeEndReminderActivationRecord)
        fun clear(transactionId: String): Boolean
    }

    /**
     * The requireValid methods report failure by throwing, which recover catches with runCatching
     * to choose a path.
     */
    interface SlotPorts {
        fun requireValidPrepared(record: ThreeEndReminderActivationRecord)
        fun requireValidRestorable(record: ThreeEndReminderActivationRecord)
        fun commitPackagePointer(slot: String, transactionId: String)
        fun commitIndexPointer(slot: Int, transactionId: String)
        fun commitLedgerPointer(slot: Int, transactionId: String)
        fun restorePackagePointer(slot: String?)
        fun restoreIndexPointer(slot: Int?)
        fun restoreLedgerPointer(slot: Int?)
        fun describeRestoredPair(record: ThreeEndReminderActivationRecord): ThreeEndReminderActivationRecord

        fun packageSlotHash(slot: String): String?
        fun indexSlotHash(slot: Int): String?
        fun ledgerSlotHash(slot: Int): String?
    }

    fun commitPrepared(transactionId: String) {
        // Any failed check throws before anything is written, so a rejected call leaves the
        // journal and pointers as they were.
        val record = requireNotNull(records.read()) { "reminder_activation_journal_missing" }
        require(record.transactionId == transactionId) { "reminder_activation_transaction_mismatch" }
        require(record.stage == ThreeEndReminderActivationStage.PREPARED_INDEX) { "reminder_activation_candidates_not_ready" }
        ports.requireValidPrepared(record)
        // COMMITTING is saved before any pointer moves, so a crash partway through is finished by
        // recover's roll-forward path.
        val committing = record.copy(stage = ThreeEndReminderActivationStage.COMMITTING)
        records.save(committing)
        // Index, then package, then ledger is the same order recover replays.
        ports.commitIndexPointer(committing.newIndexSlot, transactionId)
        ports.commitPackagePointer(committing.newPackageSlot, transactionId)
        ports.commitLedgerPointer(committing.newLedgerSlot, transactionId)
        records.save(committing.copy(stage = ThreeEndReminderActivationStage.COMMITTED))
    }

    /**
     * A stored rollback is checked first, then roll-forward, then rollback. For example, a valid
     * record at PREPARED_PACKAGE is saved as PREPARED_INDEX and then COMMITTING, the three
     * pointers are committed, and COMMITTED is saved.
     */
    fun recover(): ThreeEndReminderRecoveryDecision {
        var record = records.read() ?: return ThreeEndReminderRecoveryDecision.NONE
        if (record.stage == ThreeEndReminderActivationStage.ROLLED_BACK_COMMITTED) {
            return ThreeEndReminderRecoveryDecision.OLD
        }
        // Roll forward when the prepared candidates are valid.
        if (runCatching { ports.requireValidPrepared(record) }.isSuccess) {
            if (record.stage == ThreeEndReminderActivationStage.PREPARED_PACKAGE) {
                record = record.copy(stage = ThreeEndReminderActivationStage.PREPARED_INDEX).also(records::save)
            }
            if (record.stage == ThreeEndReminderActivationStage.PREPARED_INDEX) {
                record = record.copy(stage = ThreeEndReminderActivationStage.COMMITTING).also(records::save)
            }
            // These commits also run for a record already at COMMITTING or COMMITTED, so each
            // recovery of a valid prepared record repeats them.
            ports.commitIndexPointer(record.newIndexSlot, record.transactionId)
            ports.commitPackagePointer(record.newPackageSlot, record.transactionId)
            ports.commitLedgerPointer(record.newLedgerSlot, record.transactionId)
            if (record.stage != ThreeEndReminderActivationStage.COMMITTED) {
                records.save(record.copy(stage = ThreeEndReminderActivationStage.COMMITTED))
            }
            return ThreeEndReminderRecoveryDecision.NEW
        }
        // Otherwise roll back to the previous slots if they can be restored.
        if (runCatching { ports.requireValidRestorable(record) }.isSuccess) {
            // This path is reached only when the prepared candidates fail validation; the old
            // slots may be null and are passed as is.
            ports.restorePackagePointer(record.oldPackageSlot)
            ports.restoreIndexPointer(record.oldIndexSlot)
            ports.restoreLedgerPointer(record.oldLedgerSlot)
            // The saved record comes from describeRestoredPair, so its fields may differ from the
            // journal's; ROLLED_BACK_COMMITTED makes later recover calls return OLD without
            // touching the pointers.
            records.save(
                ports.describeRestoredPair(record).copy(
                    stage = ThreeEndReminderActivationStage.ROLLED_BACK_COMMITTED
                )
            )
            return ThreeEndReminderRecoveryDecision.OLD
        }
        return ThreeEndReminderRecoveryDecision.BLOCKED
    }

    private fun matches(actual: String?, expected: String): Boolean {
        return actual != null && MessageDigest.isEqual(
            actual.lowercase(Locale.ROOT).toByteArray(Charsets.US_ASCII),
            expected.lowercase(Locale.ROOT).toByteArray(Charsets.US_ASCII)
        )
    }

}
