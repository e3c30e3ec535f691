/*
 * Keeps a file-backed outbox of reminder receipts that must upload in stage order, with every
 * public call serialized on one process-wide lock. observe registers an occurrence owner from a
 * valid scheduled receipt and queues normalized receipts for it, while settleAcknowledged either
 * passes an acknowledgement through observe or records it in the suppression journal. ready and
 * pending hand out queued entries, and markUploaded moves one into the completed id list and
 * raises its owner's uploaded stage. Each call reads and validates the whole snapshot, then
 * rewrites it whole; older layouts are read with their missing sections left empty.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists reminder execution receipts in evidence order: scheduled -> triggered -> acknowledged.
 *
 * The v4 layout stores, besides pending entries and completed request ids, an owner record for each
 * scheduled occurrence and a journal of acknowledgements that were suppressed because their scheduled
 * or triggered evidence was missing or their binding conflicted with the owner's.
 *
 * An owner's binding is immutable: a receipt with a different binding or an impossible lifecycle
 * edge is rejected before any descriptor write.
 */
internal class ThreeEndReminderExecutionReceiptOutbox(private val storage: ThreeEndReminderSlotStorageCore) {
    /**
     * Storage is rooted in the application context's filesDir, so the outbox does not keep a
     * reference to the caller's own context.
     */
    constructor(context: Context) : this(ThreeEndReminderSlotStorageCore(ThreeEndReminderAndroidAtomicStorage(context.applicationContext.filesDir)))
    /**
     * Returns true when the acknowledgement is queued, already covered, or journaled, and false
     * when triggered evidence exists but observe still refused it, or when the journal is full.
     */
    internal fun settleAcknowledged(value: ThreeEndReminderExecutionReceipt, binding: String) = synchronized(LOCK) {
        require(value.state == "acknowledged")
        val snapshot = readLocked()
        // An acknowledgement already journaled for this occurrence and binding returns true
        // without writing.
        if (snapshot.suppressed.any { it.receipt.sameOccurrence(value) && it.binding == binding }) return@synchronized true
        // Kotlin's synchronized is reentrant, so this nested lock does not deadlock; observe
        // writes only when it returns true, so the snapshot read above is still current below.
        if (observe(value, binding)) return@synchronized true
        // The reason is chosen in this order: no owner gives MISSING_SCHEDULED_EVIDENCE, an owner
        // with a different binding gives IMMUTABLE_BINDING_CONFLICT, and a matching owner with no
        // triggered evidence gives MISSING_TRIGGERED_EVIDENCE.
        val owner = snapshot.owners.firstOrNull { it.first.sameOccurrence(value) }
        val reason = if (owner == null) "MISSING_SCHEDULED_EVIDENCE" else if (owner.binding == binding) {
            // The triggered id uses the owner's scheduleId and packageId, as observe's
            // normalization does, so it matches ids that were actually queued.
            val previous = ThreeEndReminderExecutionReceipt.deterministicRequestId(value.authorityOrigin, value.userId, value.eventId, "triggered", owner.first.scheduleId, owner.first.packageId)
            if (owner.uploaded >= 1 || previous in snapshot.completedRequestIds) return@synchronized false
            if (snapshot.pending.any { it.requestId == previous }) return@synchronized false
            "MISSING_TRIGGERED_EVIDENCE"
        } else "IMMUTABLE_BINDING_CONFLICT"
        // The 72-hour window is measured from the receipt's own occurredAt, not from the device
        // clock.
        val now = OffsetDateTime.parse(value.occurredAt)
        // Journal entries older than 72 hours before this receipt are dropped.
        val retained = snapshot.suppressed.filterNot { OffsetDateTime.parse(it.receipt.occurredAt)
                .isBefore(now.minusHours(72L)) }
        // The cap is checked after pruning, so expired entries free room first; the journal shares
        // the 8,192 limit.
        if (retained.size >= ThreeEndReminderExecutionReceiptOutbox.MAX_COMPLETED_REQUESTS) return@synchronized false
        writeLocked(snapshot.copy(suppressed = retained + Suppressed(value, binding, reason)))
        true
    }

