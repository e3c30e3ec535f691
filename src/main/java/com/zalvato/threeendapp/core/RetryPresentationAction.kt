/*
 * Retries presenting a reminder for one owner key and delivery token. It returns without effect
 * when there is no authority binding or no indexed owner for the current boot. It acts only if the
 * session store admits the match's authority as a reminder package lease.
 */
package com.zalvato.threeendapp.core

import android.content.Context

internal class RetryPresentationAction(
    private val context: Context,
    private val ownerKey: String,
    private val deliveryToken: String,
) : () -> Unit {
    override fun invoke() {
        val sessions = ThreeEndSessionStore(context)
        val binding = sessions.authorityBinding() ?: return
        val match = ThreeEndReminderEventIndex(context)
            .lookupOwner(
                ownerKey = ownerKey,
                bootCount = ThreeEndEstablishedReminderRuntime.currentBootCount(context),
            ) ?: return
        if (sessions.admitsReminderPackageLease(binding, match.authority)) {
            // The retry carries the binding's origin, and a false result blocks this owner and
            // token instead.
            if (!ThreeEndEstablishedReminderRuntime.scheduleRetry(
                    context = context,
                    authorityOrigin = binding.origin,
                    reminder = match.reminder,
                    serverNow = match.estimatedServerNow,
                    failedToken = deliveryToken,
                )
            ) {
                ThreeEndEstablishedReminderRuntime.blockDelivery(context, ownerKey, deliveryToken)
            }
        }
    }
}
