/*
 * Account operations: register or login against a base URL returns a ThreeEndSession, which
 * status, applyAccess and logout then require.
 */
package com.zalvato.threeendapp.core

import org.json.JSONException

interface ThreeEndAccountGateway {
    val defaultBaseUrl: String
    fun refresh(): ThreeEndSyncState

    /**
     * Java callers must catch JSONException here and in login, status and applyAccess.
     */
    @Throws(JSONException::class)
    fun register(baseUrl: String, loginId: String, password: String): ThreeEndSession

    @Throws(JSONException::class)
    fun login(baseUrl: String, loginId: String, password: String): ThreeEndSession

    @Throws(JSONException::class)
    fun status(session: ThreeEndSession): ThreeEndAccountStatus

    @Throws(JSONException::class)
    fun applyAccess(session: ThreeEndSession): ThreeEndAccessApplication

    fun logout(session: ThreeEndSession)
}
