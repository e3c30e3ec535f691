/*
 * Stores one fourteen-field Value as a descriptor tagged with CONTRACT in a single file under the
 * app's files directory, and reads it back. Encoding, the size limit and file access go through
 * ThreeEndReminderSlotStorageCore over ThreeEndReminderAndroidAtomicStorage. On read, a seal
 * without the two ledger fields is still accepted, and its ledger slot and hash are filled from
 * ThreeEndReminderLedgerStorage. Once clearStale removes the file, read returns null.
 */
package com.zalvato.threeendapp.core

import android.content.Context

import org.json.JSONObject

class ThreeEndReminderCommittedPairSeal(context: Context) {
    data class Value(
        val packageSlot: String,
        val indexSlot: Int,
        val transactionId: String,
        val packageHash: String,
        val indexHash: String,
        val ledgerSlot: Int,
        val ledgerHash: String,
        val bindingHash: String,
        val origin: String,
        val userId: String,
        val applicationId: String,
        val informationNumber: String,
        val infoRevision: Int,
        val infoHash: String,
    )

    private val app = context.applicationContext
    private val storage = ThreeEndReminderSlotStorageCore(ThreeEndReminderAndroidAtomicStorage(app.filesDir))
    private val path = "three_end/reminder_committed_pair_v1.json"

    fun write(value: Value) {
        // The linked map keeps the keys in the order shown. read decodes with the same CONTRACT
        // and the FIELDS set, so any key added here must also be added to FIELDS.
        val bytes = storage.encodeDescriptor(CONTRACT, linkedMapOf(
            "packageSlot" to value.packageSlot,
            "indexSlot" to value.indexSlot,
            "transactionId" to value.transactionId,
            "packageHash" to value.packageHash,
            "indexHash" to value.indexHash,
            "bindingHash" to value.bindingHash,
            "ledgerSlot" to value.ledgerSlot,
            "ledgerHash" to value.ledgerHash,
            "origin" to value.origin,
            "userId" to value.userId,
            "applicationId" to value.applicationId,
            "informationNumber" to value.informationNumber,
            "infoRevision" to value.infoRevision,
            "infoHash" to value.infoHash,
        ))
        // MAX_BYTES bounds both this write and the read below. The last argument is the event tag
        // passed to storage.
        storage.write(path, bytes, MAX_BYTES, "pair.seal_written")
    }

    /**
     * Returns true when no seal exists, so an already absent file counts as cleared. Otherwise the
     * result is whatever delete reports.
     */
    fun clearStale(): Boolean = !storage.exists(path) || storage.delete(path, "pair.seal_cleared_after_logout")

    fun read(): Value? {
        if (!storage.exists(path)) return null
        val bytes = storage.read(path, MAX_BYTES)
        // Only the top-level key names are collected, before any decoding, to choose which field
        // set the bytes are decoded against.
        val rawFields = JSONObject(bytes.toString(Charsets.UTF_8)).keys().asSequence().toSet()
        // Legacy seals carry no ledger fields; the ledger slot and hash then come from the ledger storage.
        val legacy = rawFields == LEGACY_FIELDS + setOf("contractVersion", "descriptorHash")
        val fields = storage.decodeDescriptor(bytes, CONTRACT, if (legacy) LEGACY_FIELDS else FIELDS)
        val ledger = if (legacy) ThreeEndReminderLedgerStorage(ThreeEndReminderSlotStorageCore(ThreeEndReminderAndroidAtomicStorage(app.filesDir))) else null
        val ledgerSlot = if (legacy) {
            // A legacy seal cannot be completed without an active ledger slot, so read throws
            // rather than returning a partial Value.
            ledger?.activeSlot() ?: throw IllegalArgumentException("reminder_pair_legacy_ledger_missing")
        } else {
            fields.getValue("ledgerSlot") as Number
        }.toInt()
        val ledgerHash = if (legacy) {
            // requireNotNull throws IllegalArgumentException if the ledger has no hash for that
            // slot.
            requireNotNull(ledger?.slotHash(ledgerSlot))
        } else {
            fields.getValue("ledgerHash") as String
        }
        return Value(
            fields.getValue("packageSlot") as String,
            (fields.getValue("indexSlot") as Number).toInt(),
            fields.getValue("transactionId") as String,
            fields.getValue("packageHash") as String,
            fields.getValue("indexHash") as String,
            ledgerSlot,
            ledgerHash,
            fields.getValue("bindingHash") as String,
            fields.getValue("origin") as String,
            fields.getValue("userId") as String,
            fields.getValue("applicationId") as String,
            fields.getValue("informationNumber") as String,
            (fields.getValue("infoRevision") as Number).toInt(),
            fields.getValue("infoHash") as String,
        )
    }

    companion object {
        private const val CONTRACT = "three-reminder-committed-pair-v1"
        private const val MAX_BYTES = 16_384
        private val FIELDS = setOf("packageSlot", "indexSlot", "transactionId", "packageHash", "indexHash",
            "ledgerSlot", "ledgerHash", "bindingHash", "origin", "userId", "applicationId",
            "informationNumber", "infoRevision", "infoHash")
        private val LEGACY_FIELDS = setOf("packageSlot", "indexSlot", "transactionId", "packageHash",
            "indexHash", "bindingHash", "origin", "userId", "applicationId", "informationNumber",
            "infoRevision", "infoHash")
    }
}
