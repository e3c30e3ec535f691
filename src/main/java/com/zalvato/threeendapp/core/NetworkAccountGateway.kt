/*
 * Connects the account gateway to a remote server. Register, login, logout and applyAccess build a
 * new API client for each call. Status and refresh drive the data synchronization. The status
 * method anchors the server clock and compares the versions and revisions the server announces
 * with local trackers. It schedules background fetches on a shared executor, using atomic running
 * flags so only one fetch of each kind is scheduled at a time. Refresh holds
 * NetworkPackageSerialGate.lock, downloads the location, flame2, ganzhi frame and reminder lanes
 * on parallel daemon threads, then commits inside ThreeEndReminderStateCoordinator.locked only if
 * the session is still current. When the server or a lane fails, the result is built from locally
 * stored packages, and expired or unbound ones are cleared or excluded.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.zalvato.threeendapp.BuildConfig
import java.time.Duration
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/** 网络化 ThreeEnd 账户入口。 */
internal class NetworkAccountGateway(context: Context) : ThreeEndAccountGateway {
    /**
     * The application context, not the caller's context, is what gets handed to the static sync,
     * gate and reminder helpers below.
     */
    private val appContext = context.applicationContext
    /**
     * Every commit path checks isCurrent or requireCurrentSession against this store after network
     * work, so results for a session that was replaced during the call are dropped.
     */
    private val sessions = ThreeEndSessionStore(context)
    /**
     * Single-package reminder store; it is cleared with clearAll once a reminder series has been
     * activated during refresh.
     */
    private val reminderPackages = ThreeEndDataPackageStore(context, ThreeEndDataPackageLane.REMINDER)
    /**
     * Staging area for reminder series: prepare, then stage fragments, then assemble. The active
     * snapshot is read back to detect an unchanged series.
     */
    private val reminderSeries = ThreeEndReminderSeriesStore(context)
    /**
     * Activates a downloaded reminder series and can force-rebuild the event index from the active
     * series when a scrub fails.
     */
    private val reminderActivation = ThreeEndReminderActivationCoordinator(context)
    /**
     * Holds the staged and active ganzhi frame series. Activation needs the flame2 timeline basis
     * hash and the committed location.
     */
    private val ganzhiFrameSeries = ThreeEndGanzhiFrameSeriesStore(context)
    /**
     * Internal rather than private, so it can be reached from elsewhere in the module. It holds
     * the staged and active flame2 timeline series.
     */
    internal val flame2Series = ThreeEndFlame2TimelineSeriesStore(context)
    /**
     * Legacy single-package flame2 store. It is used when the server has no series manifest, and
     * it is cleared after a series activates.
     */
    private val flame2Packages = ThreeEndDataPackageStore(context, ThreeEndDataPackageLane.FLAME2)
    /**
     * Per-lane cadence: isDue forces a lane to download, and markRefreshed is only called after
     * that lane committed without failure.
     */
    private val refreshCadence = ThreeEndPackageRefreshCadence(context)
    /**
     * Per-user flame2 version bookkeeping. Package applied, frame package applied and receipted
     * are tracked separately, so each can be needed on its own.
     */
    private val flame2Versions = ThreeEndFlame2VersionTracker(context)
    /**
     * Per-user bookkeeping of the strong-rule series version. It is marked applied only after the
     * reminder lane commits cleanly.
     */
    private val strongRuleVersions = ThreeEndStrongRuleVersionTracker(context)

    /**
     * Base URL exposed to callers. Every call in this class takes its base URL from the argument
     * or from the session instead.
     */
    override val defaultBaseUrl: String = "https://api.threeend.example"

    /**
     * Each call uses a fresh client. Nothing is persisted here; the returned session is the
     * caller's to store.
     */
    override fun register(baseUrl: String, loginId: String, password: String): ThreeEndSession {
        return ThreeEndApiClient(baseUrl).register(loginId, password)
    }

    /**
     * Same one-shot client as register. The resulting session is not saved by this method.
     */
    override fun login(baseUrl: String, loginId: String, password: String): ThreeEndSession {
        return ThreeEndApiClient(baseUrl).login(loginId, password)
    }

    /**
     * Runs the status contact, then the side syncs that ride on it. Most side steps are wrapped in
     * runCatching, so their failure does not prevent the status from being returned.
     */
    override fun status(session: ThreeEndSession): ThreeEndAccountStatus {
        val api = ThreeEndApiClient(session.baseUrl)
        // The request is bracketed by two elapsed-realtime readings. Their midpoint approximates
        // when the server sampled its time. Example: sent at 10,000 ms and received at 10,400 ms
        // gives 10,200 ms.
        val sentAt = SystemClock.elapsedRealtime()
        val status = api.status(session.token)
        val receivedAt = SystemClock.elapsedRealtime()
        // An unparseable serverTime only leaves the clock unanchored; the rest of the contact
        // still runs.
        runCatching {
            val serverInstant = OffsetDateTime.parse(status.serverTime).toInstant()
            val responseCapturedAt = (sentAt + receivedAt) / 2
            ThreeEndServerClock.anchor(serverInstant, responseCapturedAt, appContext)
        }
        // 服务端可用 → 标记离线执行闸门。
        ThreeEndOfflineExecutionGate.markServerAvailable()
        // 服务端在线 → 触发待发回执的回送。
        ThreeEndReminderExecutionReceiptDispatcher.kick(appContext)
        // 联络间隔：记录服务端下发的 contactIntervalSeconds。
        ThreeEndContactInterval.recordFromServer(appContext, status.contactIntervalSeconds)
        // Revocation happens under the package gate and only if this session is still current, so
        // a newer session saved meanwhile is not revoked.
        if (status.userStatus == "disabled") {
            synchronized(NetworkPackageSerialGate.lock) {
                if (sessions.isCurrent(session)) sessions.revokeDisabledAccountIfMatches(session)
            }
        } else {
            // Flame2 version handling is best effort. The execution sync right after it is the
            // only step of this branch not wrapped, so its exception reaches the caller after the
            // flame2 check has run.
            runCatching { afterFlame2VersionContact(session = session, api = api, version = status.flame2SeriesVersion) }
            // 严格同步：随 status 同一次联络同步。
            ThreeEndSu3ExecutionSync.synchronize(appContext, session, api)
            // Su3 目录：随 status 同一次联络同步。
            runCatching { ThreeEndSu3DirectorySync.synchronize(appContext, session, api) }
            // Passes the server's unread reply count to the feedback sync. A failure here is
            // ignored.
            runCatching {
                ThreeEndFeedbackSync.afterContact(
                    context = appContext,
                    session = session,
                    api = api,
                    serverUnread = status.feedbackUnreadReplies,
                )
            }
            // Schedules a full refresh when the strong-rule series version is newer than what was
            // applied. A failure here is ignored.
            runCatching {
                afterStrongRuleVersionContact(
                    session = session,
                    version = status.strongRuleSeriesVersion,
                )
            }
            // 冲/合字形：随同一次联络比对修订号。
            runCatching {
                // Compares both glyph revisions from this contact. When the he revision is
                // present, it takes over the whole glyph handling.
                afterChongGlyphContact(
                    session = session,
                    api = api,
                    revision = status.chongGlyphRevision,
                    heRevision = status.chongHeGlyphRevision,
                )
            }
            // 起运 K 线数据版本：记录服务端下发的当前版本。
            ThreeEndAwakeKlineVersion.record(session.userId, status.awakeKlineVersion)
            // 天干组可见性：记录服务端下发值。
            runCatching {
                // Stores the server's visibility flag for this user. A recording failure does not
                // affect the returned status.
                ThreeEndGanzhiGroupSwitch.record(
                    context = appContext,
                    userId = session.userId,
                    visible = status.ganzhiGroupVisible,
                )
            }
            // Flame 基准与会员状态：记录服务端下发值。
            runCatching {
                // Stores the baseline together with the membership flag, both taken from the same
                // status response.
                ThreeEndFlameBaseline.record(
                    context = appContext,
                    userId = session.userId,
                    value = status.flameBaseline,
                    membershipActive = status.membershipActive,
                )
            }
        }
        // The status is returned as received, even if some of the side syncs above failed
        // silently.
        return status
    }