    /**
     * Returns true when the receipt is queued or already covered, and false when it is rejected.
     * alarmAt, targetAt and effectUntil are read only when a new owner is created from a scheduled
     * receipt.
     */
    internal fun observe(value: ThreeEndReminderExecutionReceipt, binding: String, alarmAt: OffsetDateTime? = null, targetAt: OffsetDateTime? = null, effectUntil: OffsetDateTime? = null) = synchronized(LOCK) {
        val now = OffsetDateTime.parse(value.occurredAt)
        val snapshot = readLocked()
        // A journaled acknowledgement blocks all later evidence for the same occurrence and
        // binding.
        if (snapshot.suppressed.any { it.receipt.sameOccurrence(value) && it.binding == binding }) return@synchronized false
        // Expired owners are dropped once no pending receipt refers to their occurrence.
        val owners = snapshot.owners.filterNot { owner ->
            now.isAfter(OffsetDateTime.parse(owner.retainUntil)) && snapshot.pending.none { it.sameOccurrence(owner.first) }
        }.toMutableList()
        // Occurrences are matched on origin, user, deviceIdHash and eventId, so a receipt with
        // different schedule or package ids still maps to the existing owner.
        val existing = owners.firstOrNull { it.first.sameOccurrence(value) }
        val owner = existing ?: run {
            // Example: a schedule receipt at 09:50 with alarm 10:00, target 10:30 and effectUntil
            // 11:00 creates an owner kept until 11:00 three days later. The same receipt stamped
            // 10:05 is rejected, because its time is after the alarm.
            if (value.state != "scheduled" || alarmAt == null || targetAt == null || effectUntil == null ||
                now.isAfter(alarmAt) || !targetAt.isAfter(alarmAt) || effectUntil.isBefore(targetAt) ||
                owners.size >= ThreeEndReminderExecutionReceiptOutbox.MAX_COMPLETED_REQUESTS
            ) return@synchronized false
            // A new owner starts with uploaded -1 and lastAt equal to the receipt time. It is
            // added only to the local list, which is persisted by the write at the end.
            Owner(
                value, binding, alarmAt.toString(), targetAt.toString(),
                effectUntil.plusHours(72L).toString(), lastAt = value.occurredAt,
            ).also(owners::add)
        }
        // A binding is fixed once its owner exists; any other binding is rejected.
        if (owner.binding != binding) return@synchronized false
        // A triggered receipt must fall in [alarmAt, targetAt): with alarm 10:00 and target 10:30,
        // a time of 10:00 passes but 10:30 fails.
        if (value.state == "triggered" && (now.isBefore(OffsetDateTime.parse(owner.alarmAt)) || !now.isBefore(OffsetDateTime.parse(owner.targetAt)))) return@synchronized false
        // The request id and ids are rebuilt from the owner's first receipt, so replays of the
        // same stage produce the same requestId and are deduplicated below.
        val normalized = value.copy(
            requestId = ThreeEndReminderExecutionReceipt.deterministicRequestId(value.authorityOrigin, value.userId, value.eventId, value.state, owner.first.scheduleId, owner.first.packageId),
            scheduleId = owner.first.scheduleId, packageId = owner.first.packageId,
        )
        val stage = this.stage(normalized.state)
        // Only an existing owner reaches here with an unknown state, because a new owner requires
        // scheduled.
        if (stage < 0) return@synchronized false
        // A stage already uploaded, completed or queued returns true without writing, so repeated
        // observations do nothing.
        if (owner.uploaded >= stage || normalized.requestId in snapshot.completedRequestIds ||
            snapshot.pending.any { it.requestId == normalized.requestId }
        ) return@synchronized true
        // Receipts older than the owner's last accepted one are refused, which keeps each
        // occurrence's timeline monotonic.
        if (now.isBefore(OffsetDateTime.parse(owner.lastAt))) return@synchronized false
        // The previous stage must be completed or queued unless the owner already uploaded it. For
        // example, an acknowledgement with uploaded 0 needs the triggered id in one of those
        // lists.
        predecessor(normalized)?.takeIf { owner.uploaded < stage - 1 }?.let { previous ->
            if (previous !in snapshot.completedRequestIds && snapshot.pending.none { it.requestId == previous }) return@synchronized false
        }
        if (snapshot.pending.size >= ThreeEndReminderExecutionReceiptOutbox.MAX_COMPLETED_REQUESTS) return@synchronized false
        val updatedOwner = owner.copy(lastAt = value.occurredAt)
        // owner is either the list element found above or the one just appended, so indexOf finds
        // it by data-class equality.
        owners[owners.indexOf(owner)] = updatedOwner
        // One write persists the new pending entry, the pruned owners and the updated owner
        // together.
        writeLocked(snapshot.copy(pending = snapshot.pending + normalized, owners = owners))
        true
    }

