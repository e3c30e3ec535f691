/*
 * Reminder registration outcomes, each flagging whether the journal may be cleared afterwards.
 */
package com.zalvato.threeendapp.core

enum class ThreeEndReminderRegistrationOutcome(
    val canClearJournal: Boolean
) {
    REGISTERED(canClearJournal = true),
    ALL_TERMINAL(canClearJournal = true),
    EMPTY_INDEX(canClearJournal = true),
    /**
     * From here down, every outcome sets canClearJournal to false.
     */
    NO_FUTURE_BUCKET(canClearJournal = false),
    NO_BINDING(canClearJournal = false),
    LEASE_INVALID(canClearJournal = false),
    NO_ALARM_MANAGER(canClearJournal = false),
    EXACT_PERMISSION_DENIED(canClearJournal = false),
    SECURITY_EXCEPTION(canClearJournal = false),
    OS_FAILURE(canClearJournal = false)
}