    /**
     * status 下发 flame2 系列版本号时与本机比对：缺包（或缺 frame 包）则在串行 executor 上异步刷新；
     * 仅缺回执则补发回执。版本为 null 时不触发。
     */
    private fun afterFlame2VersionContact(
        session: ThreeEndSession,
        api: ThreeEndApiClient,
        version: Int?,
    ) {
        // Servers that send no version leave all flame2 bookkeeping untouched.
        if (version == null) return
        // A missing main package or a missing frame package both count. Either one leads to the
        // same full refresh.
        val need = flame2Versions.needsPackage(session.userId, version) ||
            flame2Versions.needsFramePackage(session.userId, version)
        if (need) {
            // Only one background refresh can be pending or running. A contact that finds the flag
            // already set simply returns without queuing.
            if (!flame2VersionRefreshRunning.compareAndSet(false, true)) return
            // execute itself may throw, for example when the task is rejected. That is caught here
            // so the flag can be released below.
            val submitted = runCatching {
                FLAME2_VERSION_EXECUTOR.execute {
                    try {
                        // This is the whole refresh, not a flame2-only fetch. It takes the package
                        // gate and re-evaluates every lane, and its errors are swallowed.
                        runCatching { refresh() }
                    } finally {
                        // Released in finally so a failed refresh does not block the next contact.
                        flame2VersionRefreshRunning.set(false)
                    }
                }
            }
            // The task was never scheduled, so nothing else would clear the flag.
            if (submitted.isFailure) flame2VersionRefreshRunning.set(false)
        } else if (flame2Versions.needsReceiptOnly(session.userId, version)) {
            // 仅需回执 → 补发回执，不拉包。
            sendFlame2Receipt(session, api, version)
        }
    }

    /**
     * 严格规则序列需更新时，在 flame2 版本刷新的同一 executor 上异步刷新；与 flame2 共用运行标志。
     */
    private fun afterStrongRuleVersionContact(
        session: ThreeEndSession,
        version: Int?,
    ) {
        // A null version or an already applied version means there is nothing to schedule.
        if (version == null || !strongRuleVersions.needsSeries(session.userId, version)) return
        // Sharing the flag is enough, because refreshLocked also counts
        // strongRuleVersions.needsSeries when deciding whether the reminder lane is due.
        if (!flame2VersionRefreshRunning.compareAndSet(false, true)) return
        val submitted = runCatching {
            FLAME2_VERSION_EXECUTOR.execute {
                try {
                    runCatching { refresh() }
                } finally {
                    flame2VersionRefreshRunning.set(false)
                }
            }
        }
        // The flag is reset when scheduling failed, so a later contact can try again.
        if (submitted.isFailure) flame2VersionRefreshRunning.set(false)
    }

    /**
     * Handles glyph revisions. When the server sends a he revision, only the he records are
     * touched and the plain records keep their last state.
     */
    private fun afterChongGlyphContact(
        session: ThreeEndSession,
        api: ThreeEndApiClient,
        revision: String?,
        heRevision: String?,
    ) {
        // Active is marked on every contact, including false when the he revision is absent,
        // before the branch below.
        val heRecords =
            ThreeEndChongGlyphDisplay.heRecords(appContext).apply {
                markActive(session.userId, heRevision != null)
            }
        if (heRevision != null) {
            // The display cache is invalidated whenever the he revision is present, whether or not
            // a fetch follows.
            ThreeEndChongGlyphDisplay.invalidate()
            // The fetch is scheduled only when the revision is new and no he fetch is already
            // running. It has its own flag, separate from the plain glyph fetch.
            if (heRecords.needsFetch(session.userId, heRevision) &&
                chongHeGlyphFetchRunning.compareAndSet(false, true)
            ) {
                // The running flag is cleared when the task ends or when it could not be scheduled.
                runCatching {
                    FLAME2_VERSION_EXECUTOR.execute {
                        try {
                            runCatching { fetchChongHeGlyphs(session, api, heRecords) }
                        } finally {
                            chongHeGlyphFetchRunning.set(false)
                        }
                    }
                }.onFailure { chongHeGlyphFetchRunning.set(false) }
            }
            // The plain glyph records are skipped entirely while the he revision is in effect.
            return
        }
        // Plain glyph path, reached only when the he revision is null.
        val records = ThreeEndChongGlyphDisplay.records(appContext)
        // Records whether the server announced a revision at all, before any early return.
        records.markServerPresence(session.userId, revision != null)
        // A missing revision clears the displayed glyphs and stops here, with no fetch and no
        // receipt.
        if (revision == null) {
            ThreeEndChongGlyphDisplay.invalidate()
            return
        }
        // A fetch is needed when this revision has not been applied yet.
        if (records.needsFetch(session.userId, revision)) {
            // A fetch already in flight will send its own receipt, so this contact neither fetches
            // nor sends a receipt.
            if (!chongGlyphFetchRunning.compareAndSet(false, true)) return
            runCatching {
                FLAME2_VERSION_EXECUTOR.execute {
                    try {
                        runCatching { fetchChongGlyphs(session, api, records) }
                    } finally {
                        chongGlyphFetchRunning.set(false)
                    }
                }
            }.onFailure { chongGlyphFetchRunning.set(false) }
        } else if (records.needsReceiptOnly(session.userId, revision)) {
            // The revision was already applied but not acknowledged, so only the receipt is sent.
            sendChongGlyphReceipt(session, api, records, revision)
        }
    }

    /**
     * Runs on the shared executor. A null download or a null parse result ends the call without
     * any change.
     */
    private fun fetchChongHeGlyphs(
        session: ThreeEndSession,
        api: ThreeEndApiClient,
        records: ThreeEndChongHeGlyphRecords,
    ) {
        val response =
            api.downloadChongHeGlyphs(session.token)
                ?.let(ThreeEndChongHeGlyphContract::parseResponse)
                ?: return
        // Checked after the network call, so data fetched for a session replaced meanwhile is
        // dropped.
        if (!sessions.isCurrent(session)) return
        // Applied with epoch milliseconds. Unlike the plain glyph path, no receipt is sent here.
        records.applyResponse(session.userId, response, System.currentTimeMillis())
        ThreeEndChongGlyphDisplay.invalidate()
    }

    /**
     * Runs on the shared executor. It downloads, parses and applies the plain glyphs, then
     * acknowledges the revision the response carried.
     */
    private fun fetchChongGlyphs(
        session: ThreeEndSession,
        api: ThreeEndApiClient,
        records: ThreeEndChongGlyphRecords,
    ) {
        // A failed or unparseable download leaves the records unchanged and sends no receipt.
        val response =
            api.downloadChongGlyphs(session.token)
                ?.let(ThreeEndChongGlyphContract::parseResponse)
                ?: return
        // The result is dropped if the session was replaced while the download ran.
        if (!sessions.isCurrent(session)) return
        // The plain records are stamped with local date-time, unlike the epoch milliseconds used
        // for he records.
        records.applyResponse(session.userId, response, LocalDateTime.now())
        ThreeEndChongGlyphDisplay.invalidate()
        // The receipt uses the revision from the response, which may differ from the one status
        // announced.
        sendChongGlyphReceipt(session, api, records, response.revision)
    }

    /**
     * Sends the revision together with the user's setting version. Failures are swallowed.
     */
    private fun sendChongGlyphReceipt(
        session: ThreeEndSession,
        api: ThreeEndApiClient,
        records: ThreeEndChongGlyphRecords,
        revision: String,
    ) {
        runCatching {
            api.submitChongGlyphReceipt(
                token = session.token,
                revision = revision,
                settingVersion = records.settingVersion(session.userId),
            )
        }.onSuccess {
            // Marked only when the submit returned normally, so a failed receipt leaves the
            // revision unmarked for a later contact.
            records.markReceipted(session.userId, revision)
        }
    }

    /**
     * Acknowledges an applied flame2 version. A failure is swallowed and leaves the version
     * unreceipted.
     */
    private fun sendFlame2Receipt(
        session: ThreeEndSession,
        api: ThreeEndApiClient,
        version: Int,
    ) {
        runCatching {
            api.submitFlame2SeriesReceipt(session.token, version)
        }.onSuccess {
            // Only a successful submit records the receipt.
            flame2Versions.markReceipted(session.userId, version)
        }
    }

