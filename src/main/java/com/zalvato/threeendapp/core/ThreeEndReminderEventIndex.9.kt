package com.zalvato.threeendapp.core

import android.os.SystemClock
import java.time.Duration
import java.time.OffsetDateTime

internal object ThreeEndReminderEventIndex {
    private data class Event(
        val ownerKey: String,
        val reminder: ThreeEndEstablishedReminder,
    )

    data class Match(
        val reminder: ThreeEndEstablishedReminder,
        val authority: ThreeEndAPackageAuthority,
        val estimatedServerNow: OffsetDateTime,
        val bucketKey: BucketKey,
    )

    data class PreparedActivation(
        val transactionId: String,
        val packageHash: String,
        val bindingHash: String,
        val infoRevision: Int,
        val oldSlot: Int?,
        val oldHash: String?,
        val newSlot: Int,
        val newHash: String,
        val descriptorHash: String,
    )

    internal data class State(
        val authorityOrigin: String,
        val authority: ThreeEndAPackageAuthority,
        val bindingHash: String,
        val indexHash: String,
        val generationSlot: Int,
        val bucketHashes: List<String>,
        val cursor: Int,
        val serverNow: OffsetDateTime,
        val elapsedRealtime: Long,
        val bootCount: Int,
    ) {
        /**
         * All three must be equal, so a state recorded for another origin, user or application is
         * never reused.
         */
        fun matches(origin: String, userId: String, applicationId: String): Boolean =
            authorityOrigin == origin &&
                authority.userId == userId &&
                authority.applicationId == applicationId

        // Advances the recorded server time by the monotonic time elapsed since it was taken;
        // null if the device rebooted or the elapsed clock went backwards.
        fun estimatedServerNow(expectedBootCount: Int): OffsetDateTime? {
            // elapsedRealtime restarts from zero at each boot, so a reading from another boot
            // cannot be subtracted from the current one.
            if (bootCount != expectedBootCount) return null
            val elapsedDelta = SystemClock.elapsedRealtime() - elapsedRealtime
            if (elapsedDelta < 0L) return null
            // For example, serverNow 10:00:00 stored at elapsed 5000 ms, read at 65000 ms, gives
            // 10:01:00.
            return serverNow.plus(Duration.ofMillis(elapsedDelta))
        }
    }
}
