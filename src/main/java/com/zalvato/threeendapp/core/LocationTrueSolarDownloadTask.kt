/*
 * Fetches the session's location true solar package and activates it in the local store, and
 * returns null when the response has no bytes.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

internal class LocationTrueSolarDownloadTask(
    private val api: ThreeEndApiClient,
    private val session: ThreeEndSession,
    private val locationStore: ThreeEndLocationTrueSolarStore,
    private val applicationId: String?,
) : () -> ThreeEndLocationTrueSolarPackage? {
    override fun invoke(): ThreeEndLocationTrueSolarPackage? {
        val download = api.locationTrueSolarPackage(session.token)
        val bytes = download.bytes ?: return null
        // applicationId is checked only after the download, and the server time string must parse
        // as an ISO offset date-time.
        return locationStore.activateCandidate(
            canonicalBytes = bytes,
            expectedUserId = session.userId,
            expectedApplicationId = requireNotNull(applicationId),
            receivedServerTime = OffsetDateTime.parse(download.serverTime).toInstant(),
        )
    }
}
