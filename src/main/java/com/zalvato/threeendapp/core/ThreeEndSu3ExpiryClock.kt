/*
 * Chooses the time used for expiry decisions: a test source if set, otherwise the server clock's
 * trusted time. With neither, it uses a 1970 epoch sentinel, so any later expiry counts as not
 * expired. It also sizes ring budgets and maps a command's remaining lifetime onto the device
 * clock.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneOffset

object ThreeEndSu3ExpiryClock {
    // Epoch sentinel used as the decision time when no trusted time is available.
    val NEVER_EXPIRED: OffsetDateTime = OffsetDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC)
    @Volatile
    internal var testSource: (() -> OffsetDateTime?)? = null

    fun trusted(context: Context?): OffsetDateTime? =
        testSource?.invoke() ?: ThreeEndServerClock.trustedNow(context)

    fun decisionTime(context: Context?): OffsetDateTime = trusted(context) ?: NEVER_EXPIRED

    fun isExpired(context: Context?, expiresAt: OffsetDateTime): Boolean =
        !expiresAt.isAfter(decisionTime(context))

    fun ringBudgetMillis(
        context: Context?,
        issuedAt: OffsetDateTime,
        expiresAt: OffsetDateTime,
    ): Long {
        val reference = trusted(context)
        // Without trusted time the budget is the whole span from issue to expiry. With trusted
        // time it is the remaining span, which is negative once expiry has passed.
        val duration = if (reference == null) {
            Duration.between(issuedAt, expiresAt)
        } else {
            Duration.between(reference, expiresAt)
        }
        return duration.toMillis()
    }

    fun deviceDeadline(
        deviceNow: OffsetDateTime,
        issuedAt: OffsetDateTime,
        expiresAt: OffsetDateTime,
        expiryAt: OffsetDateTime,
    ): OffsetDateTime {
        // With the sentinel, the full span from issue to expiry is added. For example, expiryAt
        // 10:00:00, expiresAt 10:00:30 and deviceNow 09:59:50 give 10:00:20.
        val duration = if (expiryAt == NEVER_EXPIRED) {
            Duration.between(issuedAt, expiresAt)
        } else {
            Duration.between(expiryAt, expiresAt)
        }
        return deviceNow.plus(duration)
    }
}
