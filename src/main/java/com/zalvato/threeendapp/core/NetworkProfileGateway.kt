/*
 * Forwards each profile request to a ThreeEndApiClient built from the session's base URL, sending
 * the session token with it. Some calls run requireCurrentSession against the local session store
 * before sending anything. The three my-info submission calls run that check only after the
 * response arrives. Those three also hold NetworkPackageSerialGate.lock for the whole call, so
 * they never overlap with each other on that lock. The class keeps no state beyond the session
 * store, reports canPersist as true and supplies no calendar values.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import org.json.JSONObject

internal class NetworkProfileGateway(context: Context) : ThreeEndProfileGateway {
    private val appContext = context.applicationContext
    /**
     * Session store built from the given context; its only use here is as the store passed to
     * requireCurrentSession.
     */
    private val sessions = ThreeEndSessionStore(context)

    /**
     * A new client is made on every call and nothing is cached, so each request goes to the base
     * URL of the session it was given.
     */
    private fun api(session: ThreeEndSession): ThreeEndApiClient {
        return ThreeEndApiClient(session.baseUrl)
    }

    /**
     * The session check runs before the request, so it happens before any network traffic for this
     * call.
     */
    override fun profileUncertainty(session: ThreeEndSession): JSONObject {
        requireCurrentSession(sessions, session)
        return api(session).profileUncertainty(session.token)
    }

    override fun reportProfileUncertainty(
        session: ThreeEndSession,
        infoRevision: Int,
        flags: Map<String, Boolean>
    ): JSONObject {
        // A revision of 0 or below fails with IllegalArgumentException and the message
        // "profile_uncertainty_revision_invalid". This happens before the session check and before
        // any request.
        require(infoRevision > 0) { "profile_uncertainty_revision_invalid" }
        requireCurrentSession(sessions, session)
        return api(session).reportProfileUncertainty(session.token, infoRevision, flags)
    }

    /**
     * Unlike profileUncertainty, this read goes straight to the client with the token and no
     * requireCurrentSession step; the same holds for the other plain reads below.
     */
    override fun myInfoSchema(session: ThreeEndSession): JSONObject {
        return api(session).myInfoSchema(session.token)
    }

    override fun profileDirectory(session: ThreeEndSession): JSONObject {
        return api(session).profileDirectory(session.token)
    }

    /**
     * Same client call as profileDirectory, plus paging; a null cursor is passed through unchanged
     * to the client.
     */
    override fun profileDirectoryPage(session: ThreeEndSession, limit: Int, cursor: String?): JSONObject {
        return api(session).profileDirectory(session.token, limit = limit, cursor = cursor)
    }

    /**
     * The request id and expected role version go to the client exactly as given. No local check
     * runs and no session check runs.
     */
    override fun assignProfileRole(
        session: ThreeEndSession,
        rowKey: String,
        profileRole: String,
        jointSlot: Int?,
        requestId: String,
        expectedRoleVersion: String
    ): JSONObject = api(session).assignProfileRole(
        token = session.token,
        rowKey = rowKey,
        profileRole = profileRole,
        jointSlot = jointSlot,
        requestId = requestId,
        expectedRoleVersion = expectedRoleVersion
    )

    /**
     * The row keys are forwarded as given; an empty list or duplicate keys are not filtered here.
     */
    override fun archiveProfilesBatch(
        session: ThreeEndSession,
        rowKeys: List<String>,
        requestId: String,
        expectedRoleVersion: String
    ): JSONObject = api(session).archiveProfilesBatch(
        token = session.token,
        rowKeys = rowKeys,
        requestId = requestId,
        expectedRoleVersion = expectedRoleVersion
    )

    override fun savedProfileItem(session: ThreeEndSession, saveRevision: Int): JSONObject {
        return api(session).savedProfileItem(session.token, saveRevision)
    }

    override fun profileItem(session: ThreeEndSession, rowKey: String): JSONObject {
        return api(session).profileItem(session.token, rowKey)
    }

    /**
     * The only call here that also sends session.userId, and it returns a typed projection rather
     * than raw JSON.
     */
    override fun jointAnalysis(
        session: ThreeEndSession,
        left: ThreeEndJointProfileReference,
        right: ThreeEndJointProfileReference
    ): ThreeEndJointAnalysisProjection {
        return api(session).jointAnalysis(session.token, session.userId, left, right)
    }

    override fun latestMyInfo(session: ThreeEndSession): JSONObject {
        return api(session).latestMyInfo(session.token)
    }

    override fun latestSavedProfile(session: ThreeEndSession): JSONObject {
        return api(session).latestSavedProfile(session.token)
    }

    override fun profileHistory(session: ThreeEndSession): JSONObject {
        return api(session).profileHistory(session.token)
    }

    override fun resolveProfile(session: ThreeEndSession, content: JSONObject): JSONObject {
        return api(session).resolveProfile(session.token, content)
    }

    override fun ganzhiYearOptions(
        session: ThreeEndSession,
        ganzhiTime: String
    ): JSONObject {
        return api(session).ganzhiYearOptions(session.token, ganzhiTime)
    }

    override fun confirmGanzhiTime(
        session: ThreeEndSession,
        selectedYear: Int,
        ganzhiTime: String,
        birthPlace: String
    ): JSONObject {
        return api(session).confirmGanzhiTime(
            token = session.token,
            selectedYear = selectedYear,
            ganzhiTime = ganzhiTime,
            birthPlace = birthPlace
        )
    }

    /**
     * Fixed at true for this network-backed gateway.
     */
    override val canPersist: Boolean = true

    /**
     * Returns an empty list for every input; none of the arguments are read.
     */
    override fun dataCalendarUserValues(
        session: ThreeEndSession,
        displayYear: Int,
        currentFlowYear: String
    ): List<String> = emptyList()

    /**
     * Not under NetworkPackageSerialGate.lock and has no session check, unlike the three submit
     * paths below.
     */
    override fun saveProfile(
        session: ThreeEndSession,
        content: JSONObject,
        requestId: String,
        baseSaveRevision: Int,
        baseContentHash: String,
        ganzhiConfirmationId: String
    ): JSONObject {
        return api(session).saveProfile(
            token = session.token,
            content = content,
            requestId = requestId,
            baseSaveRevision = baseSaveRevision,
            baseContentHash = baseContentHash,
            ganzhiConfirmationId = ganzhiConfirmationId
        )
    }

    /**
     * The whole request runs while holding the shared lock. requireCurrentSession runs in also,
     * after the server has already answered, so the request is sent even if the session changed
     * meanwhile. The response is handed back only after that check has run.
     */
    override fun saveAndSubmitMyInfo(
        session: ThreeEndSession,
        rowKey: String,
        content: JSONObject,
        requestId: String,
        baseSaveRevision: Int,
        baseSaveContentHash: String,
        baseInfoRevision: Int,
        baseInfoContentHash: String,
        ganzhiConfirmationId: String,
        requestedProfileRole: String?,
        requestedJointSlot: Int?
    ): JSONObject = synchronized(NetworkPackageSerialGate.lock) {
        api(session).saveAndSubmitMyInfo(
            token = session.token,
            rowKey = rowKey,
            content = content,
            requestId = requestId,
            baseSaveRevision = baseSaveRevision,
            baseSaveContentHash = baseSaveContentHash,
            baseInfoRevision = baseInfoRevision,
            baseInfoContentHash = baseInfoContentHash,
            ganzhiConfirmationId = ganzhiConfirmationId,
            requestedProfileRole = requestedProfileRole,
            requestedJointSlot = requestedJointSlot
        ).also { requireCurrentSession(sessions, session) }
    }

    /**
     * Same lock-then-check order as saveAndSubmitMyInfo. The save is identified by saveRevision
     * and contentHash rather than by sending content.
     */
    override fun submitSavedMyInfo(
        session: ThreeEndSession,
        rowKey: String,
        saveRevision: Int,
        contentHash: String,
        requestId: String,
        baseInfoRevision: Int,
        baseInfoContentHash: String
    ): JSONObject = synchronized(NetworkPackageSerialGate.lock) {
        api(session).submitSavedMyInfo(
            token = session.token,
            rowKey = rowKey,
            saveRevision = saveRevision,
            contentHash = contentHash,
            requestId = requestId,
            baseInfoRevision = baseInfoRevision,
            baseInfoContentHash = baseInfoContentHash
        ).also { requireCurrentSession(sessions, session) }
    }

    /**
     * Same lock-then-check order; the base revision and hash go to the client unchanged.
     */
    override fun submitMyInfo(
        session: ThreeEndSession,
        content: JSONObject,
        requestId: String,
        baseRevision: Int,
        baseContentHash: String
    ): JSONObject = synchronized(NetworkPackageSerialGate.lock) {
        api(session).submitMyInfo(
            token = session.token,
            content = content,
            requestId = requestId,
            baseRevision = baseRevision,
            baseContentHash = baseContentHash
        ).also { requireCurrentSession(sessions, session) }
    }
}