    /**
     * Takes the package gate first and then the reminder coordinator, the same lock order
     * refreshLocked uses.
     */
    override fun applyAccess(session: ThreeEndSession): ThreeEndAccessApplication =
        synchronized(NetworkPackageSerialGate.lock) {
            ThreeEndApiClient(session.baseUrl).applyAccess(session.token).also { application ->
                ThreeEndReminderStateCoordinator.locked {
                    // Throws if the session was replaced during the network call, so a stale
                    // application result never invalidates packages.
                    requireCurrentSession(sessions, session)
                    // Any state other than exactly approved revokes every bound package.
                    if (application.state != "approved") invalidateAllBoundPackages(appContext)
                }
            }
        }

    /**
     * Only the server is told. The local session store is not cleared by this method.
     */
    override fun logout(session: ThreeEndSession) {
        ThreeEndApiClient(session.baseUrl).logout(session.token)
    }

    /**
     * Runs under the package gate, so refreshes never overlap with each other, with applyAccess or
     * with the disabled-account revocation in status.
     */
    override fun refresh(): ThreeEndSyncState =
        synchronized(NetworkPackageSerialGate.lock) { refreshLocked() }

    /**
     * One contact: status, then the location, flame2, ganzhi frame and reminder lanes in parallel,
     * then one commit of everything downloaded. Without a session the signed-out state is
     * returned; without the server, the cached offline state.
     */
    private fun refreshLocked(): ThreeEndSyncState {
        // An expired stored session is treated the same as no session.
        val session = sessions.load()?.takeUnless { it.isExpired() } ?: return signedOut("未登录。")
        val api = ThreeEndApiClient(session.baseUrl)
        // 401 means the login is gone. Any other failure falls back to the offline state with
        // authority unconfirmed, so local packages stay admissible.
        val account = try {
            api.status(session.token)
        } catch (error: Exception) {
            if (error is ThreeEndApiException && error.statusCode == 401) return signedOut("登录已失效。")
            return serverUnavailableCached(session.userId, false, null)
        }
        // Taken right after status returns. commitClock later advances the server time by the
        // local time elapsed since this point.
        val statusReceivedElapsed = SystemClock.elapsedRealtime()
        // A disabled account returns signed-out even when the session was already replaced.
        // Revocation only happens for the current one.
        if (account.userStatus == "disabled") {
            if (sessions.isCurrent(session)) sessions.revokeDisabledAccountIfMatches(session)
            return signedOut("账号已停用。")
        }
        // From here on the server is treated as reachable.
        ThreeEndOfflineExecutionGate.markServerAvailable()
        // Execution sync errors escape from refresh here, before any lane has started.
        afterContactSyncs(session, api, account)
        // Without an authorized membership every bound package is revoked.
        val applicationId = account.membershipApplicationId
            ?: return cached(session.userId, "已连接", true, null)
        // The server time is null if it cannot be parsed. The flame2, ganzhi frame and reminder
        // lanes then fail inside their own Result, and the commit block below is skipped.
        val serverNow = runCatching { OffsetDateTime.parse(account.serverTime) }.getOrNull()
        // Read once and passed to the reminder lane, where it makes the lane due and makes
        // downloadReminderSeries ignore an identical active package.
        val testTreatLocalExpired = ThreeEndExpiryTestHook.consumeTreatLocalExpired(appContext)
        // Held in ref holders so commitFlameLanes can fall back to the series held before the
        // download when resolving the timeline basis.
        val currentFlame2Series = Ref.ObjectRef<ThreeEndFlame2SeriesSnapshot>()
        currentFlame2Series.element = flame2Series.loadValidManifestSnapshot(session.userId)
        // The legacy flame2 package held before the download. It is used both to decide whether
        // the lane is due and as a timeline basis fallback.
        val currentFlame2Package = Ref.ObjectRef<ThreeEndDataPackage>()
        currentFlame2Package.element = flame2Packages.loadValid(session.userId)
        // A lane is due when the server names a version not applied yet, nothing valid is held, or
        // the cadence dropped it (a location change).
        val flame2Due = flame2Versions.needsPackage(session.userId, account.flame2SeriesVersion) ||
            currentFlame2Series.element == null && currentFlame2Package.element == null ||
            refreshCadence.isDue(ThreeEndDataPackageLane.FLAME2)
        // Frames depend on the flame2 timeline, so a due flame2 lane always makes the frame lane
        // due too.
        val ganzhiFrameDue = flame2Due ||
            flame2Versions.needsFramePackage(session.userId, account.flame2SeriesVersion)
        // The reminder lane is due on the test hook, on cadence, on a newer strong-rule version,
        // or when no valid reminder snapshot exists.
        val reminderDue = testTreatLocalExpired || refreshCadence.isDue(ThreeEndDataPackageLane.REMINDER) ||
            strongRuleVersions.needsSeries(session.userId, account.strongRuleSeriesVersion) ||
            ThreeEndActiveReminderSource.loadValidSnapshot(appContext, session.userId) == null
        // Shared between the location lane, which writes to it, and the commit step, which reads
        // the active location back.
        val locationStore = ThreeEndLocationTrueSolarStore(appContext)
        // The location lane always runs. The others run only when due.
        val locationTask = FutureTask {
            downloadLane(LocationTrueSolarDownloadTask(api, session, locationStore, applicationId))
        }
        // A null task is read by awaitLane as an empty success.
        val flame2Task = if (flame2Due) FutureTask { flame2SeriesLane(api, session, serverNow) } else null
        // Built only when frames are due. Otherwise awaitLane reports an empty success.
        val ganzhiFrameTask = if (ganzhiFrameDue) {
            FutureTask { ganzhiFrameSeriesLane(api, session, serverNow) }
        } else {
            null
        }
        // Always created. When the lane is not due, it returns an empty success without contacting
        // the server.
        val reminderTask = FutureTask {
            downloadReminderLane(reminderDue, api, session, serverNow, account, testTreatLocalExpired)
        }
        listOfNotNull(locationTask, flame2Task, ganzhiFrameTask, reminderTask).forEach { task ->
            Thread(task, "three-end-refresh-lane").apply { isDaemon = true }.start()
        }
        // Each get blocks until that lane finishes. Lane exceptions already live inside the
        // returned Result, so waiting order does not matter.
        val locationDownload = awaitLane(locationTask)
        // Waits for the flame2 lane; null when no task was created.
        val flame2Download = awaitLane(flame2Task)
        val ganzhiFrameDownload = awaitLane(ganzhiFrameTask)
        val reminderDownload = awaitLane(reminderTask)
        // Ref holders let commitFlameLanes replace a lane's download error with a commit error.
        val flame2Failure = Ref.ObjectRef<Throwable>()
        flame2Failure.element = flame2Download.exceptionOrNull()
        val ganzhiFrameFailure = Ref.ObjectRef<Throwable>()
        ganzhiFrameFailure.element = ganzhiFrameDownload.exceptionOrNull()
        // Replaced below if activating the downloaded reminder series fails.
        var reminderFailure = reminderDownload.exceptionOrNull()
        // Without a server time nothing is committed and no cadence or version is marked, but lane
        // failures are still reported below.
        if (serverNow != null) {
            // Both the flame2 and frame activations use this adjusted server time and the matching
            // elapsed reading.
            val (commitElapsed, commitServerNow) = commitClock(serverNow, statusReceivedElapsed)
            // Holds the reminder coordinator for the whole commit, so no reminder state change can
            // interleave with it.
            ThreeEndReminderStateCoordinator.locked {
                // Nothing is committed for a session replaced while the lanes ran.
                requireCurrentSession(sessions, session)
                // Null when no active location exists or the lookup throws. Lanes that require it
                // then fail with their own require message.
                val committedLocation = committedLocationNow(locationStore, session, account)
                // The location must be read first, because every flame2 and frame activation
                // requires it.
                commitFlameLanes(
                    flame2Download, currentFlame2Series, currentFlame2Package, ganzhiFrameDownload,
                    ganzhiFrameDue, ganzhiFrameFailure, account, session, Ref.BooleanRef(), api,
                    flame2Failure, Ref.BooleanRef(), commitServerNow, commitElapsed, committedLocation,
                )
                // Only a series that was actually downloaded is activated. A reused active series
                // needs no activation.
                reminderDownload.getOrNull()?.takeIf { it.downloaded }?.let { fresh ->
                    reminderFailure = runCatching {
                        // Activated with the raw server time and the status-received reading,
                        // unlike the flame lanes which use the commit-adjusted pair.
                        reminderActivation.activate(
                            fresh.series,
                            serverNow,
                            session.userId,
                            applicationId,
                            requireNotNull(committedLocation) { "reminder_package_series_location_active_required" },
                            statusReceivedElapsed,
                        )
                        // Legacy reminder packages are cleared only after the series activation
                        // succeeded.
                        reminderPackages.clearAll()
                    }.exceptionOrNull()
                }
            }
            // A failed or skipped flame2 lane keeps the cadence due for the next refresh.
            if (flame2Due && flame2Failure.element == null) refreshCadence.markRefreshed(ThreeEndDataPackageLane.FLAME2)
            // A clean reminder commit also marks the strong-rule version applied. Versions below 1
            // are never recorded.
            if (reminderDue && reminderFailure == null) {
                refreshCadence.markRefreshed(ThreeEndDataPackageLane.REMINDER)
                account.strongRuleSeriesVersion?.takeIf { it >= 1 }?.let { version ->
                    strongRuleVersions.markApplied(session.userId, version)
                }
            }
        }
        // Only the first failure is reported, checked in the order location, flame2, ganzhi frame,
        // then reminder.
        val failure = listOfNotNull(
            locationDownload.exceptionOrNull(),
            flame2Failure.element,
            ganzhiFrameFailure.element,
            reminderFailure,
        ).firstOrNull()
        // Validation failures get a generic notice. Other errors use their own text. The
        // application id is passed so cached packages are not revoked.
        if (failure != null) {
            val prefix = if (isPackageValidationError(failure)) "数据包校验未通过" else threeEndErrorText(failure)
            return cached(session.userId, prefix, true, applicationId)
        }
        // The reminder representative is read again, so it reflects any series activated just now.
        return ThreeEndSyncState(
            toAccessLevel(account.membershipLevel),
            ThreeEndActiveReminderSource.loadValidSnapshot(appContext, session.userId)?.representative,
            account,
            "联网：已同步",
            false,
        )
    }

