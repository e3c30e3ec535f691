package com.zalvato.threeendapp.core

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.time.OffsetDateTime

class ThreeEndReminderEventIndex(
    private val appContext: Context,
    private val storageCore: ThreeEndReminderSlotStorageCore
) {
    data class BucketKey(
        val authorityOrigin: String,
        val userId: String,
        val applicationId: String,
        val informationNumber: String,
        val infoRevision: Int,
        val infoHash: String,
        val bindingHash: String,
        val indexHash: String,
        val cursor: Int,
        val dueEpochMillis: Long
    )

    data class ActiveTransactionBinding(
        val transactionId: String?,
        val packageHash: String?,
        val bindingHash: String,
        val authorityOrigin: String,
        val userId: String,
        val applicationId: String,
        val informationNumber: String,
        val infoRevision: Int,
        val infoHash: String,
        val indexHash: String
    )

    // Reads a non-empty index file of at most 2 MiB through the storage core.
    private fun readAtomic(target: File): String {
        /**
         * A missing file, a directory, an empty file or one over the cap all fail with the same
         * error.
         */
        if (!target.isFile || target.length() !in 1L..2097152L) {
            throw IllegalStateException("reminder_index_generation_missing")
        }
        return storageCore.readText(relativeStoragePath(target), 2097152)
    }

    /**
     * Backslashes become forward slashes, so the storage core gets the same path on either
     * separator.
     */
    private fun relativeStoragePath(target: File): String =
        target.toRelativeString(appContext.filesDir).replace('\\', '/')

    private fun stateHash(root: JSONObject): String =
        sha256(root.keys().asSequence().filter { it !in setOf("activeIndexHash", "stateHash") }.sorted().joinToString("\u001f") { "$it=${root.opt(it)}" })

    private fun rethrow(thrown: Throwable): Nothing {
        throw thrown
    }

    private data class Bucket(
        val dueEpochMillis: Long,
        val events: List<Event>
    )

    data class BucketMatch(
        val reminders: List<ThreeEndEstablishedReminder>,
        val authority: ThreeEndAPackageAuthority,
        val estimatedServerNow: OffsetDateTime,
        val key: BucketKey
    )

    companion object
}