    /**
     * State, requestId, scheduleId, packageId and occurredAt play no part in occurrence identity.
     */
    private fun ThreeEndReminderExecutionReceipt.sameOccurrence(other: ThreeEndReminderExecutionReceipt): Boolean =
        authorityOrigin == other.authorityOrigin && userId == other.userId &&
            deviceIdHash == other.deviceIdHash && eventId == other.eventId

    /**
     * Stages are ordered scheduled 0 < triggered 1 < acknowledged 2; an owner's uploaded value of
     * -1 means no stage has been uploaded yet.
     */
    private fun stage(state: String) = when (state) {
        "acknowledged" -> 2
        "triggered" -> 1
        "scheduled" -> 0
        else -> -1
    }

    /**
     * Deduplicates on requestId against both lists but applies no ordering or owner check; it
     * returns false only when the queue is at the cap.
     */
    fun enqueue(value: ThreeEndReminderExecutionReceipt) = synchronized(LOCK) {
        val snapshot = readLocked()
        if (value.requestId in snapshot.completedRequestIds) return@synchronized true
        val pending = snapshot.pending.toMutableList()
        if (pending.any { it.requestId == value.requestId }) return@synchronized true
        if (pending.size >= ThreeEndReminderExecutionReceiptOutbox.MAX_COMPLETED_REQUESTS) return@synchronized false
        pending += value
        writeLocked(snapshot.copy(pending = pending))
        true
    }

    /**
     * The predecessor is derived from the receipt's own scheduleId and packageId; a scheduled
     * receipt has none and goes straight to enqueue, which re-reads the snapshot under the same
     * reentrant lock.
     */
    fun enqueueOrdered(value: ThreeEndReminderExecutionReceipt) = synchronized(LOCK) {
        val snapshot = readLocked()
        val predecessor = predecessor(value)
        if (predecessor != null && predecessor !in snapshot.completedRequestIds &&
            snapshot.pending.none { it.requestId == predecessor }
        ) false else enqueue(value)
    }

    /**
     * Returns null for scheduled and unknown states, because the return inside when leaves the
     * whole function.
     */
    private fun predecessor(value: ThreeEndReminderExecutionReceipt): String? {
        return ThreeEndReminderExecutionReceipt.deterministicRequestId(
            value.authorityOrigin, value.userId, value.eventId,
            when (value.state) {
                "triggered" -> "scheduled"
                "acknowledged" -> "triggered"
                else -> return null
            }, value.scheduleId, value.packageId,
        )
    }

    /**
     * Returns the first entry in queue order for this user that is uploadable now. The owner's
     * uploaded counter can satisfy the check, which still works after the predecessor id is
     * trimmed from the completed list.
     */
    fun ready(authorityOrigin: String, userId: String): ThreeEndReminderExecutionReceipt? = synchronized(LOCK) {
        val snapshot = readLocked()
        snapshot.pending.firstOrNull { value ->
            if (value.authorityOrigin != authorityOrigin || value.userId != userId) return@firstOrNull false
            val predecessor = predecessor(value) ?: return@firstOrNull true
            predecessor in snapshot.completedRequestIds || snapshot.owners.any { owner ->
                owner.first.sameOccurrence(value) && owner.first.packageId == value.packageId &&
                    owner.first.scheduleId == value.scheduleId && owner.uploaded >= stage(value.state) - 1
            }
        }
    }

    fun pending(authorityOrigin: String, userId: String, limit: Int = 16) = synchronized(LOCK) {
        // limit must be 1..16. Unlike ready, this applies no stage-order filter and returns
        // entries in queue order.
        require(limit in 1..ThreeEndReminderExecutionReceiptOutbox.MAX_DRAIN_BATCH); readLocked().pending
            .filter { it.authorityOrigin == authorityOrigin && it.userId == userId }.take(limit)
    }

