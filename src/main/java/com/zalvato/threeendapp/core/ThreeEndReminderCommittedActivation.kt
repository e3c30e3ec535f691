package com.zalvato.threeendapp.core

/**
 * Registers the alarms of a COMMITTED activation and clears its journal record only when the
 * registration outcome allows it; any other outcome keeps the record for a later retry.
 */
internal class ThreeEndReminderCommittedActivation(
    private val journal: ThreeEndReminderActivationMachine.RecordPort,
    private val registration: (ThreeEndReminderActivationRecord) -> ThreeEndReminderRegistrationOutcome,
    private val failures: (String) -> Unit,
    private val beforeDurableClear: (ThreeEndReminderActivationRecord) -> Unit,
) {
    fun registerAndClear(transactionId: String): ThreeEndReminderRegistrationOutcome {
        val record = requireNotNull(journal.read()) { "reminder_activation_journal_missing" }
        require(record.transactionId == transactionId && record.stage == ThreeEndReminderActivationStage.COMMITTED) {
            "reminder_activation_committed_record_mismatch"
        }
        val outcome = registration(record)
        failures("activation.registered")
        if (outcome.canClearJournal) {
            beforeDurableClear(record)
            require(journal.clear(transactionId)) { "reminder_activation_journal_clear_failed" }
            failures("activation.journal_cleared")
        }
        return outcome
    }
}
