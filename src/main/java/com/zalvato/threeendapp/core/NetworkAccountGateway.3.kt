package com.zalvato.threeendapp.core

import android.content.Context
import android.os.SystemClock
import java.time.Duration
import java.time.OffsetDateTime
import java.util.concurrent.FutureTask

internal class NetworkAccountGateway(
    private val appContext: Context
) : ThreeEndAccountGateway {

    /** Only the execution sync may fail the caller; directory and feedback sync failures are ignored. */
    private fun afterContactSyncs(
        session: ThreeEndSession,
        api: ThreeEndApiClient,
        account: ThreeEndAccountStatus
    ) {
        // Runs outside runCatching and before the other syncs, so its exception reaches the caller
        // and the later syncs do not run.
        ThreeEndSu3ExecutionSync.synchronize(
            appContext,
            session,
            api
        )
        runCatching {
            ThreeEndSu3DirectorySync.synchronize(
                appContext,
                session,
                api
            )
        }
        runCatching {
            ThreeEndFeedbackSync.afterContact(
                appContext,
                session,
                api,
                account.feedbackUnreadReplies
            )
        }
    }

    private fun ganzhiFrameSeriesLane(
        api: ThreeEndApiClient,
        session: ThreeEndSession,
        serverNow: OffsetDateTime?
    ): Result<GanzhiFrameSeriesDownload> {
        return runCatching {
            ThreeEndUnpackPerfLog.loggedAccountSideLane("ganzhi_frame_series_lane") {
                // Inside runCatching, a null serverNow produces a failed lane instead of a thrown
                // exception.
                downloadGanzhiFrameSeries(api, session, serverNow!!)
            }
        }
    }

    private fun flame2SeriesLane(
        api: ThreeEndApiClient,
        session: ThreeEndSession,
        serverNow: OffsetDateTime?
    ): Result<Flame2SeriesDownload> {
        return runCatching {
            downloadFlame2Series(api, session, serverNow!!)
        }
    }

    private fun <T> downloadLane(block: () -> T): Result<T> {
        return runCatching { block() }
    }

    /** A lane that was never submitted counts as a successful empty result. */
    private fun <T> awaitLane(task: FutureTask<Result<T>>?): Result<T?> {
        // A failure from get() itself, such as cancellation or interruption, becomes a failed
        // Result. A completed task's own Result is returned as is.
        return task?.let { pendingTask ->
            runCatching { pendingTask.get() }
                .getOrElse { Result.failure(it) }
        } ?: Result.success(null)
    }

    private fun downloadReminderLane(
        reminderDue: Boolean,
        api: ThreeEndApiClient,
        session: ThreeEndSession,
        serverNow: OffsetDateTime?,
        account: ThreeEndAccountStatus,
        testTreatLocalExpired: Boolean
    ): Result<ReminderSeriesDownload?> {
        return if (reminderDue) {
            downloadLane {
                ThreeEndUnpackPerfLog.loggedAccountSideLane("reminder_series_lane") {
                    // Missing membership fields or time fail only this lane.
                    downloadReminderSeries(
                        api,
                        session,
                        serverNow!!,
                        requireNotNull(account.membershipApplicationId),
                        requireNotNull(account.membershipInfoRevision),
                        requireNotNull(account.membershipInfoHash),
                        testTreatLocalExpired
                    )
                }
            }
        } else {
            // A lane that is not due is an empty success, like an unsubmitted lane in awaitLane.
            Result.success(null)
        }
    }

    /** Advances the server time by the local time passed since the status was received. */
    private fun commitClock(
        serverNow: OffsetDateTime,
        statusReceivedElapsed: Long
    ): Pair<Long, OffsetDateTime> {
        val commitElapsed = SystemClock.elapsedRealtime()
        // A status stamp later than the commit stamp would move server time backwards, so the gap
        // is floored at zero. For example, status at 10_000 ms and commit at 12_500 ms gives
        // serverNow plus 2.5 s.
        val elapsedSinceStatus = (commitElapsed - statusReceivedElapsed).coerceAtLeast(0L)
        return commitElapsed to serverNow.plus(Duration.ofMillis(elapsedSinceStatus))
    }

    private fun committedLocationNow(
        locationStore: ThreeEndLocationTrueSolarStore,
        session: ThreeEndSession,
        account: ThreeEndAccountStatus
    ): ThreeEndLocationTrueSolarPackage? {
        // A failed read or a missing application id is treated as no active location.
        return runCatching {
            locationStore.active(session.userId, requireNotNull(account.membershipApplicationId))
                ?.value
        }.getOrNull()
    }

    private fun validateMembershipBinding(
        session: ThreeEndSession,
        account: ThreeEndAccountStatus,
        value: ThreeEndDataPackage
    ) {
        require(value.userId == session.userId) { "data_package_owner_mismatch" }
        val expectedApplicationId = requireNotNull(account.membershipApplicationId)
        require(
            value.applicationId == expectedApplicationId &&
                value.infoRevision == account.membershipInfoRevision &&
                value.infoHash == account.membershipInfoHash
        ) { "data_package_membership_binding_mismatch" }
    }
}

/** Records how long [block] took when it took at least [onlyIfSlowerThanMs]. */
private inline fun <T> ThreeEndUnpackPerfLog.loggedAccountSideLane(
    event: String,
    onlyIfSlowerThanMs: Long = 0L,
    block: () -> T
): T {
    val started = System.nanoTime()
    return try {
        block()
    } finally {
        // Integer division truncates, so 1_999_999 ns records 1 ms. With the default threshold of
        // 0, every run is recorded.
        val elapsedMs = (System.nanoTime() - started) / 1_000_000L
        if (elapsedMs >= onlyIfSlowerThanMs) {
            record(event, elapsedMs)
        }
    }
}