    /**
     * Only an entry equal in every field is removed; a mismatch leaves storage unchanged and
     * returns false. An id that is already completed returns true.
     */
    fun markUploaded(value: ThreeEndReminderExecutionReceipt) = synchronized(LOCK) {
        val snapshot = readLocked()
        if (value.requestId in snapshot.completedRequestIds) return@synchronized true
        val remaining = snapshot.pending.filterNot { it.requestId == value.requestId && it == value }
        if (remaining.size == snapshot.pending.size) return@synchronized false
        // The id is moved to the end, and the list keeps only the newest 8,192, so adding one to a
        // full list drops the oldest.
        val completed = (snapshot.completedRequestIds.filterNot { it == value.requestId } + value.requestId)
            .takeLast(ThreeEndReminderExecutionReceiptOutbox.MAX_COMPLETED_REQUESTS)
        val owners = snapshot.owners.map { owner ->
            if (owner.first.sameOccurrence(value) && owner.first.packageId == value.packageId && owner.first.scheduleId == value.scheduleId) {
                // maxOf keeps uploaded from going back if an earlier stage is marked after a later
                // one.
                owner.copy(uploaded = maxOf(owner.uploaded, stage(value.state)))
            } else owner
        }
        writeLocked(snapshot.copy(pending = remaining, completedRequestIds = completed, owners = owners))
        true
    }

