/*
 * Decides whether one stored package may be used offline, returning an empty
 * ThreeEndOfflineLaneAvailability on any failed check.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

object ThreeEndOfflinePackagePolicy {
    fun evaluate(
        expectedUserId: String,
        estimatedServerNow: OffsetDateTime,
        descriptor: ThreeEndOfflinePackageDescriptor?,
    ): ThreeEndOfflineLaneAvailability {
        if (expectedUserId.isBlank() || descriptor == null) {
            return ThreeEndOfflineLaneAvailability()
        }
        // A package authorised for another user is rejected even if it has not expired.
        if (descriptor.authority.userId != expectedUserId) {
            return ThreeEndOfflineLaneAvailability()
        }
        val validUntil = runCatching { OffsetDateTime.parse(descriptor.validUntil) }.getOrNull()
            ?: return ThreeEndOfflineLaneAvailability()
        // Compares instants, so offsets don't matter; a validUntil equal to the estimated server
        // time already counts as expired.
        if (!validUntil.toInstant().isAfter(estimatedServerNow.toInstant())) {
            return ThreeEndOfflineLaneAvailability()
        }
        return ThreeEndOfflineLaneAvailability(
            validUntil = descriptor.validUntil,
            applicationId = descriptor.authority.applicationId,
            permissionLevel = descriptor.permissionLevel,
        )
    }
}
