package com.zalvato.threeendapp.core

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.time.OffsetDateTime
import org.json.JSONObject

class ThreeEndReminderEventIndex(context: Context) {
    private val appContext = context.applicationContext

    companion object {
        /**
         * Sharing the coordinator's monitor serializes these reads and writes with the
         * coordinator's own state changes.
         */
        private val LOCK = ThreeEndReminderStateCoordinator.monitor
    }

    fun lookupExactBucket(key: BucketKey, bootCount: Int): BucketMatch? = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        runCatching {
            val state = readState() ?: return@runCatching null
            val now = state.estimatedServerNow(bootCount) ?: return@runCatching null
            if (
                state.authorityOrigin != key.authorityOrigin ||
                state.authority.userId != key.userId ||
                state.authority.applicationId != key.applicationId ||
                state.authority.informationNumber != key.informationNumber ||
                state.authority.infoRevision != key.infoRevision ||
                state.authority.infoHash != key.infoHash ||
                !secureEquals(state.bindingHash, key.bindingHash) ||
                !secureEquals(state.indexHash, key.indexHash) ||
                key.cursor !in state.bucketHashes.indices ||
                key.cursor > state.cursor
            ) return@runCatching null
            // The rebuilt key must equal the caller's key field for field, so a stale
            // dueEpochMillis or other field yields null.
            bucketMatchAt(state, key.cursor, now)?.takeIf { it.key == key }
        }.onFailure { if (it is ThreeEndReminderIndexCorruption) throw it }.getOrNull()
    }

    internal fun validatesPresentationGeneration(presentation: ThreeEndReminderActivePresentation): Boolean =
        synchronized(LOCK) {
            val authority = presentation.authority
            val firstKey = presentation.requests.firstOrNull()?.bucketKey ?: return@synchronized false
            // Every request must share one bucket key. An empty presentation fails at the line
            // above.
            if (presentation.requests.any { it.bucketKey != firstKey }) return@synchronized false
            if (
                authority.indexHash != firstKey.indexHash ||
                authority.bindingHash != firstKey.bindingHash ||
                authority.infoRevision != firstKey.infoRevision ||
                slotHash(authority.indexSlot)?.let { secureEquals(it, authority.indexHash) } != true
            ) {
                return@synchronized false
            }
            val hashes = readGenerationManifest(
                authority.indexSlot,
                authority.indexHash,
                authority.bindingHash,
            )
            if (firstKey.cursor !in hashes.indices) return@synchronized false
            val bucketBytes = readAtomic(
                File(generationDirectory(authority.indexSlot), bucketFile(firstKey.cursor)),
            )
            // The bucket file must match its manifest hash before it is parsed.
            if (!secureEquals(sha256(bucketBytes), hashes[firstKey.cursor])) return@synchronized false
            val bucket = JSONObject(bucketBytes)
            if (bucket.getLong("dueEpochMillis") != firstKey.dueEpochMillis) return@synchronized false
            val events = bucket.getJSONArray("events")
            val byEventId = buildMap {
                for (index in 0 until events.length()) {
                    val event = events.getJSONObject(index)
                    // With a duplicate eventId, the later event overwrites the earlier one.
                    put(event.getString("eventId"), event)
                }
            }
            presentation.requests.all { request ->
                val event = byEventId[request.eventId] ?: return@all false
                event.getString("contentHash") == request.contentHash &&
                    event.optString("sourceStandard") == request.sourceStandard &&
                    event.optString("engineId") == request.engineId &&
                    event.optString("presentationProfileId") == request.presentationProfileId &&
                    event.optInt("profileVersion", 0) == request.profileVersion &&
                    event.optString("profileHash") == request.profileHash
            }
        }

    fun restore(
        authorityOrigin: String,
        userId: String,
        wallServerNow: OffsetDateTime,
        bootCount: Int,
        settledOwnerKeys: Set<String>,
    ): BucketMatch? = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        val state = runCatching { readState() }.getOrNull() ?: return@synchronized null
        if (state.authorityOrigin != authorityOrigin || state.authority.userId != userId) {
            return@synchronized null
        }
        val restored = state.copy(
            cursor = advancedCursor(state, wallServerNow, settledOwnerKeys),
            serverNow = wallServerNow,
            anchorElapsed = SystemClock.elapsedRealtime(),
            bootCount = bootCount,
        )
        // Always persisted, even with an unchanged cursor, so the new
        // serverNow/elapsedRealtime/bootCount anchor replaces the old one.
        mutateActiveState(restored)
        currentBucketMatch(restored, wallServerNow)
    }

    fun reanchorWithoutAdvance(
        authorityOrigin: String,
        userId: String,
        wallServerNow: OffsetDateTime,
        bootCount: Int,
    ): BucketMatch? = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        val state = runCatching { readState() }.getOrNull() ?: return@synchronized null
        if (state.authorityOrigin != authorityOrigin || state.authority.userId != userId) {
            return@synchronized null
        }
        // Re-anchors time only; the cursor is kept as is.
        val anchored = state.copy(
            serverNow = wallServerNow,
            anchorElapsed = SystemClock.elapsedRealtime(),
            bootCount = bootCount,
        )
        mutateActiveState(anchored)
        currentBucketMatch(anchored, wallServerNow)
    }

    fun advanceCompleted(
        authorityOrigin: String,
        userId: String,
        applicationId: String,
        bootCount: Int,
        settledOwnerKeys: Set<String>,
    ): BucketMatch? = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        val state = runCatching { readState() }.getOrNull() ?: return@synchronized null
        if (!state.matches(authorityOrigin, userId, applicationId)) {
            return@synchronized null
        }
        val now = state.estimatedServerNow(bootCount) ?: return@synchronized null
        val nextState = state
            .copy(cursor = advancedCursor(state, now, settledOwnerKeys))
            .also { if (it.cursor != state.cursor) mutateActiveState(it) }
        currentBucketMatch(nextState, now)
    }

    fun advanceBucketCompleted(
        expected: BucketKey,
        bootCount: Int,
        bucketAllTerminal: Boolean,
    ): BucketMatch? = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        // Unlike restore, a failure in readState propagates to the caller here instead of becoming
        // null.
        val state = readState() ?: return@synchronized null
        if (
            !state.matches(
                expected.authorityOrigin,
                expected.userId,
                expected.applicationId,
            ) ||
            state.bindingHash != expected.bindingHash ||
            state.indexHash != expected.indexHash ||
            state.cursor != expected.cursor ||
            !bucketAllTerminal
        ) {
            // On any mismatch, or when the bucket is not fully terminal, nothing is written and
            // the current match is returned unchanged.
            return@synchronized state.estimatedServerNow(bootCount)?.let { currentBucketMatch(state, it) }
        }
        // 只有当前 due 桶全量终态时才推进游标。
        val advanced = state.copy(cursor = minOf(state.cursor + 1, state.bucketHashes.size))
        mutateActiveState(advanced)
        advanced.estimatedServerNow(bootCount)?.let { currentBucketMatch(advanced, it) }
    }

    fun followingBucketDueEpochMillis(key: BucketKey): Long? = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        runCatching {
            val state = readState() ?: return@runCatching null
            if (
                !state.matches(key.authorityOrigin, key.userId, key.applicationId) ||
                state.bindingHash != key.bindingHash ||
                state.indexHash != key.indexHash ||
                state.cursor != key.cursor ||
                state.cursor + 1 >= state.bucketHashes.size
            ) return@runCatching null
            readBucket(state, state.cursor + 1)?.dueEpochMillis
        }.onFailure { if (it is ThreeEndReminderIndexCorruption) throw it }.getOrNull()
    }

    fun completionOutcomeAfterAdvance(
        expected: BucketKey,
        bootCount: Int,
    ): ThreeEndReminderRegistrationOutcome = synchronized(LOCK) {
        ThreeEndReminderActivationReadGate.requireVerifiedPairStructural(appContext)
        val state = readState() ?: return@synchronized ThreeEndReminderRegistrationOutcome.NO_FUTURE_BUCKET
        val now = state.estimatedServerNow(bootCount) ?: return@synchronized ThreeEndReminderRegistrationOutcome.NO_FUTURE_BUCKET
        if (
            !state.matches(
                expected.authorityOrigin,
                expected.userId,
                expected.applicationId,
            ) ||
            state.bindingHash != expected.bindingHash ||
            state.indexHash != expected.indexHash
        ) return@synchronized ThreeEndReminderRegistrationOutcome.NO_FUTURE_BUCKET
        // A bucket that is still current means work remains, so no completion outcome is reported.
        if (currentBucketMatch(state, now) != null) return@synchronized ThreeEndReminderRegistrationOutcome.NO_FUTURE_BUCKET
        if (state.bucketHashes.isEmpty()) return@synchronized ThreeEndReminderRegistrationOutcome.EMPTY_INDEX
        // ALL_TERMINAL requires both that the cursor is past the end and that the caller's key
        // named the last bucket. A caller holding an older key still gets NO_FUTURE_BUCKET.
        if (state.cursor >= state.bucketHashes.size && expected.cursor == state.bucketHashes.lastIndex) {
            ThreeEndReminderRegistrationOutcome.ALL_TERMINAL
        } else {
            ThreeEndReminderRegistrationOutcome.NO_FUTURE_BUCKET
        }
    }

}
