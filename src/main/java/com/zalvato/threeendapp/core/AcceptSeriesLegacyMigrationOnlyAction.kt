/*
 * Wraps one call to ThreeEndEstablishedReminderRuntime.acceptSeriesLocked as a no-argument
 * function object, capturing the context, data packages, expected user and application ids, and
 * the reschedule flag when it is built.
 */
package com.zalvato.threeendapp.core

import android.content.Context

internal class AcceptSeriesLegacyMigrationOnlyAction(
    private val context: Context,
    private val dataPackages: List<ThreeEndDataPackage>,
    private val expectedUserId: String,
    private val expectedApplicationId: String,
    private val forceReschedule: Boolean
) : () -> Unit {
    override fun invoke() {
        ThreeEndEstablishedReminderRuntime.acceptSeriesLocked(
            context, dataPackages, expectedUserId, expectedApplicationId, forceReschedule
        )
    }
}
