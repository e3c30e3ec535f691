package com.zalvato.threeendapp.core

internal interface ThreeEndReminderRetryDriverPort {
    /**
     * Called from clear even when no retry state is stored.
     */
    fun cancel()

    /**
     * Registers the system timer for the given transaction and token and
     * returns whether it was confirmed registered.
     */
    fun armSystem(transactionId: String, token: String, atEpochMillis: Long): Boolean

    /**
     * A delay of 0 means fire immediately. Callers pass 0 whenever the system alarm is not
     * confirmed.
     */
    fun armProcess(delayMillis: Long)

    /**
     * Identifier of the current boot, recorded in the retry state.
     */
    fun bootCount(): Int
}
