/*
 * Runs a publish step and returns ACTIVE on success. If it throws, markUnavailable runs and
 * UNAVAILABLE is returned; if that also throws, the original failure is rethrown with the second
 * one attached as suppressed.
 */
package com.zalvato.threeendapp.core

object ThreeEndReminderNotificationOnlyLifecycle {
    enum class Result { ACTIVE, UNAVAILABLE }

    fun publish(
        publisher: () -> Unit,
        markUnavailable: () -> Unit,
    ): Result = try {
        publisher()
        Result.ACTIVE
    } catch (publicationFailure: Throwable) {
        try {
            markUnavailable()
        } catch (terminalFailure: Throwable) {
            publicationFailure.addSuppressed(terminalFailure)
            throw publicationFailure
        }
        Result.UNAVAILABLE
    }
}
