/*
 * Decides whether flame2 execution may run and keeps that answer in a volatile flag read by the
 * require methods. Admission takes the user from a live session or from the authority binding. It
 * reuses a memo while the user, both cache generations and its expiry still match; otherwise it
 * rereads package availability and refreshes the memo. The mark methods only ever set the flag to
 * true, and only an admission attempt clears it. The context-taking require method tries admission
 * only when the flag is false, then throws IllegalArgumentException if execution is still not
 * allowed.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import java.time.OffsetDateTime

object ThreeEndOfflineExecutionGate {
    /** Remembers a successful admission until the package expires or a cache generation changes. */
    data class AdmissionMemo(
        val userId: String,
        val seriesGeneration: Long,
        val legacyGeneration: Long,
        val validUntilEpochMillis: Long,
    )

    @Volatile private var flame2ExecutionAllowed = false
    @Volatile private var admissionMemo: AdmissionMemo? = null

    @JvmStatic
    fun admitCurrentSessionCachedPackage(context: Context): Boolean {
        val appContext = context.applicationContext
        val sessionStore = ThreeEndSessionStore(appContext)
        // An expired session is dropped here, but the authority binding can still supply the user
        // id.
        val session = sessionStore.load()?.takeUnless { it.isExpired() }
        val userId = session?.userId ?: sessionStore.authorityBinding()?.userId
        // Clearing the memo here prevents a later call from reusing another user's admission.
        if (userId.isNullOrBlank()) {
            admissionMemo = null
            flame2ExecutionAllowed = false
            return false
        }
        val seriesGeneration = ThreeEndFlame2TimelineSeriesStore(appContext).activeGeneration()
        val legacyGeneration = ThreeEndDataPackageStore.cacheGeneration(ThreeEndDataPackageLane.FLAME2)
        // A memo hit skips rereading availability from storage.
        if (memoAdmits(admissionMemo, userId, seriesGeneration, legacyGeneration, System.currentTimeMillis())) {
            flame2ExecutionAllowed = true
            return true
        }
        val availability = ThreeEndOfflinePackageAvailabilityReader.readFlame2(appContext, userId)
        flame2ExecutionAllowed = availability.usable
        admissionMemo = if (!availability.usable) {
            null
        } else {
            // If validUntil is null or unparseable, no memo is kept, yet the flag still follows
            // usable, so the next call rereads availability.
            runCatching {
                AdmissionMemo(
                    userId = userId,
                    seriesGeneration = seriesGeneration,
                    legacyGeneration = legacyGeneration,
                    validUntilEpochMillis = OffsetDateTime.parse(requireNotNull(availability.validUntil))
                        .toInstant()
                        .toEpochMilli(),
                )
            }.getOrNull()
        }
        return availability.usable
    }

    internal fun memoAdmits(
        memo: AdmissionMemo?,
        expectedUserId: String,
        seriesGeneration: Long,
        legacyGeneration: Long,
        nowEpochMillis: Long,
    ): Boolean {
        memo ?: return false
        return memo.userId == expectedUserId &&
            memo.seriesGeneration == seriesGeneration &&
            memo.legacyGeneration == legacyGeneration &&
            memo.validUntilEpochMillis > nowEpochMillis
    }

    @JvmStatic
    fun isFlame2ExecutionAllowed(): Boolean = flame2ExecutionAllowed

    fun markServerAvailable() {
        flame2ExecutionAllowed = true
    }

    fun markServerUnavailable(availability: ThreeEndOfflinePackageAvailability) {
        // An unusable package leaves the flag unchanged rather than clearing it.
        if (availability.flame2.usable) {
            flame2ExecutionAllowed = true
        }
    }

    @JvmStatic
    fun requireFlame2ExecutionAllowed(context: Context) {
        if (!flame2ExecutionAllowed) {
            // The boolean result is ignored; the flag that admission sets is checked on the next
            // line.
            admitCurrentSessionCachedPackage(context.applicationContext)
        }
        requireFlame2ExecutionAllowed()
    }

    fun requireFlame2ExecutionAllowed() {
        require(flame2ExecutionAllowed) { "valid_flame2_package_required" }
    }
}
