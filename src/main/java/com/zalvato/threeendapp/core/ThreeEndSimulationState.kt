/*
 * Keeps a deduplication table of simulation commands and an outbox of receipts waiting for
 * delivery, all as one versioned JSON document in a key-value store. Each public method takes the
 * class-wide lock, loads a fresh snapshot, changes it in memory and writes the whole document
 * back. A command must be registered before advance can move its state and queue a receipt.
 * Receipts stay in pending until acknowledge removes them by requestId or discardStale drops those
 * whose command expired more than a day ago.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime
import java.time.ZoneOffset

import org.json.JSONArray
import org.json.JSONObject

/**
 * 模拟沙盒单任务持久状态：
 * 去重表（commandId → 内容哈希与状态，上限 64 条；过期超过 24h 且无待投递回执的条目可清理）、
 * 待投递的委托回执 outbox，以及单调序状态机所需的登记。全部经键值存储读写。
 */
class ThreeEndSimulationState(
    private val store: ThreeEndSimulationKeyValueStore,
    private val now: () -> OffsetDateTime = { ThreeEndServerClock.now() },
) {
    /** 所有状态变更经同一把类级锁串行化（调用方每次新建实例），保证状态机与去重表一并更新。 */
    fun register(command: ThreeEndSimulationCommandAdapter.Command): Registration = synchronized(LOCK) {
        // Nothing is cached between calls, so a failed save leaves no change behind; the next call
        // reloads what the store holds.
        val snapshot = load()
        // The same commandId with the same hash counts as a harmless replay; a different hash is a
        // CONFLICT, and neither case writes to the store.
        snapshot.entries.firstOrNull { it.commandId == command.commandId }?.let { existing ->
            return if (existing.contentHash == command.contentHash) Registration.DUPLICATE
            else Registration.CONFLICT
        }
        // Pruning runs only when the table is full, so a stale entry under the cap can stay
        // indefinitely.
        if (snapshot.entries.size >= MAX_ENTRIES) {
            prune(snapshot)
            if (snapshot.entries.size >= MAX_ENTRIES) return Registration.FULL
        }
        // A new entry starts with a null state, which is the "from" state canTransition sees on
        // the first advance.
        snapshot.entries += Entry(
            command.runId, command.commandId, command.contentHash,
            command.expiresAtWall, state = null, issuedAtWall = command.issuedAtWall,
        )
        return if (save(snapshot)) Registration.NEW else Registration.STORE_FAILED
    }

    /** 推进状态机并写入可重放的单调回执；命令未登记、非法跳转或保存失败时返回 null。 */
    fun advance(commandId: String, next: ThreeEndSu3CommandAdapter.ReceiptState): ThreeEndSimulationCommandAdapter.Receipt? = synchronized(LOCK) {
        val snapshot = load()
        val index = snapshot.entries.indexOfFirst { it.commandId == commandId }
        if (index < 0) return null
        val entry = snapshot.entries[index]
        // The transition rules live in ThreeEndSu3CommandAdapter.canTransition; a rejected step
        // changes nothing.
        if (!ThreeEndSu3CommandAdapter.canTransition(entry.state, next)) return null
        val occurredAt = receiptTime(entry)
        val receipt = ThreeEndSimulationCommandAdapter.receipt(
            entry.runId, entry.commandId, entry.contentHash, next, occurredAt,
        )
        // lastOccurredAt is stored so that the next receipt for this command cannot get an earlier
        // time.
        snapshot.entries[index] = entry.copy(state = next, lastOccurredAt = occurredAt)
        // If a receipt with the same requestId is already queued, it is not queued a second time,
        // but the entry's state still moves forward.
        if (snapshot.outbox.none { it.requestId == receipt.requestId }) snapshot.outbox += receipt
        return if (save(snapshot)) receipt else null
    }

    fun stateOf(commandId: String): ThreeEndSu3CommandAdapter.ReceiptState? =
        synchronized(LOCK) { load().entries.firstOrNull { it.commandId == commandId }?.state }

    // toList returns a copy, so callers cannot change the loaded outbox.
    fun pending(): List<ThreeEndSimulationCommandAdapter.Receipt> = synchronized(LOCK) { load().outbox.toList() }

    fun acknowledge(requestId: String): Boolean = synchronized(LOCK) {
        val snapshot = load()
        // Returns false if no receipt has this requestId; the store is not written in that case.
        if (!snapshot.outbox.removeAll { it.requestId == requestId }) return false
        return save(snapshot)
    }

    /** 清除所属命令已过期超过 24h 的待投递回执。返回清除数量（未清除或保存失败时为 0）。 */
    fun discardStale(): Int = synchronized(LOCK) {
        val snapshot = load()
        val threshold = now().minusDays(1)
        // Only receipts whose command still has an entry can be cleared, because prune never
        // deletes an entry that has queued receipts.
        val staleIds = snapshot.entries.filter { it.expiresAtWall.isBefore(threshold) }.map { it.commandId }.toSet()
        val before = snapshot.outbox.size
        snapshot.outbox.removeAll { it.commandId in staleIds }
        val cleared = before - snapshot.outbox.size
        // When no receipt is cleared, no save happens; a failed save also returns 0.
        return if (cleared > 0 && save(snapshot)) cleared else 0
    }

    private fun receiptTime(entry: Entry): OffsetDateTime {
        // 以服务器时钟（UTC、截到秒）为基准，且不早于委托 issuedAt（向上取整到秒）与上一回执时刻，
        // 使同一命令的回执时间单调不减
        val current = now().withOffsetSameInstant(ZoneOffset.UTC).withNano(0)
        // Example: issuedAt 10:00:00.300Z rounds up to 10:00:01Z; if the clock reads 10:00:00.900Z
        // it is cut to 10:00:00Z, so the floor 10:00:01Z is used.
        val floor = listOfNotNull(entry.issuedAtWall?.ceilToSecond(), entry.lastOccurredAt).maxOrNull()
        return if (floor != null && current.isBefore(floor)) floor else current
    }

    /** 向上取整到秒，使换算后的墙钟时间不早于原 OffsetDateTime 所表示的瞬时。 */
    private fun OffsetDateTime.ceilToSecond(): OffsetDateTime {
        val utc = withOffsetSameInstant(ZoneOffset.UTC)
        // 12:00:05.000+02:00 becomes 10:00:05Z unchanged, while 10:00:05.001Z becomes 10:00:06Z.
        return if (utc.nano == 0) utc else utc.withNano(0).plusSeconds(1)
    }

    private fun prune(snapshot: Snapshot) {
        val threshold = now().minusDays(1)
        // An entry is removed only if it expired more than 24 hours ago and none of its receipts
        // is still in the outbox.
        snapshot.entries.removeAll { entry ->
            entry.expiresAtWall.isBefore(threshold) &&
                snapshot.outbox.none { it.commandId == entry.commandId }
        }
    }

    private fun load(): Snapshot {
        // A null read means nothing has been saved yet, so the table starts empty.
        val raw = store.read() ?: return Snapshot(mutableListOf(), mutableListOf())
        val json = JSONObject(raw)
        // Any other version throws IllegalStateException instead of reading a layout it does not
        // know.
        check(json.optInt("v") == 1) { "sim_state_version_invalid" }
        val entries = mutableListOf<Entry>()
        val entriesJson = json.getJSONArray("entries")
        for (i in 0 until entriesJson.length()) {
            val e = entriesJson.getJSONObject(i)
            entries += Entry(
                runId = e.getString("runId"),
                commandId = e.getString("commandId"),
                contentHash = e.getString("contentHash"),
                expiresAtWall = OffsetDateTime.parse(e.getString("expiresAtWall")),
                state = if (e.isNull("state")) null
                    else ThreeEndSu3CommandAdapter.ReceiptState.valueOf(e.getString("state")),
                issuedAtWall = if (e.has("issuedAtWall")) OffsetDateTime.parse(e.getString("issuedAtWall")) else null,
                lastOccurredAt = if (e.has("lastOccurredAt")) OffsetDateTime.parse(e.getString("lastOccurredAt")) else null,
            )
        }
        val outbox = mutableListOf<ThreeEndSimulationCommandAdapter.Receipt>()
        val outboxJson = json.getJSONArray("outbox")
        for (i in 0 until outboxJson.length()) {
            val r = outboxJson.getJSONObject(i)
            outbox += ThreeEndSimulationCommandAdapter.Receipt(
                runId = r.getString("runId"),
                commandId = r.getString("commandId"),
                contentHash = r.getString("contentHash"),
                sequence = r.getLong("sequence"),
                requestId = r.getString("requestId"),
                state = ThreeEndSu3CommandAdapter.ReceiptState.valueOf(r.getString("state")),
                occurredAtWall = r.getString("occurredAtWall"),
            )
        }
        return Snapshot(entries, outbox)
    }

    private fun save(snapshot: Snapshot): Boolean {
        val entriesJson = JSONArray()
        snapshot.entries.forEach { entry ->
            entriesJson.put(JSONObject()
                .put("runId", entry.runId).put("commandId", entry.commandId).put("contentHash", entry.contentHash)
                .put("expiresAtWall", entry.expiresAtWall.toString())
                .put("state", entry.state?.name ?: JSONObject.NULL)
                .apply {
                    entry.issuedAtWall?.let { put("issuedAtWall", it.toString()) }
                    entry.lastOccurredAt?.let { put("lastOccurredAt", it.toString()) }
                })
        }
        val outboxJson = JSONArray()
        snapshot.outbox.forEach { receipt ->
            outboxJson.put(JSONObject()
                .put("runId", receipt.runId).put("commandId", receipt.commandId).put("contentHash", receipt.contentHash)
                .put("sequence", receipt.sequence).put("requestId", receipt.requestId)
                .put("state", receipt.state.name).put("occurredAtWall", receipt.occurredAtWall))
        }
        // The version written here must match the check in load.
        val json = JSONObject().put("v", 1).put("entries", entriesJson).put("outbox", outboxJson).toString()
        // The result of the store write is passed straight back; false is turned into STORE_FAILED
        // or a null receipt by the callers.
        return store.write(json)
    }

    /** 持久去重条目：保留委托签发时刻与上一回执时刻，用于推进状态机时生成单调的回执时间。 */
    private data class Entry(
        val runId: String,
        val commandId: String,
        val contentHash: String,
        val expiresAtWall: OffsetDateTime,
        val state: ThreeEndSu3CommandAdapter.ReceiptState?,
        val issuedAtWall: OffsetDateTime? = null,
        val lastOccurredAt: OffsetDateTime? = null,
    )

    // A mutable copy of the stored document that one locked call works on and then saves as a
    // whole.
    private class Snapshot(
        val entries: MutableList<Entry>,
        val outbox: MutableList<ThreeEndSimulationCommandAdapter.Receipt>,
    )

    enum class Registration { NEW, DUPLICATE, CONFLICT, FULL, STORE_FAILED }

    private companion object {
        /**
         * Cap on deduplication entries; register returns FULL when pruning cannot bring the table
         * below it.
         */
        const val MAX_ENTRIES = 64
        /**
         * Lives in the companion object, so every instance shares this one lock within the
         * process.
         */
        val LOCK = Any()
    }
}
