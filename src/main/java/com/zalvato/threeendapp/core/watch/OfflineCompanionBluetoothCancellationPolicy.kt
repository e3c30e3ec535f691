/*
 * Pure predicates: abort on cancellation or interruption, and ownership needs a nonblank owner id
 * equal to the resource's.
 */
package com.zalvato.threeendapp.core.watch

object OfflineCompanionBluetoothCancellationPolicy {
    fun shouldAbort(cancelled: Boolean, interrupted: Boolean): Boolean =
        cancelled || interrupted

    fun owns(ownerId: String, resourceOwnerId: String?): Boolean =
        ownerId.isNotBlank() && ownerId == resourceOwnerId
}
