/*
 * Declares the server calls the app makes, each scoped by a ThreeEndSession: package downloads,
 * long-residence and runtime location reads, location saves that carry an expected location hash
 * and a replaceManual flag, receipt upload, current energy and kline series.
 */
package com.zalvato.threeendapp.core

import org.json.JSONObject

interface ThreeEndEnergyGateway {
    fun downloadFlame2Package(session: ThreeEndSession): ThreeEndDataPackage
    fun downloadReminderPackage(session: ThreeEndSession): ThreeEndDataPackage
    /**
     * Unless overridden, this reports no long residence by returning null.
     */
    fun longResidence(session: ThreeEndSession): JSONObject? = null
    /**
     * The default throws ThreeEndApiException(404, "not_found"), which threeEndErrorText maps to
     * the generic failure text, since 404 is neither 409 nor in the unavailable set.
     */
    fun saveLongResidence(session: ThreeEndSession, location: JSONObject, expectedLocationHash: String, replaceManual: Boolean): JSONObject =
        throw ThreeEndApiException(404, "not_found")
    fun runtimeLocation(session: ThreeEndSession): JSONObject
    fun updateRuntimeLocation(session: ThreeEndSession, location: JSONObject, expectedLocationHash: String, replaceManual: Boolean): JSONObject
    fun uploadReminderExecutionReceipt(session: ThreeEndSession, receipt: ThreeEndReminderExecutionReceipt)
    fun currentEnergy(session: ThreeEndSession): ThreeEndCurrentEnergy
    /**
     * Returns null unless overridden, so callers must handle a missing series.
     */
    fun awakeKlineSeries(session: ThreeEndSession, level: AwakeKlineLevel, fromMillis: Long, untilMillis: Long): ThreeEndAwakeKlineSeries? = null
}