    /**
     * Counts pending entries for every user.
     */
    fun size() = synchronized(LOCK) { readLocked().pending.size }
    /**
     * A missing file gives an empty snapshot. Any layout or field violation throws
     * IllegalArgumentException, and a file that fails every layout also throws, because the last
     * decode is not caught.
     */
    private fun readLocked(): Snapshot {
        if (!storage.exists(ThreeEndReminderExecutionReceiptOutbox.PATH)) return Snapshot(emptyList(), emptyList())
        val bytes = storage.read(ThreeEndReminderExecutionReceiptOutbox.PATH, ThreeEndReminderExecutionReceiptOutbox.MAX_BYTES)
        // Older layouts are tried in turn: v3, v2, then v1.
        val payload = runCatching { storage.decodeDescriptor(bytes, ThreeEndReminderExecutionReceiptOutbox.CONTRACT, setOf("entries", "completedRequestIds", "owners", "suppressed")) }.getOrElse {
            runCatching { storage.decodeDescriptor(bytes, "three-reminder-execution-receipt-outbox-v3", setOf("entries", "completedRequestIds", "owners")) }.getOrElse {
                runCatching { storage.decodeDescriptor(bytes, ThreeEndReminderExecutionReceiptOutbox.PREVIOUS_CONTRACT, setOf("entries", "completedRequestIds")) }.getOrElse {
                    // A v1 payload returns at once with no completed ids, owners or suppressed
                    // entries.
                    return decodeSnapshot(storage.decodeDescriptor(bytes, ThreeEndReminderExecutionReceiptOutbox.LEGACY_CONTRACT, setOf("entries")), emptyList())
                }
            }
        }
        val completedArray = payload.getValue("completedRequestIds") as? JSONArray ?: throw IllegalArgumentException("reminder_receipt_completed_invalid")
        // Every completed id must match the ID pattern, and the list must be unique and at most
        // 8,192 long.
        val completed = (0 until completedArray.length()).map { index -> completedArray.getString(index)
            .also { require(ThreeEndReminderExecutionReceipt.ID.matches(it)) { "reminder_receipt_completed_invalid" } } }
        require(completed.size <= ThreeEndReminderExecutionReceiptOutbox.MAX_COMPLETED_REQUESTS && completed.distinct().size == completed.size) {
            "reminder_receipt_completed_invalid"
        }
        // A v2 payload has no owners section, so it decodes as an empty array; a section that is
        // present but not an array is rejected.
        val ownersArray = if (payload.containsKey("owners")) payload["owners"] as? JSONArray
        ?: throw IllegalArgumentException("reminder_receipt_owners_invalid") else JSONArray()
        require(ownersArray.length() <= ThreeEndReminderExecutionReceiptOutbox.MAX_COMPLETED_REQUESTS)
        val owners = (0 until ownersArray.length()).map { index ->
            val item = ownersArray.getJSONObject(index)
            // An owner must have exactly these keys, no more and no fewer.
            require(item.keys().asSequence().toSet() == setOf("first", "binding", "alarmAt", "targetAt", "retainUntil", "uploaded", "lastAt"))
            Owner(decode(item.getJSONObject("first")), item.getString("binding"), item.getString("alarmAt"), item.getString("targetAt"), item.getString("retainUntil"), item.getInt("uploaded"), item.getString("lastAt")).also {
                // These checks match observe's creation rules, except that retainUntil only has to
                // follow targetAt; uploaded must be within -1..2.
                require(it.first.state == "scheduled" && ThreeEndReminderExecutionReceipt.HASH.matches(it.binding) &&
                    it.uploaded in -1..2 &&
                    !OffsetDateTime.parse(it.first.occurredAt).isAfter(OffsetDateTime.parse(it.alarmAt)) &&
                    OffsetDateTime.parse(it.targetAt).isAfter(OffsetDateTime.parse(it.alarmAt)) &&
                    OffsetDateTime.parse(it.retainUntil).isAfter(OffsetDateTime.parse(it.targetAt)) && !OffsetDateTime.parse(it.lastAt).isBefore(OffsetDateTime.parse(it.first.occurredAt)))
            }
        }
        // There is at most one owner per occurrence key.
        require(owners.map { listOf(it.first.authorityOrigin, it.first.userId, it.first.deviceIdHash, it.first.eventId) }.distinct().size == owners.size)
        val suppressedArray = if (payload.containsKey("suppressed")) payload["suppressed"] as? JSONArray
        ?: throw IllegalArgumentException("reminder_receipt_suppressed_invalid") else JSONArray()
        require(suppressedArray.length() <= ThreeEndReminderExecutionReceiptOutbox.MAX_COMPLETED_REQUESTS)
        val suppressed = (0 until suppressedArray.length()).map { index ->
            val item = suppressedArray.getJSONObject(index)
            require(item.keys().asSequence().toSet() == setOf("receipt", "binding", "reason"))
            // Journal entries must be acknowledgements with a HASH-shaped binding and one of the
            // three reasons that settleAcknowledged writes.
            Suppressed(decode(item.getJSONObject("receipt")), item.getString("binding"), item.getString("reason")).also {
                require(it.receipt.state == "acknowledged" && ThreeEndReminderExecutionReceipt.HASH.matches(it.binding) &&
                    it.reason in setOf("MISSING_SCHEDULED_EVIDENCE",
                    "MISSING_TRIGGERED_EVIDENCE",
                    "IMMUTABLE_BINDING_CONFLICT"))
            }
        }
        // There is one journal entry per occurrence and binding, the key that settleAcknowledged
        // and observe look up.
        require(suppressed.map { listOf(it.receipt.authorityOrigin, it.receipt.userId, it.receipt.deviceIdHash, it.receipt.eventId, it.binding) }
            .distinct().size == suppressed.size)
        return decodeSnapshot(payload, completed).copy(owners = owners, suppressed = suppressed)
    }
    /**
     * Entries are capped, must have unique request ids, and must not also appear among the
     * completed ids.
     */
    private fun decodeSnapshot(payload: Map<String, Any?>, completed: List<String>): Snapshot {
        val entries = payload.getValue("entries") as? JSONArray ?: throw IllegalArgumentException("reminder_receipt_outbox_invalid")
        require(entries.length() <= ThreeEndReminderExecutionReceiptOutbox.MAX_COMPLETED_REQUESTS) { "reminder_receipt_outbox_too_large" }
        val value = (0 until entries.length()).map { index -> decode(entries.getJSONObject(index)) }
        require(value.map { it.requestId }.toSet().size == value.size) { "reminder_receipt_outbox_duplicate" }
        require(value.none { it.requestId in completed }) { "reminder_receipt_outbox_completion_overlap" }; return Snapshot(value, completed)
    }
    /**
     * The file is always written in the v4 layout with all four sections, so a file read from an
     * older layout is upgraded on its next write.
     */
    private fun writeLocked(snapshot: Snapshot) {
        require(snapshot.pending.size <= ThreeEndReminderExecutionReceiptOutbox.MAX_COMPLETED_REQUESTS) { "reminder_receipt_outbox_too_large" }
        require(snapshot.completedRequestIds.size <= ThreeEndReminderExecutionReceiptOutbox.MAX_COMPLETED_REQUESTS) { "reminder_receipt_completed_invalid" }
        val entries = JSONArray(); snapshot.pending.forEach { entries.put(encode(it)) }
        val completed = JSONArray(); snapshot.completedRequestIds.forEach(completed::put)
        val owners = JSONArray(); snapshot.owners.forEach {
            owners.put(JSONObject().put("first", encode(it.first)).put("binding", it.binding).put("alarmAt", it.alarmAt)
                .put("targetAt", it.targetAt).put("retainUntil", it.retainUntil).put("uploaded", it.uploaded)
                .put("lastAt", it.lastAt))
        }
        val suppressed = JSONArray(); snapshot.suppressed.forEach {
            suppressed.put(JSONObject().put("receipt", encode(it.receipt)).put("binding", it.binding).put("reason", it.reason))
        }
        // The path stays fixed for every layout; the contract string inside the descriptor tells
        // the layouts apart.
        storage.write(ThreeEndReminderExecutionReceiptOutbox.PATH, storage.encodeDescriptor(ThreeEndReminderExecutionReceiptOutbox.CONTRACT,
            mapOf("entries" to entries, "completedRequestIds" to completed, "owners" to owners, "suppressed" to suppressed)),
            ThreeEndReminderExecutionReceiptOutbox.MAX_BYTES, "receipt.outbox_written")
    }
    /**
     * Emits exactly the ENTRY_FIELDS keys, the set that decode demands.
     */
    private fun encode(value: ThreeEndReminderExecutionReceipt) = JSONObject().put("authorityOrigin", value.authorityOrigin)
        .put("userId", value.userId).put("requestId", value.requestId).put("eventId", value.eventId)
        .put("state", value.state).put("occurredAt", value.occurredAt).put("scheduleId", value.scheduleId)
        .put("packageId", value.packageId).put("deviceIdHash", value.deviceIdHash)
    /**
     * Any missing or extra key is rejected before the fields are read.
     */
    private fun decode(value: JSONObject): ThreeEndReminderExecutionReceipt { if (value.keys().asSequence().toSet() != ThreeEndReminderExecutionReceiptOutbox.ENTRY_FIELDS) throw IllegalArgumentException("reminder_receipt_outbox_fields_invalid")
    return ThreeEndReminderExecutionReceipt(
        value.getString("authorityOrigin"),
        value.getString("userId"),
        value.getString("requestId"),
        value.getString("eventId"),
        value.getString("state"),
        value.getString("occurredAt"),
        value.getString("scheduleId"),
        value.getString("packageId"),
        value.getString("deviceIdHash"),
    )
    }
    private data class Snapshot(val pending: List<ThreeEndReminderExecutionReceipt>, val completedRequestIds: List<String>,
        val owners: List<Owner> = emptyList(), val suppressed: List<Suppressed> = emptyList())
    /**
     * first is the scheduled receipt that created the owner. Times are kept as ISO offset strings,
     * and uploaded is the highest stage marked uploaded.
     */
    private data class Owner(val first: ThreeEndReminderExecutionReceipt, val binding: String, val alarmAt: String,
        val targetAt: String, val retainUntil: String,
        val uploaded: Int = -1, val lastAt: String = first.occurredAt)
    private data class Suppressed(val receipt: ThreeEndReminderExecutionReceipt, val binding: String, val reason: String)
    companion object {
        /**
         * MAX_DRAIN_BATCH is the upper bound of pending's limit.
         */
        const val MAX_PENDING = 8_192; const val MAX_DRAIN_BATCH = 16
        /**
         * This cap bounds the pending entries, completed ids, owners and suppressed journal alike.
         */
        const val MAX_COMPLETED_REQUESTS = 8_192
        private const val CONTRACT = "three-reminder-execution-receipt-outbox-v4"
        private const val PREVIOUS_CONTRACT = "three-reminder-execution-receipt-outbox-v2"
        private const val LEGACY_CONTRACT = "three-reminder-execution-receipt-outbox-v1"
        /**
         * 8 MiB limit for both reading and writing the file.
         */
        private const val MAX_BYTES = 8 * 1024 * 1024
        private val ENTRY_FIELDS = setOf(
            "authorityOrigin", "userId", "requestId", "eventId", "state", "occurredAt",
            "scheduleId", "packageId", "deviceIdHash",
        )
        private const val PATH = "three_end/reminder_execution_receipt_outbox_v1.json"
        /**
         * The lock lives in the companion, so it is shared by every instance in the process.
         */
        private val LOCK = Any()
    }
}