    /** Only the execution sync may fail the caller; directory and feedback sync failures are ignored. */
    private fun afterContactSyncs(
        session: ThreeEndSession,
        api: ThreeEndApiClient,
        account: ThreeEndAccountStatus
    ) {
        // Not wrapped, so an execution sync exception escapes to the caller of refresh.
        ThreeEndSu3ExecutionSync.synchronize(
            appContext,
            session,
            api
        )
        // Directory sync failures are swallowed.
        runCatching {
            ThreeEndSu3DirectorySync.synchronize(
                appContext,
                session,
                api
            )
        }
        // Feedback sync failures are swallowed.
        runCatching {
            ThreeEndFeedbackSync.afterContact(
                appContext,
                session,
                api,
                account.feedbackUnreadReplies
            )
        }
    }

    /**
     * A null server time becomes an NPE inside the Result, so the lane fails instead of throwing.
     * Its duration is logged.
     */
    private fun ganzhiFrameSeriesLane(
        api: ThreeEndApiClient,
        session: ThreeEndSession,
        serverNow: OffsetDateTime?
    ): Result<GanzhiFrameSeriesDownload?> {
        return runCatching {
            ThreeEndUnpackPerfLog.loggedAccountSideLane("ganzhi_frame_series_lane") {
                downloadGanzhiFrameSeries(api, session, serverNow!!)
            }
        }
    }

    /**
     * Like the frame lane, a null server time fails the Result, but no lane timing is logged here.
     */
    private fun flame2SeriesLane(
        api: ThreeEndApiClient,
        session: ThreeEndSession,
        serverNow: OffsetDateTime?
    ): Result<Flame2SeriesDownload?> {
        return runCatching {
            downloadFlame2Series(api, session, serverNow!!)
        }
    }

    /**
     * Turns any exception from the block into a failed Result, so the FutureTask itself always
     * completes normally.
     */
    private fun <T> downloadLane(block: () -> T): Result<T> {
        return runCatching { block() }
    }

    /** A lane that was never submitted counts as a successful empty result. */
    private fun <T> awaitLane(task: FutureTask<Result<T>>?): Result<T?> {
        // A failure of get itself, such as interruption or an exception escaping the task, is
        // turned into a failed Result.
        return task?.let { pendingTask ->
            runCatching { pendingTask.get() }
                .getOrElse { Result.failure(it) }
        } ?: Result.success(null)
    }

