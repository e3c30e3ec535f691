/*
 * Registration contract that turns an activation record, or a terminalization result, into a
 * registration outcome.
 */
package com.zalvato.threeendapp.core

interface ThreeEndReminderRegistrationPort {
    fun register(
        record: ThreeEndReminderActivationRecord
    ): ThreeEndReminderRegistrationOutcome

    fun continueAfterTerminal(
        result: ThreeEndReminderActivePresentationStore.TerminalizationResult
    ): ThreeEndReminderRegistrationOutcome
}
