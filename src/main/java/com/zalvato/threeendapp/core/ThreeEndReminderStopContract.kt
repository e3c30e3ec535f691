/*
 * Carries a reminder stop request through Intent extras and rebuilds it on the other side. put
 * stores every request and bucket field under fixed extra names, and read looks up the same names.
 * Absent extras fall back to empty strings, -1, Long.MIN_VALUE or false, and the validation
 * rejects most of these defaults. read returns null when validation fails or anything throws, so
 * callers get either a fully checked request or nothing.
 */
package com.zalvato.threeendapp.core

import android.content.Intent

object ThreeEndReminderStopContract {
    /**
     * Returns the same intent for chaining. read fetches profileVersion, infoRevision and
     * bucketCursor as Int, bucketDueEpochMillis as Long and stopLegacyProvenance as Boolean. On
     * Android, a stored value of another type yields the default, which for the bucket numbers
     * fails validation.
     */
    fun put(intent: Intent, request: ThreeEndReminderStopRequest): Intent {
        // Bucket fields use unprefixed extra names while request fields use the "stop" prefix. A
        // rename must be made in both put and read.
        val bucket = request.bucketKey
        return intent
            .putExtra("stopEventId", request.eventId)
            .putExtra("stopDeliveryToken", request.deliveryToken)
            .putExtra("stopContentHash", request.contentHash)
            .putExtra("stopSourceStandard", request.sourceStandard)
            .putExtra("stopEngineId", request.engineId)
            .putExtra("stopPresentationProfileId", request.presentationProfileId)
            .putExtra("stopProfileVersion", request.profileVersion)
            .putExtra("stopProfileHash", request.profileHash)
            .putExtra("stopLegacyProvenance", request.legacyProvenance)
            .putExtra("stopPresentationId", request.presentationId)
            .putExtra("stopPresentationHash", request.presentationHash)
            .putExtra("stopPackageId", request.packageId)
            .putExtra("authorityOrigin", bucket.authorityOrigin)
            .putExtra("userId", bucket.userId)
            .putExtra("applicationId", bucket.applicationId)
            .putExtra("informationNumber", bucket.informationNumber)
            .putExtra("infoRevision", bucket.infoRevision)
            .putExtra("infoHash", bucket.infoHash)
            .putExtra("bindingHash", bucket.bindingHash)
            .putExtra("indexHash", bucket.indexHash)
            .putExtra("bucketCursor", bucket.cursor)
            .putExtra("bucketDueEpochMillis", bucket.dueEpochMillis)
    }

    fun read(intent: Intent): ThreeEndReminderStopRequest? = try {
        // Arguments are positional, so their order must follow the BucketKey constructor.
        val bucket = ThreeEndReminderEventIndex.BucketKey(
            intent.getStringExtra("authorityOrigin").orEmpty(),
            intent.getStringExtra("userId").orEmpty(),
            intent.getStringExtra("applicationId").orEmpty(),
            intent.getStringExtra("informationNumber").orEmpty(),
            intent.getIntExtra("infoRevision", -1),
            intent.getStringExtra("infoHash").orEmpty(),
            intent.getStringExtra("bindingHash").orEmpty(),
            intent.getStringExtra("indexHash").orEmpty(),
            intent.getIntExtra("bucketCursor", -1),
            intent.getLongExtra("bucketDueEpochMillis", Long.MIN_VALUE),
        )
        ThreeEndReminderStopRequest(
            eventId = intent.getStringExtra("stopEventId").orEmpty(),
            deliveryToken = intent.getStringExtra("stopDeliveryToken").orEmpty(),
            contentHash = intent.getStringExtra("stopContentHash").orEmpty(),
            sourceStandard = intent.getStringExtra("stopSourceStandard").orEmpty(),
            engineId = intent.getStringExtra("stopEngineId").orEmpty(),
            presentationProfileId = intent.getStringExtra("stopPresentationProfileId").orEmpty(),
            profileVersion = intent.getIntExtra("stopProfileVersion", -1),
            profileHash = intent.getStringExtra("stopProfileHash").orEmpty(),
            bucketKey = bucket,
            legacyProvenance = intent.getBooleanExtra("stopLegacyProvenance", false),
            presentationId = intent.getStringExtra("stopPresentationId").orEmpty(),
            presentationHash = intent.getStringExtra("stopPresentationHash").orEmpty(),
            packageId = intent.getStringExtra("stopPackageId").orEmpty(),
        ).takeIf { request ->
            val key = request.bucketKey
            // Requests with legacyProvenance are always dropped, and the provenance policy must
            // accept them. The presentation pair must be either both empty, or have a non-blank id
            // and a hash of exactly 64 lowercase hex characters. A whitespace id with an empty
            // hash fails both branches. Missing numbers fail through -1 and Long.MIN_VALUE. Any
            // Throwable raised during reading, including from constructors or the policy, also
            // yields null.
            !request.legacyProvenance && ThreeEndReminderProvenancePolicy.accepts(
                request.sourceStandard,
                request.engineId,
                request.presentationProfileId,
                request.profileVersion,
                request.profileHash,
            ) && (
                (request.presentationId.isEmpty() && request.presentationHash.isEmpty()) ||
                    (request.presentationId.isNotBlank() && Regex("^[0-9a-f]{64}$").matches(request.presentationHash))
                ) &&
                request.eventId.isNotBlank() && request.deliveryToken.isNotBlank() &&
                request.contentHash.isNotBlank() && key.authorityOrigin.isNotBlank() &&
                key.userId.isNotBlank() && key.applicationId.isNotBlank() &&
                key.informationNumber.isNotBlank() && key.infoRevision >= 0 &&
                key.infoHash.isNotBlank() && key.bindingHash.isNotBlank() &&
                key.indexHash.isNotBlank() && key.cursor >= 0 &&
                key.dueEpochMillis != Long.MIN_VALUE
        }
    } catch (_: Throwable) { null }
}