    /**
     * Any missing membership field makes the lane fail through requireNotNull instead of
     * downloading a series that has no binding.
     */
    private fun downloadReminderLane(
        reminderDue: Boolean,
        api: ThreeEndApiClient,
        session: ThreeEndSession,
        serverNow: OffsetDateTime?,
        account: ThreeEndAccountStatus,
        testTreatLocalExpired: Boolean
    ): Result<ReminderSeriesDownload?> {
        // When the lane is not due, it returns an empty success, which leaves the active reminder
        // series untouched.
        return if (reminderDue) {
            downloadLane {
                ThreeEndUnpackPerfLog.loggedAccountSideLane("reminder_series_lane") {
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
            // The reminder lane was not due, so it reports success with no download.
            Result.success(null)
        }
    }

    /** Advances the server time by the local time passed since the status was received. */
    private fun commitClock(
        serverNow: OffsetDateTime,
        statusReceivedElapsed: Long
    ): Pair<Long, OffsetDateTime> {
        // Reading taken now, before the commit starts.
        val commitElapsed = SystemClock.elapsedRealtime()
        // Clamped so the server time is never moved backwards. Example: status received at 50,000
        // ms and commit at 53,250 ms moves server time forward by 3.25 s.
        val elapsedSinceStatus = (commitElapsed - statusReceivedElapsed).coerceAtLeast(0L)
        return commitElapsed to serverNow.plus(Duration.ofMillis(elapsedSinceStatus))
    }

    /**
     * Reads the active location package for the current membership application. Any exception is
     * treated the same as no active location.
     */
    private fun committedLocationNow(
        locationStore: ThreeEndLocationTrueSolarStore,
        session: ThreeEndSession,
        account: ThreeEndAccountStatus
    ): ThreeEndLocationTrueSolarPackage? {
        return runCatching {
            locationStore.active(session.userId, requireNotNull(account.membershipApplicationId))
                ?.value
        }.getOrNull()
    }

    /**
     * Throws on the first mismatch. Both messages start with data_package_, so
     * isPackageValidationError counts them as validation failures.
     */
    private fun validateMembershipBinding(
        session: ThreeEndSession,
        account: ThreeEndAccountStatus,
        value: ThreeEndDataPackage
    ) {
        // Ownership is checked before the membership binding.
        require(value.userId == session.userId) { "data_package_owner_mismatch" }
        val expectedApplicationId = requireNotNull(account.membershipApplicationId)
        // All three membership fields must equal the ones status reported for this contact.
        require(
            value.applicationId == expectedApplicationId &&
                value.infoRevision == account.membershipInfoRevision &&
                value.infoHash == account.membershipInfoHash
        ) { "data_package_membership_binding_mismatch" }
    }

    // Commits the downloaded flame2 and ganzhi frame lanes, then records the applied series version.
    private fun commitFlameLanes(
        flame2Download: Result<Flame2SeriesDownload?>,
        currentFlame2Series: Ref.ObjectRef<ThreeEndFlame2SeriesSnapshot>,
        currentFlame2Package: Ref.ObjectRef<ThreeEndDataPackage>,
        ganzhiFrameDownload: Result<GanzhiFrameSeriesDownload?>,
        ganzhiFrameDue: Boolean,
        ganzhiFrameFailure: Ref.ObjectRef<Throwable>,
        account: ThreeEndAccountStatus,
        session: ThreeEndSession,
        flame2Fresh: Ref.BooleanRef,
        api: ThreeEndApiClient,
        flame2Failure: Ref.ObjectRef<Throwable>,
        ganzhiFrameFresh: Ref.BooleanRef,
        commitServerNow: OffsetDateTime,
        commitElapsed: Long,
        committedLocation: ThreeEndLocationTrueSolarPackage?,
    ) {
        // Runs only when the flame2 lane succeeded with a non-null download. Lane failures were
        // already recorded by the caller.
        flame2Download.getOrNull()?.let { fresh ->
            runCatching {
                // The manifest must match user, application, info revision, hash and permission
                // level. The legacy check below does not compare permission level.
                fresh.manifest?.let { manifest ->
                    require(
                        manifest.userId == session.userId &&
                            manifest.applicationId == account.membershipApplicationId &&
                            manifest.infoRevision == account.membershipInfoRevision &&
                            manifest.infoHash == account.membershipInfoHash &&
                            manifest.permissionLevel == account.membershipLevel
                    ) { "flame2_series_membership_binding_mismatch" }
                    // A reused series (downloaded false) skips activation but still passes the
                    // binding check and gets its version marked applied below.
                    if (fresh.downloaded) {
                        val minimumMs = 0L
                        val started = System.nanoTime()
                        try {
                            // Activation uses the commit-time clock pair, the committed location
                            // (which is required) and the preverification result from staging.
                            flame2Series.activateValidated(
                                manifest,
                                commitServerNow,
                                requireNotNull(committedLocation) { "flame2_series_location_active_required" },
                                commitElapsed,
                                fresh.preverified,
                            )
                            // The legacy flame2 store is emptied only after the series activated
                            // successfully.
                            flame2Packages.clearAll()
                        } finally {
                            val elapsedMs = (System.nanoTime() - started) / 1_000_000L
                            if (elapsedMs >= minimumMs) {
                                ThreeEndUnpackPerfLog.record("flame2_series_activate", elapsedMs)
                            }
                        }
                    }
                }
                // Used when the server had no series manifest. The legacy package must match the
                // membership and the committed location's binding.
                fresh.legacyPackage?.let { legacy ->
                    validateMembershipBinding(session, account, legacy)
                    // Takes the two binding values stored in the legacy package and compares them
                    // with the committed location.
                    val timeline = legacy.flame2LocationBinding()
                    ThreeEndLocationLaneBindingPolicy.requireHashAndZone(
                        requireNotNull(committedLocation) { "flame2_timeline_location_active_required" },
                        timeline.first,
                        timeline.second,
                        "flame2_timeline_location_binding_mismatch",
                    )
                    // Saved with the same commit-time clock pair used for series activation.
                    flame2Packages.save(legacy, commitServerNow, commitElapsed)
                }
            }.onSuccess {
                // Records whether new data was activated. The version is then marked applied and
                // acknowledged while the coordinator lock is still held.
                flame2Fresh.element = fresh.downloaded
                account.flame2SeriesVersion?.takeIf { it >= 1 }?.let { version ->
                    flame2Versions.markApplied(session.userId, version)
                    sendFlame2Receipt(session, api, version)
                }
            }.onFailure { flame2Failure.element = it }
        }
        // The ganzhi frame lane binds to the freshest committed or held flame2 timeline basis.
        val committedFlame2 = flame2Download.getOrNull()?.takeIf { flame2Failure.element == null }
        // Priority: flame2 data committed in this refresh first, manifest before legacy, then
        // whatever was held before the download. Example: a failed flame2 commit falls back to the
        // previous series hash.
        val expectedTimelineBasisHash =
            committedFlame2?.manifest?.timelineBasisHash
                ?: committedFlame2?.legacyPackage?.timelineBasisHash()
                ?: currentFlame2Series.element?.manifest?.timelineBasisHash
                ?: currentFlame2Package.element?.timelineBasisHash()
        // Runs only when the frame lane succeeded with a non-null download.
        ganzhiFrameDownload.getOrNull()?.let { fresh ->
            runCatching {
                val manifest = fresh.series.manifest
                // The owner is checked first so it gets its own failure message.
                require(manifest.userId == session.userId) { "ganzhi_frame_series_owner_mismatch" }
                // Same five-field membership binding as the flame2 manifest.
                require(
                    manifest.applicationId == account.membershipApplicationId &&
                        manifest.infoRevision == account.membershipInfoRevision &&
                        manifest.infoHash == account.membershipInfoHash &&
                        manifest.permissionLevel == account.membershipLevel
                ) { "ganzhi_frame_series_membership_binding_mismatch" }
                // A reused frame series is not activated again.
                if (fresh.downloaded) {
                    val minimumMs = 0L
                    val started = System.nanoTime()
                    try {
                        // Frames can only activate against a known timeline basis hash and an
                        // active location. A missing one fails this lane alone.
                        ganzhiFrameSeries.activate(
                            fresh.series,
                            commitServerNow,
                            requireNotNull(expectedTimelineBasisHash) { "ganzhi_frame_series_timeline_binding_required" },
                            requireNotNull(committedLocation) { "ganzhi_frame_series_location_active_required" },
                            commitElapsed,
                        )
                    } finally {
                        val elapsedMs = (System.nanoTime() - started) / 1_000_000L
                        if (elapsedMs >= minimumMs) {
                            ThreeEndUnpackPerfLog.record("ganzhi_frame_series_activate", elapsedMs)
                        }
                    }
                }
            }.onSuccess {
                // Records whether this refresh actually activated new frame data.
                ganzhiFrameFresh.element = fresh.downloaded
            }.onFailure { ganzhiFrameFailure.element = it }
        }
        // This also marks frames applied when the frame lane returned no series at all, because a
        // null download counts as success.
        if (ganzhiFrameDue && ganzhiFrameFailure.element == null) {
            account.flame2SeriesVersion?.takeIf { it >= 1 }?.let { version ->
                flame2Versions.markFrameApplied(session.userId, version)
            }
        }
    }

    /**
     * Verifies authority through the profile directory and checks the manifest binding. It then
     * either reuses the identical active series or stages and assembles a new one.
     */
    private fun downloadReminderSeries(
        api: ThreeEndApiClient,
        session: ThreeEndSession,
        serverNow: OffsetDateTime,
        expectedApplicationId: String,
        expectedInfoRevision: Int,
        expectedInfoHash: String,
        /**
         * True to skip reusing the active package when it already matches the
         * downloaded manifest, so the package is staged again.
         */
        ignoreActive: Boolean = false,
    ): ReminderSeriesDownload? {
        // The directory check throws before any reminder data is fetched.
        val profileDirectory = api.profileDirectory(session.token)
        ThreeEndProfileDirectoryContract.requireActivePrimaryAuthority(
            profileDirectory,
            expectedApplicationId,
            expectedInfoRevision,
            expectedInfoHash,
        )
        // The manifest is fetched for this session's user.
        val manifest = api.downloadReminderSeriesManifest(session.token, session.userId)
        // The server has no reminder series. Staging is cleared and the lane succeeds with nothing
        // to activate.
        if (manifest == null) {
            reminderSeries.clearStaging()
            return null
        }
        // Any membership mismatch aborts the lane. The message prefix classifies it as a package
        // validation error.
        if (
            manifest.applicationId != expectedApplicationId ||
            manifest.infoRevision != expectedInfoRevision ||
            !ThreeEndReminderSeriesValidator.sameHash(manifest.infoHash, expectedInfoHash)
        ) throw IllegalArgumentException("reminder_package_series_membership_binding_mismatch")
        // If the active fragment-backed series already has this series id and content hash,
        // reuse it instead of downloading every fragment again.
        val active = reminderSeries.loadValidSnapshot(session.userId, serverNow, true)
        // Reuse needs a fragment-backed active series, and it is bypassed when ignoreActive is set
        // by the test hook.
        if (!ignoreActive && active != null && active.fragmentBacked) {
            // Series id of the active snapshot, compared with the downloaded manifest below.
            val activeSeriesId = active.series.manifest.seriesId
            if (
                activeSeriesId == manifest.seriesId &&
                ThreeEndReminderSeriesValidator.sameHash(active.series.manifest.contentHash, manifest.contentHash)
            ) {
                // Start time for the debug timing of the scrub.
                val t0 = SystemClock.elapsedRealtime()
                // Fully scrub the active index slot; if that fails, rebuild the index from the
                // active series, and fail when the rebuild fails too.
                val activeHash = active.series.manifest.contentHash
                // Any exception from building or scrubbing the index counts as unhealthy, the same
                // as a false result.
                val healthy = runCatching {
                    val index = ThreeEndReminderEventIndex(
                        appContext,
                    )
                    index.scrubActiveSlotFully()
                }.getOrDefault(false)
                // The rebuild reason includes the active content hash. A failed rebuild fails the
                // lane, so cadence is not marked.
                if (!healthy && !reminderActivation.forceRebuildIndexFromActive(
                        session.userId,
                        "full_scrub_failed:$activeHash",
                    )
                ) {
                    // Neither the scrub nor the rebuild succeeded, so the lane reports this error.
                    throw IllegalStateException(
                        "reminder_index_same_package_rebuild_failed",
                    )
                }
                // The timing is logged only in debug builds.
                if (BuildConfig.DEBUG) Log.i(
                    "ThreeEndSync",
                    "reminder_index_full_scrub_ms=${SystemClock.elapsedRealtime() - t0}",
                )
                // Staging from an earlier partial download is discarded because the active series
                // is kept.
                reminderSeries.clearStaging()
                // downloaded is false, so refreshLocked neither activates nor clears reminder
                // packages.
                return ReminderSeriesDownload(active.series, downloaded = false)
            }
        }
        // Stage the new package, downloading only fragments that are not already staged.
        reminderSeries.prepare(manifest)
        // Fragments are processed one after another. A fragment staged by an earlier, interrupted
        // attempt is not downloaded again.
        manifest.fragments.indices.forEach { index ->
            val staged =
                reminderSeries.loadStagedFragment(manifest, index)
                    ?: api.downloadReminderSeriesFragment(session.token, session.userId, manifest, index)
                        .also { reminderSeries.saveStagedFragment(manifest, it) }
            // Rejects a fragment stored or served under a different index.
            require(staged.index == index) { "reminder_package_series_fragment_index_invalid" }
        }
        // Only a complete assembled series is returned for activation.
        return ReminderSeriesDownload(reminderSeries.assembleStaged(manifest), downloaded = true)
    }

    /**
     * Returns a manifest-based download, or a legacy package when the server has no manifest.
     * Returns null when neither exists.
     */
    private fun downloadFlame2Series(
        api: ThreeEndApiClient,
        session: ThreeEndSession,
        serverNow: OffsetDateTime,
    ): Flame2SeriesDownload? {
        val manifest = api.downloadFlame2SeriesManifest(session.token, session.userId)
            ?: run {
                // Staging for an earlier series is discarded before falling back to the legacy
                // package.
                flame2Series.clearStaging()
                // A legacy package is always reported as freshly downloaded.
                return api.downloadFlame2Package(session.token, session.userId)?.let { legacy ->
                    Flame2SeriesDownload(legacyPackage = legacy, downloaded = true)
                }
            }
        // The same seriesId and content hash as the valid active manifest skips all block fetches
        // and reports downloaded = false.
        val active = flame2Series.loadValidManifestSnapshot(session.userId, serverNow, true)
        // Same series id and content hash means nothing needs fetching.
        if (active?.manifest?.seriesId == manifest.seriesId &&
            ThreeEndFlame2TimelineSeriesValidator.sameHash(active.manifest.contentHash, manifest.contentHash)
        ) {
            // Staging is cleared because the active manifest is kept.
            flame2Series.clearStaging()
            // Reports the active manifest with downloaded false, so commit checks the binding but
            // does not activate again.
            return Flame2SeriesDownload(manifest = active.manifest, downloaded = false)
        }
        // Prepares staging for the new manifest before any block is fetched.
        flame2Series.prepare(manifest)
        // 覆盖当前时刻或一小时后时刻的区块为载荷区块。
        val payloadNow = serverNow.toInstant().toEpochMilli()
        // Example: at time T, a block spanning [T−30 min, T+30 min) covers T and a block spanning
        // [T+30 min, T+90 min) covers T+60 min. Both are payload; all others are fetched as
        // background.
        val payloadBlocks = manifest.blocks.indices.filter { index ->
            val block = manifest.blocks[index]
            listOf(payloadNow, payloadNow + 60L * 60_000L).any { at ->
                at >= block.firstBoundaryEpochMillis && at < block.endBoundaryEpochMillisExclusive
            }
        }.toSet()
        // Staging start time for the perf log below.
        val stagingStarted = SystemClock.elapsedRealtime()
        // The previously active manifest, used to find blocks that did not change.
        val activeManifest = active?.manifest
        // Atomic because blocks may be handled in parallel. It counts blocks not served from
        // cache.
        val rebuilt = AtomicInteger(0)
        // Runs the callback once per block index with the given parallelism. An exception thrown
        // from a callback fails the whole download.
        fetchAllInOneContact(
            manifest.blocks.size,
            "three-end-flame2-block",
            seriesFetchParallelism(appContext),
        ) { index ->
            val unchanged = activeManifest != null &&
                ThreeEndFlame2TimelineSeriesValidator.sameHash(
                    previous = activeManifest.blocks[index],
                    current = manifest.blocks[index],
                ) &&
                flame2Series.promoteUnchangedBlock(activeManifest, manifest, index)
            // An unchanged block is promoted from the active series and needs no fetch.
            if (unchanged) {
                return@fetchAllInOneContact
            }
            // Retry counter passed to recordInflateFailure for this block.
            var inflateFailures = 0
            // Loops until a fetch comes from the network, or recordInflateFailure returns null for
            // a cached fetch. Otherwise it fetches the block again with the new count.
            while (true) {
                val fetch = try {
                    // Payload blocks are requested in the foreground; all others are marked as
                    // background.
                    api.downloadFlame2SeriesBlock(
                        token = session.token,
                        userId = session.userId,
                        manifest = manifest,
                        blockIndex = index,
                        background = index !in payloadBlocks,
                    )
                } catch (error: Exception) {
                    // The exception class and message are kept in the rethrown message.
                    val detail = "${error::class.java.simpleName}: ${error.message.orEmpty()}"
                    // Before failing, the staged blocks with a lower index are promoted.
                    for (promotedIndex in 0 until index) {
                        flame2Series.promoteStagedBlock(manifest, promotedIndex)
                    }
                    // Wraps the fetch error, so the lane fails with this message.
                    throw IllegalStateException(
                        "three_end_flame2_stage_fetch_failed:$detail",
                        error,
                    )
                }
                try {
                    // Rejects a block served under the wrong index.
                    if (fetch.block.index != index) {
                        throw IllegalArgumentException("three_end_flame2_block_index_invalid")
                    }
                    // The block is staged first, then counted if it came from the network, then
                    // promoted.
                    flame2Series.saveStagedBlock(manifest, fetch.block)
                    if (!fetch.fromCache) {
                        rebuilt.incrementAndGet()
                    }
                    // Promotes the staged block into the series.
                    flame2Series.promoteStagedBlock(manifest, index)
                } catch (error: Exception) {
                    // Invalidates the staged member file for this block. The returned detail goes
                    // into the error message.
                    val detail = flame2Series.invalidateStagedMember(manifest, "block-$index.air")
                    // As on a fetch failure, the lower-index staged blocks are promoted before
                    // rethrowing.
                    for (promotedIndex in 0 until index) {
                        flame2Series.promoteStagedBlock(manifest, promotedIndex)
                    }
                    // Wraps the staging error, so the lane fails with this message.
                    throw IllegalStateException(
                        "three_end_flame2_stage_member_invalid:$detail",
                        error,
                    )
                }
                // A block fetched from the network ends the loop for this index.
                if (!fetch.fromCache) {
                    break
                }
                // A cached fetch asks recordInflateFailure whether to try again. Null stops the
                // loop.
                val nextFailures = flame2Series.recordInflateFailure(manifest, index, inflateFailures)
                    ?: break
                // Carries the updated count into the next fetch of this block.
                inflateFailures = nextFailures
            }
        }
        // Logs the staging time with the block count, the sorted payload indices and the rebuilt
        // count.
        ThreeEndUnpackPerfLog.record(
            "flame2_series_staged",
            SystemClock.elapsedRealtime() - stagingStarted,
            "blocks=${manifest.blocks.size} payload=${payloadBlocks.sorted()} rebuilt=${rebuilt.get()}",
        )
        // Preverification time is logged even when it throws.
        val preverifyStarted = System.nanoTime()
        // The result is carried into the download and later passed to activateValidated.
        val committed = try {
            flame2Series.preverifyStaged(manifest)
        } finally {
            ThreeEndUnpackPerfLog.record(
                "flame2_series_preverify",
                (System.nanoTime() - preverifyStarted) / 1_000_000L,
            )
        }
        // A freshly staged series, always marked as downloaded.
        return Flame2SeriesDownload(
            manifest = manifest,
            downloaded = true,
            preverified = committed,
        )
    }

    /**
     * 干支帧系列: 拉 manifest → 活动系列命中则跳过 → 否则逐分片落 staging 后组装。
     */
    private fun downloadGanzhiFrameSeries(
        api: ThreeEndApiClient,
        session: ThreeEndSession,
        serverNow: OffsetDateTime,
    ): GanzhiFrameSeriesDownload? {
        // 一次请求取 manifest 与封包 pins；无 pins 时退回下方逐分片拉取 + 组装。
        val hot = api.downloadGanzhiFrameSeriesManifestPacked(session.token, session.userId)
            ?: run {
                // No manifest means no frame series. Staging is cleared and the lane succeeds with
                // null.
                ganzhiFrameSeries.clearStaging()
                return null
            }
        // pins is null when the packed form is not available, which selects the plain fragment
        // path.
        val (manifest, pins) = hot
        // The valid active frame series for this user at server time.
        val active = ganzhiFrameSeries.loadValidSnapshot(session.userId, serverNow, true)
        // Skipping also requires a readable active series (entryReader not null), not just a
        // matching id and hash.
        if (active?.entryReader != null &&
            active.series?.manifest?.seriesId == manifest.seriesId &&
            ThreeEndGanzhiFrameSeriesValidator.sameHash(active.series.manifest.contentHash, manifest.contentHash)
        ) {
            // 系列与内容哈希不变 = 整系列跳过。
            ganzhiFrameSeries.clearStaging()
            // Downloaded false, so the commit step does not activate again.
            return GanzhiFrameSeriesDownload(series = active.series, downloaded = false)
        }
        // Staging is prepared for both paths below.
        ganzhiFrameSeries.prepare(manifest)
        // Plain path: every fragment comes from staging or from a download, then the series is
        // assembled.
        if (pins == null) {
            // 逐片取 staging 或下载后落 staging，校验序号，再组装为系列体。
            fetchAllInOneContact(
                manifest.fragments.size,
                "three-end-ganzhi-fragment",
                seriesFetchParallelism(appContext),
            ) { index ->
                val stageStarted = SystemClock.elapsedRealtime()
                // A fragment already staged for this manifest is reused. Otherwise it is
                // downloaded and staged.
                val fragment = ganzhiFrameSeries.loadStagedFragment(manifest, index)
                    ?: api.downloadGanzhiFrameSeriesFragment(
                        token = session.token,
                        userId = session.userId,
                        manifest = manifest,
                        fragmentIndex = index,
                    ).also { ganzhiFrameSeries.saveStagedFragment(manifest, it) }
                // Rejects a fragment returned under the wrong index.
                if (fragment.index != index) {
                    throw IllegalArgumentException("ganzhi_frame_series_fragment_index_invalid")
                }
                // Logs the staging time of each fragment.
                ThreeEndUnpackPerfLog.record(
                    "ganzhi_frame_fragment_staged",
                    SystemClock.elapsedRealtime() - stageStarted,
                    "index=$index",
                )
            }
            // Start time for the assembly timing.
            val assembleStarted = System.nanoTime()
            // Assembly time is logged even when assembly throws.
            val assembled = try {
                ganzhiFrameSeries.assembleStaged(manifest)
            } finally {
                ThreeEndUnpackPerfLog.record(
                    "ganzhi_frame_series_assemble",
                    (System.nanoTime() - assembleStarted) / 1_000_000L,
                )
            }
            // A freshly assembled plain series.
            return GanzhiFrameSeriesDownload(series = assembled, downloaded = true)
        }
        // 覆盖当前时刻或一小时后时刻的分片为载荷分片，组装后预热。
        val payloadNow = serverNow.toInstant().toEpochMilli()
        // Same one-hour payload window as the flame2 blocks, taken from each descriptor's own
        // index.
        val payloadFragments = manifest.fragments.filter { descriptor ->
            listOf(payloadNow, payloadNow + 60L * 60_000L).any { at ->
                at >= descriptor.firstBoundaryEpochMillis && at < descriptor.endBoundaryEpochMillisExclusive
            }
        }.map { it.index }.toSet()
        // A concurrent map, because the per-index callbacks may run in parallel. It keeps only the
        // payload fragments for warming.
        val warm = ConcurrentHashMap<Int, ThreeEndGanzhiFramePackedFragment>()
        fetchAllInOneContact(
            manifest.fragments.size,
            "three-end-ganzhi-fragment",
            seriesFetchParallelism(appContext),
        ) { index ->
            val stageStarted = SystemClock.elapsedRealtime()
            // Packed fragments are loaded from staging or downloaded, always with the trailing
            // flag false.
            val fragment = ganzhiFrameSeries.loadStagedPacked(manifest, pins, index, false)
                ?: api.downloadGanzhiFrameSeriesFragmentPacked(session.token, manifest, pins, index, false)
                    .also { fetched ->
                        ganzhiFrameSeries.saveStagedPacked(manifest, fetched)
                    }
            // Only payload fragments are kept for warming.
            if (index in payloadFragments) {
                warm[index] = fragment
            }
            // The log detail records that the fragment is packed and whether it will be warmed.
            ThreeEndUnpackPerfLog.record(
                "ganzhi_frame_fragment_staged",
                SystemClock.elapsedRealtime() - stageStarted,
                "index=$index packed=1 payload=false warm=${index in payloadFragments}",
            )
        }
        // Start time for the assembly timing.
        val assembleStarted = System.nanoTime()
        // Assembles using the pins. Warming waits until assembly has succeeded.
        val assembled = try {
            ganzhiFrameSeries.assembleStaged(manifest, pins)
        } finally {
            ThreeEndUnpackPerfLog.record(
                "ganzhi_frame_series_assemble",
                (System.nanoTime() - assembleStarted) / 1_000_000L,
            )
        }
        // Warms only the payload fragments, after assembly succeeded.
        for (fragment in warm.values) {
            ganzhiFrameSeries.warmVerified(manifest, fragment)
        }
        // A freshly assembled packed series.
        return GanzhiFrameSeriesDownload(series = assembled, downloaded = true)
    }

    // Builds the offline state from the locally stored packages when the server cannot be reached.
    private fun serverUnavailableCached(
        expectedUserId: String,
        authorityConfirmed: Boolean,
        authorizedApplicationId: String?,
    ): ThreeEndSyncState {
        // Reads the availability of each lane from local storage for this user.
        val inspected = ThreeEndOfflinePackageAvailabilityReader.read(appContext, expectedUserId)
        // With authority confirmed but no authorized application, each lane is replaced by an
        // empty availability. Otherwise the inspected lane is kept.
        fun admitted(
            lane: ThreeEndOfflineLaneAvailability,
        ): ThreeEndOfflineLaneAvailability =
            lane.takeIf {
                !authorityConfirmed || authorizedApplicationId != null
            } ?: ThreeEndOfflineLaneAvailability()
        // Only the flame2 and reminder lanes are gated; frame series are only cleared when
        // expired.
        val availability = ThreeEndOfflinePackageAvailability(
            flame2 = admitted(inspected.flame2),
            reminder = admitted(inspected.reminder),
        )
        // The reminder snapshot is loaded only when the lane is usable.
        val activeReminder = if (availability.reminder.usable) {
            ThreeEndActiveReminderSource.loadValidSnapshot(
                appContext,
                expectedUserId,
            )
        } else {
            null
        }
        // The flame2 series is loaded only when the lane is usable.
        val fragmentedFlame2 = if (availability.flame2.usable) {
            flame2Series.loadValidManifestSnapshot(expectedUserId)
        } else {
            null
        }
        // The legacy package is a fallback, loaded only when no valid series exists.
        val legacyFlame2 = if (availability.flame2.usable && fragmentedFlame2 == null) {
            flame2Packages.loadValid(expectedUserId)
        } else {
            null
        }
        // A usable flame2 lane with nothing loadable behind it is reported as empty.
        val flamePackage = availability.flame2
            .takeIf { fragmentedFlame2 != null || legacyFlame2 != null }
                ?: ThreeEndOfflineLaneAvailability()
        // The reminder lane is also emptied when no valid snapshot loaded.
        val finalAvailability =
            availability.copy(
                flame2 = flamePackage,
                reminder = availability.reminder.takeIf { activeReminder != null }
                    ?: ThreeEndOfflineLaneAvailability(),
            )
        // Sets the offline gate. It may be narrowed again below.
        ThreeEndOfflineExecutionGate.markServerUnavailable(finalAvailability)
        // No active reminder: expired data is cleared and pending runtime work is cancelled,
        // keeping terminal entries.
        if (activeReminder == null) {
            ThreeEndActiveReminderSource.clearExpired(appContext, expectedUserId)
            ThreeEndEstablishedReminderRuntime.cancelPendingAndRetainTerminal(appContext)
        } else {
            // An empty origin is used when no authority binding is stored.
            val localAuthority = sessions.authorityBinding()?.origin.orEmpty()
            // A usable reminder lane is expected to carry an application id. requireNotNull throws
            // otherwise.
            val reminderApplicationId = requireNotNull(finalAvailability.reminder.applicationId)
            // The index must hold a binding for this authority, user, application and current boot
            // count. Without it the reminder lane is withdrawn from the gate.
            if (!ThreeEndReminderEventIndex(appContext).hasBinding(
                    authorityOrigin = localAuthority,
                    userId = expectedUserId,
                    applicationId = reminderApplicationId,
                    bootCount = ThreeEndEstablishedReminderRuntime.currentBootCount(appContext),
                )
            ) {
                // Overrides the earlier mark with the reminder lane emptied.
                ThreeEndOfflineExecutionGate.markServerUnavailable(
                    finalAvailability.copy(reminder = ThreeEndOfflineLaneAvailability()),
                )
            }
        }
        // Expired stores are cleared only for what did not load.
        if (fragmentedFlame2 == null) flame2Series.clearExpired(expectedUserId)
        if (legacyFlame2 == null) flame2Packages.clearExpired(expectedUserId)
        ganzhiFrameSeries.clearExpired(expectedUserId)
        // Nothing usable offline: the result is guest, with only the notice.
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
        // Access level priority: reminder package, then flame2 series, then legacy package, then
        // guest.
        val level = (representative?.permissionLevel?.let(::toAccessLevel))
            ?: fragmentedFlame2?.manifest?.permissionLevel?.let(::toAccessLevel)
            ?: legacyFlame2?.permissionLevel?.let(::toAccessLevel)
            ?: AccessLevel.GUEST
        // Offline state built from the usable local packages, with no account status.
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

    /**
     * Fallback state after a contact that reached the server but committed nothing. It is also
     * used after a lane failure.
     */
    private fun cached(
        expectedUserId: String,
        prefix: String,
        authorityConfirmed: Boolean = false,
        authorizedApplicationId: String? = null,
    ): ThreeEndSyncState {
        // The server confirmed the account but gave no membership application. Every bound package
        // is revoked and the state is guest.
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
        // Loaded before the gate is marked, so the binding check below can use it.
        val activeReminder = ThreeEndActiveReminderSource.loadValidSnapshot(appContext, expectedUserId)
        val reminderPackage = activeReminder?.representative
        val fragmentedFlame2 = flame2Series.loadValidManifestSnapshot(expectedUserId)
        // The legacy flame2 package is consulted only when no series is valid.
        val legacyFlame2 = if (fragmentedFlame2 == null) {
            flame2Packages.loadValid(expectedUserId)
        } else {
            null
        }
        // A reminder package without a server binding revokes all packages, not just the reminder.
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
        // Unlike serverUnavailableCached, the inspected availability goes to the gate without
        // checking whether the packages actually load.
        val inspected = ThreeEndOfflinePackageAvailabilityReader.read(appContext, expectedUserId)
        ThreeEndOfflineExecutionGate.markServerUnavailable(inspected)
        if (activeReminder == null) {
            // No active reminder: expired data is cleared and pending runtime work is cancelled.
            ThreeEndActiveReminderSource.clearExpired(appContext, expectedUserId)
            ThreeEndEstablishedReminderRuntime.cancelPendingAndRetainTerminal(appContext)
        } else {
            // optString returns an empty string for a missing key. A blank id skips the binding
            // check, so the reminder lane stays in the gate.
            val applicationId = activeReminder.representative.raw.optString("applicationId")
            val localAuthority = sessions.authorityBinding()?.origin.orEmpty()
            if (applicationId.isNotBlank() &&
                !ThreeEndReminderEventIndex(appContext).hasBinding(
                    authorityOrigin = localAuthority,
                    userId = expectedUserId,
                    applicationId = applicationId,
                    bootCount = ThreeEndEstablishedReminderRuntime.currentBootCount(appContext),
                )
            ) {
                // Withdraws the reminder lane when the index has no matching binding for the
                // current boot.
                ThreeEndOfflineExecutionGate.markServerUnavailable(
                    inspected.copy(
                        reminder = ThreeEndOfflineLaneAvailability(),
                    ),
                )
            }
        }
        // Only stores that did not load are purged of expired data.
        if (fragmentedFlame2 == null) flame2Series.clearExpired(expectedUserId)
        if (legacyFlame2 == null) flame2Packages.clearExpired(expectedUserId)
        ganzhiFrameSeries.clearExpired(expectedUserId)
        // Same level priority as the offline path.
        val level = (reminderPackage?.permissionLevel?.let(::toAccessLevel))
            ?: fragmentedFlame2?.manifest?.permissionLevel?.let(::toAccessLevel)
            ?: legacyFlame2?.permissionLevel?.let(::toAccessLevel)
            ?: AccessLevel.GUEST
        // The package notice comes from the inspected availability, or a generic expired text when
        // nothing is usable.
        val packageNotice = if (inspected.usable) {
            inspected.notice()
        } else {
            "数据包：已到期或尚未下载，请联网更新"
        }
        // The first line carries the caller's prefix; the second carries the package notice.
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

    /**
     * Guest state with no data. The caller's notice comes before the standard expiry text.
     */
    private fun signedOut(notice: String): ThreeEndSyncState = ThreeEndSyncState(
        AccessLevel.GUEST,
        null,
        null,
        "$notice 数据已到期或尚未下载，请联网更新。",
        true,
    )

    /**
     * Decides whether a refresh failure gets the validation notice instead of the error's own
     * text.
     */
    private fun isPackageValidationError(error: Throwable): Boolean {
        val message = error.message
        // Here && binds tighter than ||. The data_package_ prefix counts only for errors that are
        // not ThreeEndApiException, while the other prefixes and the listed messages always count.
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
     * Null or any unrecognized level maps to guest.
     */
    private fun toAccessLevel(value: String?): AccessLevel = when (value) {
        "member" -> AccessLevel.MEMBER
        "advanced" -> AccessLevel.ADVANCED
        "ordinary" -> AccessLevel.ORDINARY
        else -> AccessLevel.GUEST
    }
}

/** Records how long [block] took when it took at least [onlyIfSlowerThanMs]. */
private inline fun <T> ThreeEndUnpackPerfLog.loggedAccountSideLane(
    event: String,
    onlyIfSlowerThanMs: Long = 0L,
    block: () -> T
): T {
    // Monotonic start time, so wall-clock changes do not affect the measurement.
    val started = System.nanoTime()
    // The result or exception of block passes through unchanged.
    return try {
        block()
    } finally {
        // Nanoseconds are truncated to whole milliseconds, so a block shorter than 1 ms records 0.
        val elapsedMs = (System.nanoTime() - started) / 1_000_000L
        // With the default threshold of 0, every run is recorded.
        if (elapsedMs >= onlyIfSlowerThanMs) {
            record(event, elapsedMs)
        }
    }
}
