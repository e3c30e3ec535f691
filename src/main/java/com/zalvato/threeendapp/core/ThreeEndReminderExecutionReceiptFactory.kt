/*
 * Builds reminder execution receipts from a stop request and derives SHA-256 hex identifiers from
 * the request's bucket key. create checks the state, package, provenance flag, provenance policy
 * and account match, and returns null on the first failed check. It then normalizes the timestamp
 * and derives the schedule id and, from that, the request id. acknowledged is create with the
 * state fixed to "acknowledged". immutableBinding is not used by create.
 */
package com.zalvato.threeendapp.core

import java.security.MessageDigest
import java.time.OffsetDateTime
import java.time.ZoneOffset

object ThreeEndReminderExecutionReceiptFactory {
    /** 返回请求的 immutable-replacement 绑定（字段以 \u001F 连接后的 SHA-256 十六进制摘要）。 */
    internal fun immutableBinding(request: ThreeEndReminderStopRequest): String {
        val key = request.bucketKey
        val input = listOf(
            key.authorityOrigin, key.userId, key.applicationId, key.informationNumber,
            key.infoRevision.toString(), key.infoHash, request.eventId, request.contentHash,
            request.sourceStandard, request.engineId,
            request.presentationProfileId, request.profileVersion.toString(), request.profileHash
        ).joinToString("\u001F")
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * scheduleId 包含 packageId 与 deviceIdHash，因此只在同一包、同一设备内有效。
     */
    internal fun scheduleId(
        request: ThreeEndReminderStopRequest,
        deviceIdHash: String
    ): String {
        val key = request.bucketKey
        val input = listOf(
            key.authorityOrigin, key.userId, key.applicationId, key.informationNumber,
            key.infoRevision.toString(), key.infoHash, request.packageId, request.eventId,
            request.contentHash, deviceIdHash
        ).joinToString("\u001F")
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // The "rrs_" prefix makes schedule ids 68 characters long.
        return digest.joinToString("") { "%02x".format(it) }.let { "rrs_$it" }
    }
    fun create(
        authorityOrigin: String, userId: String, request: ThreeEndReminderStopRequest,
        state: String, occurredAt: OffsetDateTime, deviceIdHash: String
    ): ThreeEndReminderExecutionReceipt? {
        if (state !in ThreeEndReminderExecutionReceipt.STATES) return null
        // A blank packageId or legacy provenance yields no receipt.
        if (request.packageId.isBlank() || request.legacyProvenance) return null
        // The request must belong to the same authority and user as the caller.
        if (request.bucketKey.authorityOrigin != authorityOrigin ||
            request.bucketKey.userId != userId) return null
        if (!ThreeEndReminderProvenancePolicy.accepts(request.sourceStandard, request.engineId,
                request.presentationProfileId, request.profileVersion, request.profileHash)
        ) return null
        // A +08:00 time with milliseconds becomes the same instant in UTC with the fraction
        // dropped; when the seconds are zero, toString omits them.
        val occurredAtText = occurredAt.withOffsetSameInstant(ZoneOffset.UTC)
            .withNano(0).toString()
        // The state is part of the request id, so different states for one schedule get distinct
        // ids. Recomputing scheduleId gives the same value because its inputs are unchanged.
        val requestId = ThreeEndReminderExecutionReceipt.deterministicRequestId(
            authorityOrigin,
            userId, request.eventId, state, scheduleId(request, deviceIdHash),
            request.packageId
        )
        return ThreeEndReminderExecutionReceipt(
            authorityOrigin, userId, requestId, request.eventId, state,
            occurredAtText, scheduleId(request, deviceIdHash), request.packageId, deviceIdHash
        )
    }

    fun acknowledged(
        authorityOrigin: String,
        userId: String,
        request: ThreeEndReminderStopRequest,
        occurredAt: OffsetDateTime,
        deviceIdHash: String
    ) = create(
        authorityOrigin,
        userId,
        request,
        "acknowledged",
        occurredAt,
        deviceIdHash
    )
}
