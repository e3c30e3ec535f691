/*
 * Completes an active presentation named by a stop request. It reads the stored presentation,
 * checks it against the request, the series slot hash and the index generation, terminalizes it as
 * DELIVERED and continues registration. Every failed check returns silently, with no state
 * changed.
 */
package com.zalvato.threeendapp.core

import android.content.Context

internal class CompletePresentationBatchAction(
    private val request: ThreeEndReminderStopRequest,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        if (request.presentationId.isBlank()) return
        val presentationStore = ThreeEndReminderActivePresentationStore(context)
        val presentation = presentationStore.read(
            request.presentationId,
            request.presentationHash
        ) ?: return
        // All three checks must pass: the request matches, the series store hash for the
        // presentation's package slot equals its recorded packageHash, and the index accepts its
        // generation.
        if (!ThreeEndEstablishedReminderRuntime.presentationMatchesRequest(request, presentation) ||
            ThreeEndReminderSeriesStore(context).slotHash(presentation.authority.packageSlot) !=
            presentation.authority.packageHash ||
            !ThreeEndReminderEventIndex(context).validatesPresentationGeneration(presentation)
        ) {
            return
        }
        val terminalization = presentationStore.terminalize(
            presentation,
            ThreeEndReminderActivePresentationStore.TerminalOutcome.DELIVERED
        )
        // A terminalization whose entry count differs from the presentation's request count stops
        // here, before any registration continues.
        if (terminalization.entries.size != presentation.requests.size) return
        val registration = ThreeEndReminderAndroidRegistrationPort(context)
            .continueAfterTerminal(terminalization)
        presentationStore.completeTerminalContinuationIfDurable(
            terminalization,
            registration
        )
    }
}
