package com.zalvato.threeendapp.core

import android.content.Context

internal class NetworkAccountGateway(
    private val appContext: Context,
    private val sessions: ThreeEndSessionStore,
    private val flame2Packages: ThreeEndDataPackageStore,
    internal val flame2Series: ThreeEndFlame2TimelineSeriesStore,
    private val ganzhiFrameSeries: ThreeEndGanzhiFrameSeriesStore,
) : ThreeEndAccountGateway {

    // Builds the offline state from the locally stored packages when the server cannot be reached.
    private fun serverUnavailableCached(
        expectedUserId: String,
        authorityConfirmed: Boolean,
        authorizedApplicationId: String?,
    ): ThreeEndSyncState {
        val inspected = ThreeEndOfflinePackageAvailabilityReader.read(appContext, expectedUserId)
        fun admitted(
            lane: ThreeEndOfflineLaneAvailability,
        ): ThreeEndOfflineLaneAvailability =
            lane.takeIf {
                // A lane survives only when authority is unconfirmed or an authorized application
                // id exists; otherwise it is replaced by an empty lane, so neither package is
                // loaded.
                !authorityConfirmed || authorizedApplicationId != null
            } ?: ThreeEndOfflineLaneAvailability()
        val availability = ThreeEndOfflinePackageAvailability(
            flame2 = admitted(inspected.flame2),
            reminder = admitted(inspected.reminder),
        )
        val activeReminder = if (availability.reminder.usable) {
            ThreeEndActiveReminderSource.loadValidSnapshot(
                appContext,
                expectedUserId,
            )
        } else {
            null
        }
        val fragmentedFlame2 = if (availability.flame2.usable) {
            flame2Series.loadValidManifestSnapshot(expectedUserId)
        } else {
            null
        }
        // The fragmented series takes priority, so the legacy package is read only when no valid
        // manifest snapshot loaded.
        val legacyFlame2 = if (availability.flame2.usable && fragmentedFlame2 == null) {
            flame2Packages.loadValid(expectedUserId)
        } else {
            null
        }
        // The inspected flame2 lane counts only if one of the two stores actually yielded a valid
        // snapshot.
        val flamePackage = availability.flame2
            .takeIf { fragmentedFlame2 != null || legacyFlame2 != null }
                ?: ThreeEndOfflineLaneAvailability()
        val finalAvailability =
            availability.copy(
                flame2 = flamePackage,
                reminder = availability.reminder.takeIf { activeReminder != null }
                    ?: ThreeEndOfflineLaneAvailability(),
            )
        // This first mark may be overridden below, which re-marks with the reminder lane emptied
        // when the event index lacks a binding.
        ThreeEndOfflineExecutionGate.markServerUnavailable(finalAvailability)
        if (activeReminder == null) {
            ThreeEndActiveReminderSource.clearExpired(appContext, expectedUserId)
            ThreeEndEstablishedReminderRuntime.cancelPendingAndRetainTerminal(appContext)
        } else {
            // With no authority binding the origin is empty, and the binding lookup runs with that
            // value.
            val localAuthority = sessions.authorityBinding()?.origin.orEmpty()
            // The reminder lane is non-empty here only because activeReminder loaded; a null
            // application id still throws IllegalArgumentException.
            val reminderApplicationId = requireNotNull(finalAvailability.reminder.applicationId)
            if (!ThreeEndReminderEventIndex(appContext).hasBinding(
                    origin = localAuthority,
                    userId = expectedUserId,
                    applicationId = reminderApplicationId,
                    bootCount = ThreeEndEstablishedReminderRuntime.currentBootCount(appContext),
                )
            ) {
                ThreeEndOfflineExecutionGate.markServerUnavailable(
                    finalAvailability.copy(reminder = ThreeEndOfflineLaneAvailability()),
                )
            }
        }
        // Expired data is cleared only for stores that produced nothing, so a loaded snapshot is
        // never deleted; ganzhi frames are always swept.
        if (fragmentedFlame2 == null) flame2Series.clearExpired(expectedUserId)
        if (legacyFlame2 == null) flame2Packages.clearExpired(expectedUserId)
        ganzhiFrameSeries.clearExpired(expectedUserId)
        // With no usable lane the result is GUEST and the final flag is false.
        if (!finalAvailability.usable) {
            return ThreeEndSyncState(
                AccessLevel.GUEST,
                null,
                null,
                finalAvailability.notice(),
                true,
                true,
                false,
            )
        }
        val representative = activeReminder?.representative
        // Level precedence runs reminder, then fragmented flame2, then legacy flame2, then GUEST.
        val level = (representative?.permissionLevel?.let(::toAccessLevel))
            ?: fragmentedFlame2?.manifest?.permissionLevel?.let(::toAccessLevel)
            ?: legacyFlame2?.permissionLevel?.let(::toAccessLevel)
            ?: AccessLevel.GUEST
        return ThreeEndSyncState(
            level,
            activeReminder?.representative,
            null,
            finalAvailability.notice(),
            true,
            true,
            true,
        )
    }

    private fun cached(
        expectedUserId: String,
        prefix: String,
        authorityConfirmed: Boolean = false,
        authorizedApplicationId: String? = null,
    ): ThreeEndSyncState {
        // Confirmed authority without an authorized application revokes every bound package before
        // anything is read.
        if (authorityConfirmed && authorizedApplicationId == null) {
            invalidateAllBoundPackages(appContext)
            return ThreeEndSyncState(
                AccessLevel.GUEST,
                null,
                null,
                "联网：$prefix\n数据包：当前资料或会员授权不允许使用旧数据",
                true,
            )
        }
        val activeReminder = ThreeEndActiveReminderSource.loadValidSnapshot(appContext, expectedUserId)
        val reminderPackage = activeReminder?.representative
        val fragmentedFlame2 = flame2Series.loadValidManifestSnapshot(expectedUserId)
        val legacyFlame2 = if (fragmentedFlame2 == null) {
            flame2Packages.loadValid(expectedUserId)
        } else {
            null
        }
        // A reminder package without a server binding causes all bound packages to be revoked and
        // a GUEST result.
        if (reminderPackage != null && reminderPackage.bindingRaw == null) {
            invalidateAllBoundPackages(appContext)
            return ThreeEndSyncState(
                AccessLevel.GUEST,
                null,
                null,
                "联网：$prefix\n数据包：旧缓存缺少服务器绑定，已撤销，请联网更新",
                true,
            )
        }
        val inspected = ThreeEndOfflinePackageAvailabilityReader.read(appContext, expectedUserId)
        // Unlike the server-unavailable path, the gate receives the inspected availability as
        // read, without filtering by loaded snapshots.
        ThreeEndOfflineExecutionGate.markServerUnavailable(inspected)
        if (activeReminder == null) {
            ThreeEndActiveReminderSource.clearExpired(appContext, expectedUserId)
            ThreeEndEstablishedReminderRuntime.cancelPendingAndRetainTerminal(appContext)
        } else {
            // optString yields an empty string when the key is absent, and a blank id skips the
            // binding check below.
            val applicationId = activeReminder.representative.raw.optString("applicationId")
            val localAuthority = sessions.authorityBinding()?.origin.orEmpty()
            if (applicationId.isNotBlank() &&
                !ThreeEndReminderEventIndex(appContext).hasBinding(
                    origin = localAuthority,
                    userId = expectedUserId,
                    applicationId = applicationId,
                    bootCount = ThreeEndEstablishedReminderRuntime.currentBootCount(appContext),
                )
            ) {
                ThreeEndOfflineExecutionGate.markServerUnavailable(
                    inspected.copy(
                        reminder = ThreeEndOfflineLaneAvailability(),
                    ),
                )
            }
        }
        if (fragmentedFlame2 == null) flame2Series.clearExpired(expectedUserId)
        if (legacyFlame2 == null) flame2Packages.clearExpired(expectedUserId)
        ganzhiFrameSeries.clearExpired(expectedUserId)
        val level = (reminderPackage?.permissionLevel?.let(::toAccessLevel))
            ?: fragmentedFlame2?.manifest?.permissionLevel?.let(::toAccessLevel)
            ?: legacyFlame2?.permissionLevel?.let(::toAccessLevel)
            ?: AccessLevel.GUEST
        val packageNotice = if (inspected.usable) {
            inspected.notice()
        } else {
            "数据包：已到期或尚未下载，请联网更新"
        }
        return ThreeEndSyncState(
            level,
            activeReminder?.representative,
            null,
            "联网：$prefix\n$packageNotice",
            true,
            true,
            inspected.usable,
        )
    }

    private fun signedOut(notice: String): ThreeEndSyncState = ThreeEndSyncState(
        AccessLevel.GUEST,
        null,
        null,
        "$notice 数据已到期或尚未下载，请联网更新。",
        true,
    )

    private fun isPackageValidationError(error: Throwable): Boolean {
        val message = error.message
        // && binds tighter than ||, so the ThreeEndApiException exclusion applies only to the
        // "data_package_" prefix; exact names in the set match for any error type. A null message
        // matches nothing.
        return message?.startsWith("established_reminder_") == true ||
            message?.startsWith("reminder_package_series_") == true ||
            message?.startsWith("flame2_series_") == true ||
            message?.startsWith("ganzhi_frame_series_") == true ||
            error !is ThreeEndApiException &&
            message?.startsWith("data_package_") == true ||
            message in setOf(
                "package_fields_mismatch",
                "data_package_owner_mismatch",
                "permission_level_invalid",
                "content_hash_invalid",
                "content_hash_mismatch",
                "package_application_required",
                "package_info_revision_invalid",
                "package_info_hash_invalid",
                "floating_number_contract_unsupported",
                "package_value_type_invalid",
                "package_version_required",
                "server_time_before_generation",
                "data_package_expired",
                "data_package_horizon_invalid",
                "data_package_too_large",
                "received_server_time_outside_package",
            )
    }

    /**
     * Null or any unrecognised level maps to GUEST.
     */
    private fun toAccessLevel(value: String?): AccessLevel = when (value) {
        "member" -> AccessLevel.MEMBER
        "advanced" -> AccessLevel.ADVANCED
        "ordinary" -> AccessLevel.ORDINARY
        else -> AccessLevel.GUEST
    }
}
