package com.zalvato.threeendapp.core

import android.content.Context
import java.time.LocalDateTime

internal class NetworkAccountGateway(
    private val appContext: Context,
    private val sessions: ThreeEndSessionStore,
    private val flame2Versions: ThreeEndFlame2VersionTracker,
) : ThreeEndAccountGateway {
    private fun afterChongGlyphContact(
        session: ThreeEndSession,
        api: ThreeEndApiClient,
        revision: String?,
        heRevision: String?,
    ) {
        val heRecords =
            ThreeEndChongGlyphDisplay.heRecords(appContext).apply {
                markActive(session.userId, heRevision != null)
            }
        // When a he revision is present, the plain glyph path below is skipped entirely.
        if (heRevision != null) {
            ThreeEndChongGlyphDisplay.invalidate()
            // The compareAndSet allows one he fetch at a time, and a contact during a running
            // fetch schedules nothing.
            if (heRecords.needsFetch(session.userId, heRevision) &&
                chongHeGlyphFetchRunning.compareAndSet(false, true)
            ) {
                // The running flag is cleared when the task ends or when it could not be scheduled.
                runCatching {
                    FLAME2_VERSION_EXECUTOR.execute {
                        try {
                            // Fetch errors are swallowed on the executor thread, and the finally
                            // block clears the flag whatever happens.
                            runCatching { fetchChongHeGlyphs(session, api, heRecords) }
                        } finally {
                            chongHeGlyphFetchRunning.set(false)
                        }
                    }
                }.onFailure { chongHeGlyphFetchRunning.set(false) }
            }
            return
        }
        val records = ThreeEndChongGlyphDisplay.records(appContext)
        records.markServerPresence(session.userId, revision != null)
        // Without a server revision, only the display cache is dropped and nothing is fetched.
        if (revision == null) {
            ThreeEndChongGlyphDisplay.invalidate()
            return
        }
        if (records.needsFetch(session.userId, revision)) {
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
            sendChongGlyphReceipt(session, api, records, revision)
        }
    }

    private fun fetchChongHeGlyphs(
        session: ThreeEndSession,
        api: ThreeEndApiClient,
        records: ThreeEndChongHeGlyphRecords,
    ) {
        val response =
            api.downloadChongHeGlyphs(session.token)
                ?.let(ThreeEndChongHeGlyphContract::parseResponse)
                ?: return
        // The download can outlast the session, so a response is dropped if the session has since
        // been replaced and is not applied to another user's records.
        if (!sessions.isCurrent(session)) return
        records.applyResponse(session.userId, response, System.currentTimeMillis())
        ThreeEndChongGlyphDisplay.invalidate()
    }

    private fun fetchChongGlyphs(
        session: ThreeEndSession,
        api: ThreeEndApiClient,
        records: ThreeEndChongGlyphRecords,
    ) {
        val response =
            api.downloadChongGlyphs(session.token)
                ?.let(ThreeEndChongGlyphContract::parseResponse)
                ?: return
        // The session may have changed during the download, so a stale response is discarded
        // before it touches the records.
        if (!sessions.isCurrent(session)) return
        records.applyResponse(session.userId, response, LocalDateTime.now())
        ThreeEndChongGlyphDisplay.invalidate()
        // The receipt is sent only after the response is stored, and it carries the revision the
        // server returned.
        sendChongGlyphReceipt(session, api, records, response.revision)
    }

    private fun sendChongGlyphReceipt(
        session: ThreeEndSession,
        api: ThreeEndApiClient,
        records: ThreeEndChongGlyphRecords,
        revision: String?,
    ) {
        runCatching {
            api.submitChongGlyphReceipt(
                token = session.token,
                revision = revision,
                settingVersion = records.settingVersion(session.userId),
            )
        }.onSuccess {
            // Only a successful submit marks the revision as receipted, so a failed submit leaves
            // it unmarked.
            records.markReceipted(session.userId, revision)
        }
    }

    private fun sendFlame2Receipt(
        session: ThreeEndSession,
        api: ThreeEndApiClient,
        version: Int,
    ) {
        runCatching {
            api.submitFlame2SeriesReceipt(session.token, version)
        }.onSuccess {
            flame2Versions.markReceipted(session.userId, version)
        }
    }

    override fun applyAccess(session: ThreeEndSession): ThreeEndAccessApplication =
        synchronized(NetworkPackageSerialGate.lock) {
            ThreeEndApiClient(session.baseUrl).applyAccess(session.token).also { application ->
                ThreeEndReminderStateCoordinator.locked {
                    requireCurrentSession(sessions, session)
                    // Any state other than "approved" invalidates every bound package, after the
                    // session is checked as current.
                    if (application.state != "approved") invalidateAllBoundPackages(appContext)
                }
            }
        }

    override fun logout(session: ThreeEndSession) {
        ThreeEndApiClient(session.baseUrl).logout(session.token)
    }

    override fun refresh(): ThreeEndSyncState =
        synchronized(NetworkPackageSerialGate.lock) { refreshLocked() }

}
