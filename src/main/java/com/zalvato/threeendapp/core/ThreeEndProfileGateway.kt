/*
 * Declares the profile calls as one interface, where every function takes a ThreeEndSession and
 * most return the server's JSONObject unparsed for the caller to read. The exceptions are
 * jointAnalysis, which returns a ThreeEndJointAnalysisProjection, and dataCalendarUserValues,
 * which returns a list of strings. canPersist is a plain flag with no session. Write calls carry a
 * requestId together with the revision numbers and content hashes the edit was based on.
 */
package com.zalvato.threeendapp.core

import org.json.JSONObject

/** The profile calls of [ThreeEndDataGateway]: uncertainty, schema, directory, saved items, joint analysis, resolve and submit. */
interface ThreeEndProfileGateway {
    fun profileUncertainty(session: ThreeEndSession): JSONObject

    fun reportProfileUncertainty(session: ThreeEndSession, infoRevision: Int, flags: Map<String, Boolean>): JSONObject

    fun myInfoSchema(session: ThreeEndSession): JSONObject

    fun profileDirectory(session: ThreeEndSession): JSONObject

    /**
     * The cursor is nullable, and limit is passed through without any range check at this level.
     */
    fun profileDirectoryPage(session: ThreeEndSession, limit: Int, cursor: String?): JSONObject

    /**
     * jointSlot is nullable, so a role can be assigned without a slot, while expectedRoleVersion
     * is always required.
     */
    fun assignProfileRole(
        session: ThreeEndSession,
        rowKey: String,
        profileRole: String,
        jointSlot: Int?,
        requestId: String,
        expectedRoleVersion: String
    ): JSONObject

    fun archiveProfilesBatch(
        session: ThreeEndSession,
        rowKeys: List<String>,
        requestId: String,
        expectedRoleVersion: String
    ): JSONObject

    fun savedProfileItem(session: ThreeEndSession, saveRevision: Int): JSONObject

    fun profileItem(session: ThreeEndSession, rowKey: String): JSONObject

    fun jointAnalysis(
        session: ThreeEndSession,
        left: ThreeEndJointProfileReference,
        right: ThreeEndJointProfileReference
    ): ThreeEndJointAnalysisProjection

    fun latestMyInfo(session: ThreeEndSession): JSONObject

    fun latestSavedProfile(session: ThreeEndSession): JSONObject

    fun profileHistory(session: ThreeEndSession): JSONObject

    fun resolveProfile(session: ThreeEndSession, content: JSONObject): JSONObject

    fun ganzhiYearOptions(session: ThreeEndSession, ganzhiTime: String): JSONObject

    /**
     * selectedYear is an Int here, while the ganzhiTime and birthPlace strings are passed through
     * as given.
     */
    fun confirmGanzhiTime(session: ThreeEndSession, selectedYear: Int, ganzhiTime: String, birthPlace: String): JSONObject

    val canPersist: Boolean

    fun dataCalendarUserValues(session: ThreeEndSession, displayYear: Int, currentFlowYear: String): List<String>

    /**
     * ganzhiConfirmationId is a required String, unlike the nullable role and slot arguments of
     * saveAndSubmitMyInfo.
     */
    fun saveProfile(
        session: ThreeEndSession,
        content: JSONObject,
        requestId: String,
        baseSaveRevision: Int,
        baseContentHash: String,
        ganzhiConfirmationId: String
    ): JSONObject

    /**
     * Two separate bases travel together: baseSaveRevision and baseSaveContentHash for the saved
     * profile, and baseInfoRevision and baseInfoContentHash for the submitted info. The requested
     * role and joint slot may both be null.
     */
    fun saveAndSubmitMyInfo(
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
    ): JSONObject

    /**
     * Points at an already saved revision by its number and content hash instead of sending
     * content again.
     */
    fun submitSavedMyInfo(
        session: ThreeEndSession,
        rowKey: String,
        saveRevision: Int,
        contentHash: String,
        requestId: String,
        baseInfoRevision: Int,
        baseInfoContentHash: String
    ): JSONObject

    fun submitMyInfo(
        session: ThreeEndSession,
        content: JSONObject,
        requestId: String,
        baseRevision: Int,
        baseContentHash: String
    ): JSONObject
}
