/*
 * Adapts the registration port to Android by delegating to ThreeEndEstablishedReminderRuntime with
 * the app context. After a terminal result, the activation journal and the committed seal decide
 * what gets registered.
 */
package com.zalvato.threeendapp.core

import android.content.Context

internal class ThreeEndReminderAndroidRegistrationPort(
    private val context: Context,
) : ThreeEndReminderRegistrationPort {
    override fun register(
        record: ThreeEndReminderActivationRecord,
    ): ThreeEndReminderRegistrationOutcome =
        ThreeEndEstablishedReminderRuntime.resumeCommittedIndexBeforeJournalClear(context, record)

    override fun continueAfterTerminal(
        result: ThreeEndReminderActivePresentationStore.TerminalizationResult,
    ): ThreeEndReminderRegistrationOutcome {
        // A journal entry still present ends with OS_FAILURE, and a missing seal ends with
        // NO_BINDING.
        if (ThreeEndReminderActivationJournal(context).read() != null) return ThreeEndReminderRegistrationOutcome.OS_FAILURE
        val seal = ThreeEndReminderCommittedPairSeal(context).read() ?: return ThreeEndReminderRegistrationOutcome.NO_BINDING
        // If the seal matches the presentation's transaction and index hash, the cursor advances
        // from its first request's bucket; otherwise the current active bucket registers.
        return if (seal.transactionId == result.presentation.authority.transactionId &&
            seal.indexHash == result.presentation.authority.indexHash
        ) {
            ThreeEndEstablishedReminderRuntime.advanceCursorAndRegister(
                context,
                result.presentation.requests.first().bucketKey,
            )
        } else {
            ThreeEndEstablishedReminderRuntime.registerCurrentActiveBucket(context)
        }
    }
}
