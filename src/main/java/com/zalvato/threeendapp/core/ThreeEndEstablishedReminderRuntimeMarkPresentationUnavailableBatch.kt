/*
 * Marks an active presentation as terminally UNAVAILABLE, and only while it still agrees with the
 * request, the stored package slot hash and the index generation. It then hands the
 * terminalization to the registration port to continue. A missing or mismatched presentation makes
 * the call a silent no-op.
 */
package com.zalvato.threeendapp.core

import android.content.Context

internal class ThreeEndEstablishedReminderRuntimeMarkPresentationUnavailableBatch(
    private val request: ThreeEndReminderStopRequest,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // A blank presentation id has no stored presentation to read, so nothing is done.
        if (request.presentationId.isBlank()) return
        val presentation = ThreeEndReminderActivePresentationStore(context)
            .read(request.presentationId, request.presentationHash) ?: return
        // Only terminalize a presentation that still matches the request, its package slot
        // and the index generation.
        if (!ThreeEndEstablishedReminderRuntime.presentationMatchesRequest(request, presentation) ||
            ThreeEndReminderSeriesStore(context).slotHash(presentation.authority.packageSlot) !=
            presentation.authority.packageHash ||
            !ThreeEndReminderEventIndex(context).validatesPresentationGeneration(presentation)) return
        val store = ThreeEndReminderActivePresentationStore(context)
        val terminalization = store.terminalize(
            presentation,
            ThreeEndReminderActivePresentationStore.TerminalOutcome.UNAVAILABLE,
        )
        // The continuation runs only when the terminalization produced as many entries as the
        // presentation has requests.
        if (terminalization.entries.size != presentation.requests.size) return
        // The port's continuation is computed first and passed in, and the store decides whether
        // to complete it.
        store.completeTerminalContinuationIfDurable(
            terminalization,
            ThreeEndReminderAndroidRegistrationPort(context).continueAfterTerminal(
                terminalization,
            ),
        )
    }
}
