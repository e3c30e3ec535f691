/*
 * When called as a function, resumes the committed reminder index, using the user from the
 * session's authority binding and the application from the active index transaction.
 */
package com.zalvato.threeendapp.core

import android.content.Context

internal class ThreeEndEstablishedReminderRuntimeResumeBoundCommittedIndex(
    private val context: Context,
) : () -> Unit {
    /**
     * A missing binding throws, while a missing index transaction is a silent no-op.
     */
    override fun invoke() {
        val binding = ThreeEndSessionStore(context).authorityBinding()
            ?: throw IllegalStateException("established_reminder_authority_binding_required")
        val indexTransaction =
            ThreeEndReminderEventIndex(context).activeTransactionBinding() ?: return
        // The user and the application come from two different stores, so both must be present for
        // the resume to run.
        ThreeEndEstablishedReminderRuntime.resumeCommittedIndex(
            context,
            binding.userId,
            indexTransaction.applicationId,
        )
    }
}
