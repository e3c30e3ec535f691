/*
 * Reads the locally stored flame2 and reminder packages for one user and reduces each to a
 * ThreeEndOfflineLaneAvailability. Both public entry points run inside
 * ThreeEndReminderStateCoordinator.locked, and readFlame2Locked is only called from within such a
 * block. For flame2, a fragmented timeline manifest takes precedence over the legacy data package.
 * Store failures are swallowed by runCatching and become an empty lane.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import java.time.OffsetDateTime

object ThreeEndOfflinePackageAvailabilityReader {
    fun read(context: Context, expectedUserId: String): ThreeEndOfflinePackageAvailability {
        return ThreeEndReminderStateCoordinator.locked {
            val appContext = context.applicationContext
            // A failing load becomes null; the descriptor is then null too, so the policy returns
            // an empty reminder lane.
            val reminderSnapshot = runCatching { ThreeEndReminderSeriesStore(appContext).loadValidSnapshot(expectedUserId) }.getOrNull()
            ThreeEndOfflinePackageAvailability(
                flame2 = readFlame2Locked(appContext, expectedUserId),
                reminder = ThreeEndOfflinePackagePolicy.evaluate(
                    expectedUserId = expectedUserId,
                    estimatedServerNow = reminderSnapshot?.estimatedServerNow ?: OffsetDateTime.now(),
                    descriptor = reminderSnapshot?.series?.representative?.toOfflineDescriptor(expectedUserId),
                ),
            )
        }
    }

    fun readFlame2(context: Context, expectedUserId: String): ThreeEndOfflineLaneAvailability {
        return ThreeEndReminderStateCoordinator.locked {
            readFlame2Locked(context.applicationContext, expectedUserId)
        }
    }

    private fun readFlame2Locked(context: Context, expectedUserId: String): ThreeEndOfflineLaneAvailability {
        val fragmented = runCatching {
            ThreeEndFlame2TimelineSeriesStore(context).loadValidManifestSnapshot(expectedUserId)
        }.getOrNull()
        // Manifest values are copied straight into the lane, and the legacy store is then never
        // read.
        if (fragmented != null) {
            return ThreeEndOfflineLaneAvailability(
                validUntil = fragmented.manifest.validUntil.toString(),
                applicationId = fragmented.manifest.applicationId,
                permissionLevel = fragmented.manifest.permissionLevel,
            )
        }
        val legacy = runCatching {
            ThreeEndDataPackageStore(context, ThreeEndDataPackageLane.FLAME2).loadValidSnapshot(expectedUserId)
        }.getOrNull()
        // The legacy snapshot goes through the same policy check as the reminder lane.
        return ThreeEndOfflinePackagePolicy.evaluate(
            expectedUserId = expectedUserId,
            estimatedServerNow = legacy?.estimatedServerNow ?: OffsetDateTime.now(),
            descriptor = legacy?.dataPackage?.toOfflineDescriptor(expectedUserId),
        )
    }

    private fun ThreeEndDataPackage.toOfflineDescriptor(expectedUserId: String): ThreeEndOfflinePackageDescriptor {
        // A null bindingRaw throws here, outside the store's runCatching, so the exception
        // propagates out of read or readFlame2.
        return ThreeEndOfflinePackageDescriptor(
            authority = ThreeEndAPackageAuthorityValidator.validate(
                rawPackage = raw,
                rawBinding = requireNotNull(bindingRaw) { "data_package_binding_required" },
                expectedUserId = expectedUserId,
            ),
            permissionLevel = permissionLevel,
            validUntil = validUntil,
        )
    }
}
