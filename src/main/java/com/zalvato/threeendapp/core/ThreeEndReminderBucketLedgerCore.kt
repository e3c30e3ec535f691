/*
 * Keeps reminder ledger records in JSON bucket files, one per binding hash, index hash and due
 * time, through the slot storage. read loads a bucket, checks its exact field set, contract
 * version, identity against the key and self-hash, then decodes its records. transact reads, lets
 * the caller edit the list, rejects duplicate identities, re-encodes sorted by identity, hashes
 * and writes back. The shared counters tally loads and writes, with no locking.
 */
package com.zalvato.threeendapp.core

import org.json.JSONArray
import org.json.JSONObject

class ThreeEndReminderBucketLedgerCore(private val storage: ThreeEndReminderSlotStorageCore) {
    data class Counters(var reads: Int = 0, var writes: Int = 0)

    val counters = Counters()

    fun read(key: ThreeEndReminderLedgerBucketKey): List<ThreeEndReminderLedgerRecord> {
        val path = path(key)
        if (!storage.exists(path)) return emptyList()
        /**
         * The read counter rises before validation, so buckets that then fail a check are counted
         * too.
         */
        counters.reads += 1
        val root = JSONObject(storage.readText(path, MAX_BUCKET_BYTES))
        /**
         * Comparing the whole key set rejects both missing and extra fields.
         */
        require(root.keys().asSequence().toSet() == FIELDS) { "reminder_ledger_bucket_fields_invalid" }
        require(root.getString("contractVersion") == CONTRACT_VERSION) { "reminder_ledger_bucket_contract_invalid" }
        require(
            root.getString("bindingHash") == key.bindingHash &&
                root.getString("indexHash") == key.indexHash &&
                root.getLong("dueEpochMillis") == key.dueEpochMillis,
        ) { "reminder_ledger_bucket_identity_invalid" }
        /**
         * The hash is recomputed the way transact makes it, over the root without bucketHash.
         */
        require(root.getString("bucketHash") == storage.canonicalJsonHash(root, "bucketHash")) {
            "reminder_ledger_bucket_hash_invalid"
        }
        val rows = root.getJSONArray("records")
        return (0 until rows.length()).map { decode(rows.getJSONObject(it)) }
    }

    fun transact(
        key: ThreeEndReminderLedgerBucketKey,
        update: (MutableList<ThreeEndReminderLedgerRecord>) -> Unit,
    ): List<ThreeEndReminderLedgerRecord> {
        val records = read(key).toMutableList()
        update(records)
        // The duplicate check runs after update and throws before any write, so the stored bucket
        // stays as it was.
        require(records.map { it.identity }.toSet().size == records.size) {
            "reminder_ledger_bucket_duplicate_identity"
        }
        val rows = JSONArray()
        // Sorting by identity makes the file independent of the order update leaves, so the same
        // records give the same hash.
        records.sortedBy { it.identity }.forEach { rows.put(encode(it)) }
        val root = JSONObject()
            .put("contractVersion", CONTRACT_VERSION)
            .put("bindingHash", key.bindingHash)
            .put("indexHash", key.indexHash)
            .put("dueEpochMillis", key.dueEpochMillis)
            .put("records", rows)
        // The hash covers the bucket contents without the bucketHash field itself.
        root.put("bucketHash", storage.canonicalJsonHash(root, "bucketHash"))
        storage.writeText(path(key), root.toString(), MAX_BUCKET_BYTES, "ledger.bucket_written")
        counters.writes += 1
        // The returned list keeps update's order, not the sorted file order.
        return records
    }

    private fun path(key: ThreeEndReminderLedgerBucketKey): String =
        "three_end/reminder_ledger_v2/${key.bindingHash}/${key.indexHash}/${key.dueEpochMillis}.json"

    private fun encode(value: ThreeEndReminderLedgerRecord): JSONObject = JSONObject()
        .put("identity", value.identity)
        .put("eventId", value.eventId)
        .put("deliveryToken", value.deliveryToken ?: JSONObject.NULL)
        .put("state", value.state)
        .put("payload", value.payload ?: JSONObject.NULL)

    private fun decode(value: JSONObject): ThreeEndReminderLedgerRecord {
        // deliveryToken and payload must be present even when null, which encode writes as
        // JSONObject.NULL.
        require(value.keys().asSequence().toSet() == RECORD_FIELDS) {
            "reminder_ledger_record_fields_invalid"
        }
        return ThreeEndReminderLedgerRecord(
            identity = value.getString("identity"),
            eventId = value.getString("eventId"),
            deliveryToken = value.takeUnless { it.isNull("deliveryToken") }?.getString("deliveryToken"),
            state = value.getString("state"),
            payload = value.takeUnless { it.isNull("payload") }?.getString("payload"),
        )
    }

    companion object {
        private const val CONTRACT_VERSION = "three-reminder-ledger-bucket-v2"
        /**
         * The same 2 MiB cap bounds both reads and writes.
         */
        private const val MAX_BUCKET_BYTES = 2 * 1024 * 1024
        private val FIELDS = setOf(
            "contractVersion",
            "bindingHash",
            "indexHash",
            "dueEpochMillis",
            "records",
            "bucketHash",
        )
        private val RECORD_FIELDS = setOf("identity", "eventId", "deliveryToken", "state", "payload")
    }
}
