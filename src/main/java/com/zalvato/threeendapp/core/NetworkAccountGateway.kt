package com.zalvato.threeendapp.core

import android.content.Context
import android.os.SystemClock
import java.time.OffsetDateTime

/** 网络化 ThreeEnd 账户入口。 */
internal class NetworkAccountGateway(context: Context) : ThreeEndAccountGateway {
    private val appContext = context.applicationContext
    private val sessions = ThreeEndSessionStore(context)
    private val reminderPackages = ThreeEndDataPackageStore(context, ThreeEndDataPackageLane.REMINDER)
    private val reminderSeries = ThreeEndReminderSeriesStore(context)
    private val reminderActivation = ThreeEndReminderActivationCoordinator(context)
    private val ganzhiFrameSeries = ThreeEndGanzhiFrameSeriesStore(context)
    internal val flame2Series = ThreeEndFlame2TimelineSeriesStore(context)
    private val flame2Packages = ThreeEndDataPackageStore(context, ThreeEndDataPackageLane.FLAME2)
    private val refreshCadence = ThreeEndPackageRefreshCadence(context)
    private val flame2Versions = ThreeEndFlame2VersionTracker(context)
    private val strongRuleVersions = ThreeEndStrongRuleVersionTracker(context)

    override val defaultBaseUrl: String = "https://api.threeend.example"

    override fun register(baseUrl: String, loginId: String, password: String): ThreeEndSession {
        return ThreeEndApiClient(baseUrl).register(loginId, password)
    }

    override fun login(baseUrl: String, loginId: String, password: String): ThreeEndSession {
        return ThreeEndApiClient(baseUrl).login(loginId, password)
    }

    override fun status(session: ThreeEndSession): ThreeEndAccountStatus {
        val api = ThreeEndApiClient(session.baseUrl)
        // elapsedRealtime is monotonic, so wall-clock changes do not distort the round trip.
        val sentAt = SystemClock.elapsedRealtime()
        val status = api.status(session.token)
        val receivedAt = SystemClock.elapsedRealtime()
        runCatching {
            val serverInstant = OffsetDateTime.parse(status.serverTime).toInstant()
            // The response is assumed to be captured halfway through the round trip. For example,
            // sent at 1000 ms and received at 1400 ms gives 1200 ms. If serverTime fails to parse,
            // anchoring is skipped and status still succeeds.
            val responseCapturedAt = (sentAt + receivedAt) / 2
            ThreeEndServerClock.anchor(serverInstant, responseCapturedAt, appContext)
        }
        // 服务端可用 → 标记离线执行闸门。
        ThreeEndOfflineExecutionGate.markServerAvailable()
        // 服务端在线 → 触发待发回执的回送。
        ThreeEndReminderExecutionReceiptDispatcher.kick(appContext)
        // 联络间隔：记录服务端下发的 contactIntervalSeconds。
        ThreeEndContactInterval.recordFromServer(appContext, status.contactIntervalSeconds)
        if (status.userStatus == "disabled") {
            // Revocation happens under the package serial lock, and only while this session is
            // still current, so a newer session is never revoked.
            synchronized(NetworkPackageSerialGate.lock) {
                if (sessions.isCurrent(session)) sessions.revokeDisabledAccountIfMatches(session)
            }
        } else {
            // Each sync's failure is swallowed so one failing sync does not stop the rest.
            runCatching { afterFlame2VersionContact(session = session, api = api, version = status.flame2SeriesVersion) }
            // 严格同步：随 status 同一次联络同步。
            ThreeEndSu3ExecutionSync.synchronize(appContext, session, api)
            // Su3 目录：随 status 同一次联络同步。
            runCatching { ThreeEndSu3DirectorySync.synchronize(appContext, session, api) }
            runCatching {
                ThreeEndFeedbackSync.afterContact(
                    context = appContext,
                    session = session,
                    api = api,
                    hasUnreadReplies = status.feedbackUnreadReplies,
                )
            }
            runCatching {
                afterStrongRuleVersionContact(
                    session = session,
                    version = status.strongRuleSeriesVersion,
                )
            }
            // 冲/合字形：随同一次联络比对修订号。
            runCatching {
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
                ThreeEndGanzhiGroupSwitch.record(
                    context = appContext,
                    userId = session.userId,
                    visible = status.ganzhiGroupVisible,
                )
            }
            // Flame 基准与会员状态：记录服务端下发值。
            runCatching {
                ThreeEndFlameBaseline.record(
                    context = appContext,
                    userId = session.userId,
                    baseline = status.flameBaseline,
                    membershipActive = status.membershipActive,
                )
            }
        }
        // The status is returned even for a disabled account.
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
        if (version == null) return
        val need = flame2Versions.needsPackage(session.userId, version) ||
            flame2Versions.needsFramePackage(session.userId, version)
        if (need) {
            // Only one refresh runs at a time. If one is already running, this contact is dropped
            // rather than queued.
            if (!flame2VersionRefreshRunning.compareAndSet(false, true)) return
            val submitted = runCatching {
                FLAME2_VERSION_EXECUTOR.execute {
                    try {
                        // The finally clears the flag even if refresh fails.
                        runCatching { refresh() }
                    } finally {
                        flame2VersionRefreshRunning.set(false)
                    }
                }
            }
            // If execute throws, no task will ever clear the flag, so it is cleared here to let
            // later contacts retry.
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
        if (version == null || !strongRuleVersions.needsSeries(session.userId, version)) return
        // This flag is shared with the flame2 refresh, so a running refresh of either kind causes
        // this one to be skipped.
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
        if (submitted.isFailure) flame2VersionRefreshRunning.set(false)
    }

}
