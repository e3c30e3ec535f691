/*
 * Works out how many milliseconds of a reminder's effect are left for one recorded delivery, or
 * null when any step fails. The session's authority binding must exist, the exact bucket for the
 * request must be found at the current boot count, and that bucket's authority must be admitted
 * under the package lease. Then the reminder is matched by event id, and the ledger must hold a
 * delivery entry for this owner key and token.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import java.time.Duration
import java.time.OffsetDateTime

internal class ThreeEndEstablishedReminderRuntimeCurrentDeliveryRemainingMillis(
    private val context: Context,
    private val request: ThreeEndReminderStopRequest,
    private val ownerKey: String,
    private val deliveryToken: String,
) : () -> Long? {
    override fun invoke(): Long? {
        val sessionStore = ThreeEndSessionStore(context)
        val binding = sessionStore.authorityBinding() ?: return null
        val origin = binding.origin
        val bucket = ThreeEndReminderEventIndex(context)
            .lookupExactBucket(
                request.bucketKey,
                ThreeEndEstablishedReminderRuntime.currentBootCount(context),
            ) ?: return null
        if (!sessionStore.admitsReminderPackageLease(binding, bucket.authority)) return null
        val reminder = bucket.reminders.firstOrNull { it.eventId == request.eventId } ?: return null
        val entry = ThreeEndEstablishedReminderLedger(context).deliveryEntry(
            request.bucketKey,
            ownerKey,
            deliveryToken,
        ) ?: return null
        // A missing or unparseable attempt timestamp gives null rather than an exception.
        val deliveryAttemptAt = entry.deliveryAttemptAt
            ?.let { raw -> runCatching { OffsetDateTime.parse(raw) }.getOrNull() }
            ?: return null
        // Only a delivery attempted before the reminder's target keeps a remaining effect.
        if (!deliveryAttemptAt.isBefore(reminder.targetAt)) {
            return null
        }
        // Measured from the bucket's estimated server time, not the device clock; server now
        // 10:00:00 and effect until 10:00:30 gives 30000.
        val remainingMillis = Duration.between(
            bucket.estimatedServerNow.toInstant(),
            reminder.effectUntil.toInstant(),
        ).toMillis()
        // Zero or negative means the effect has already ended, so no remaining time is reported.
        if (remainingMillis <= 0) return null
        return remainingMillis
    }
}
