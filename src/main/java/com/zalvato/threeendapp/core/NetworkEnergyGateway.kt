/*
 * Implements the energy gateway by building an API client from the session's base URL on every
 * call, and checks the session against the session store around many of the requests. The calls
 * that save, update or download packages hold NetworkPackageSerialGate.lock, so they run one at a
 * time with every other holder of that shared lock. A runtime location update can also download
 * and activate a true solar candidate that has just become ready. It invalidates business lanes
 * when the location hash changes, and then remembers the confirmed coordinate for the watch.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import com.zalvato.threeendapp.core.watch.ThreeEndWatchLocationCoordinate
import java.time.OffsetDateTime
import org.json.JSONObject

internal class NetworkEnergyGateway(context: Context) : ThreeEndEnergyGateway {
    private val appContext = context.applicationContext
    private val sessions = ThreeEndSessionStore(context)
    /**
     * Unlike the other reads, this one makes no current-session check.
     */
    override fun runtimeLocation(session: ThreeEndSession): JSONObject =
        api(session).runtimeLocation(session.token)

    override fun longResidence(session: ThreeEndSession): JSONObject {
        requireCurrentSession(sessions, session)
        return api(session).longResidence(session.token)
    }

    override fun saveLongResidence(
        session: ThreeEndSession,
        location: JSONObject,
        expectedLocationHash: String,
        replaceManual: Boolean,
    ): JSONObject = synchronized(NetworkPackageSerialGate.lock) {
        requireCurrentSession(sessions, session)
        api(session).saveLongResidence(session.token, location, expectedLocationHash, replaceManual)
    }

    override fun awakeKlineSeries(
        session: ThreeEndSession,
        level: AwakeKlineLevel,
        fromMillis: Long,
        untilMillis: Long,
    ): ThreeEndAwakeKlineSeries {
        requireCurrentSession(sessions, session)
        return api(session).downloadAwakeKlineSeries(
            token = session.token,
            account = session.userId,
            level = level,
            fromMillis = fromMillis,
            untilMillis = untilMillis,
        )
    }

    override fun currentEnergy(session: ThreeEndSession): ThreeEndCurrentEnergy =
        synchronized(NetworkPackageSerialGate.lock) {
            requireCurrentSession(sessions, session)
            // The session is checked both before and after the request, so a change of session
            // during the call is caught on return.
            api(session).currentEnergy(session.token, session.userId).also {
                requireCurrentSession(sessions, session)
            }
        }

    override fun updateRuntimeLocation(
        session: ThreeEndSession,
        location: JSONObject,
        expectedLocationHash: String,
        replaceManual: Boolean,
    ): JSONObject = synchronized(NetworkPackageSerialGate.lock) {
        // No session check comes before the update. The only check comes near the end, under the
        // reminder state coordinator.
        val payload = api(session).updateRuntimeLocationResponse(
            token = session.token,
            location = location,
            expectedLocationHash = expectedLocationHash,
            replaceManual = replaceManual,
        )
        val current = payload.getJSONObject("location")
        val candidate = payload.optJSONObject("locationTrueSolarCandidate")
        // For example, a candidate with state "ready" and generation 7 gives 7. A missing
        // candidate, any other state or a missing generation gives -1, and any result of 0 or less
        // skips the refresh.
        val generation = if (candidate?.optString("state") == "ready") {
            candidate.optLong("generation", -1L)
        } else {
            -1L
        }
        if (generation > 0L) {
            // runCatching swallows every failure in the candidate refresh, including a missing
            // application id or missing bytes, so the location update still returns.
            runCatching {
                val status = api(session).status(session.token)
                ThreeEndContactInterval.recordFromServer(appContext, status.contactIntervalSeconds)
                val applicationId = requireNotNull(status.membershipApplicationId)
                val download = api(session).locationTrueSolarPackage(session.token, generation)
                val bytes = requireNotNull(download.bytes)
                val store = ThreeEndLocationTrueSolarStore(appContext)
                // If reading the previous package fails, it is treated as if there were no
                // previous package, and that forces the lane invalidation below.
                val previous = runCatching { store.active(session.userId, applicationId)?.value }.getOrNull()
                val saved = store.activateCandidate(
                    canonicalBytes = bytes,
                    expectedUserId = session.userId,
                    expectedApplicationId = applicationId,
                    receivedServerTime = OffsetDateTime.parse(download.serverTime).toInstant(),
                    expectedGeneration = generation,
                )
                // Lanes are invalidated when there was no previous package or when its location
                // hash differs from the saved one.
                if (previous == null || !ThreeEndLocationLaneBindingPolicy.sameHash(
                        previous.locationHash,
                        saved.locationHash,
                    )
                ) {
                    ThreeEndPackageRefreshCadence(appContext).invalidateBusinessLanesForLocationChange()
                }
            }
        }
        // The session check runs inside the reminder state coordinator's lock and before the
        // coordinate is remembered.
        ThreeEndReminderStateCoordinator.locked { requireCurrentSession(sessions, session) }
        // The confirmed coordinate, for the watch frames and the geography page.
        ThreeEndWatchLocationCoordinate.remember(appContext, session.userId, current)
        // Returns the location object the server confirmed, not the input location.
        current
    }

    /**
     * The reminder and Flame2 package downloads make no current-session check and only hold the
     * shared lock.
     */
    override fun downloadReminderPackage(session: ThreeEndSession): ThreeEndDataPackage =
        synchronized(NetworkPackageSerialGate.lock) {
            api(session).downloadReminderPackage(session.token, session.userId)
        }

    override fun downloadFlame2Package(session: ThreeEndSession): ThreeEndDataPackage =
        synchronized(NetworkPackageSerialGate.lock) {
            api(session).downloadFlame2Package(session.token, session.userId)
        }

    override fun uploadReminderExecutionReceipt(
        session: ThreeEndSession,
        receipt: ThreeEndReminderExecutionReceipt,
    ) {
        // The receipt must match this session's base URL and user. Otherwise require throws
        // IllegalArgumentException with this message before any network call.
        require(
            receipt.authorityOrigin == session.baseUrl &&
                receipt.userId == session.userId,
        ) { "reminder_receipt_session_binding_invalid" }
        requireCurrentSession(sessions, session)
        api(session).uploadReminderExecutionReceipt(session.token, receipt)
        requireCurrentSession(sessions, session)
    }

    /**
     * Builds a new client from the session's base URL on every call.
     */
    private fun api(session: ThreeEndSession): ThreeEndApiClient = ThreeEndApiClient(session.baseUrl)
}
