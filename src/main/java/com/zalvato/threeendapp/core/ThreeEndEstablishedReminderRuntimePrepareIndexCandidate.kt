/*
 * Builds an inactive event-index candidate from downloaded data packages, so activation can happen
 * later. It requires a session binding for the expected user, validates the reminder series, and
 * checks the package lease. It then keeps only reminders whose effect outlasts the server time.
 * Failures surface as exceptions, not as null.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import java.time.OffsetDateTime

internal class ThreeEndEstablishedReminderRuntimePrepareIndexCandidate(
    private val context: Context,
    private val expectedUserId: String,
    private val dataPackages: List<ThreeEndDataPackage>,
    private val expectedApplicationId: String,
    private val transactionId: String,
    private val packageHash: String,
    private val baselineIndexSlot: Int?,
    private val baselineIndexHash: String?,
    private val destinationIndexSlot: Int?,
) : () -> ThreeEndReminderEventIndex.PreparedActivation {
    override fun invoke(): ThreeEndReminderEventIndex.PreparedActivation {
        val sessionStore = ThreeEndSessionStore(context)
        // No binding throws IllegalStateException, while a user mismatch or a refused lease throws
        // IllegalArgumentException through require.
        val binding = sessionStore.authorityBinding()
            ?: throw IllegalStateException("established_reminder_authority_binding_required")
        require(binding.userId == expectedUserId) {
            "established_reminder_current_account_mismatch"
        }
        val validated = ThreeEndEstablishedReminderRuntime.validateReminderSeries(
            dataPackages,
            expectedUserId,
            expectedApplicationId,
            (dataPackages as? ThreeEndClockedReminderPackages)?.legacyProvenance == true,
        )
        require(sessionStore.admitsReminderPackageLease(binding, validated.authority)) {
            "established_reminder_package_lease_required"
        }
        // Clocked packages supply their estimated server time; otherwise the first package's
        // serverTime is parsed, so an empty list throws NoSuchElementException and a malformed
        // time throws DateTimeParseException.
        val serverNow = (dataPackages as? ThreeEndClockedReminderPackages)
            ?.estimatedServerNow ?: OffsetDateTime.parse(dataPackages.first().serverTime)
        return ThreeEndReminderEventIndex(context).prepareInactive(
            binding.origin,
            validated.authority,
            validated.reminders.filter { it.effectUntil.isAfter(serverNow) },
            serverNow,
            ThreeEndEstablishedReminderRuntime.currentBootCount(context),
            transactionId,
            packageHash,
            baselineIndexSlot,
            baselineIndexHash,
            destinationIndexSlot,
        )
    }
}
