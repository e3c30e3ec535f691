package com.zalvato.threeendapp.core

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Client-side state for the in-app feedback conversation: a user-scoped
 * SharedPreferences JSON document holding the outbox of messages, the
 * received replies and the read bookkeeping. A message that could not be
 * sent stays PENDING in the outbox until it is sent or rejected.
 */
object ThreeEndFeedback {

    const val DAILY_LIMIT = 200
    const val TEXT_MAX = 100
    private const val MAX_OUTBOX_KEPT = 50
    private const val MAX_REPLIES_KEPT = 200
    const val PREFS = "three_end_feedback_v1"

    /** Quota is per Asia/Shanghai natural day. */
    val LIMIT_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

    enum class Satisfaction(val wire: String, val label: String) {
        SATISFIED("satisfied", "满意"),
        NEUTRAL("neutral", "一般"),
        UNSATISFIED("unsatisfied", "不满意");

        companion object {
            /**
             * Null or an unrecognised wire value gives null, which reads as a text-only
             * submission.
             */
            fun fromWire(value: String?): Satisfaction? = values().firstOrNull { it.wire == value }
        }
    }

    /** PENDING -> SENT | REJECTED. */
    enum class SendState { PENDING, SENT, REJECTED }

    data class Outgoing(
        val clientMessageId: String,
        val userId: String,
        /** null = text-only submission. */
        val satisfaction: Satisfaction?,
        /** already trimmed and ≤ [TEXT_MAX] unicode code points */
        val text: String,
        val createdAtMs: Long,
        /** JSON object string; `"{}"` when there are no attachments. */
        val attachments: String,
        val state: SendState = SendState.PENDING,
        /** server-assigned message id once sent. */
        val serverId: Long? = null,
        val rejectReason: String? = null,
    )

    /** One reply in the feedback conversation. */
    data class Reply(
        val id: Long,
        val messageId: Long,
        val kind: String,
        val text: String,
        val createdAt: String,
    )

    data class State(
        val outbox: List<Outgoing> = emptyList(),
        /** deduped by id, ascending, capped at [MAX_REPLIES_KEPT] */
        val replies: List<Reply> = emptyList(),
        /** reply ids that have already been seen. */
        val seenReplyIds: Set<Long> = emptySet(),
        /** reply ids marked seen whose read is not yet confirmed via [confirmRead]. */
        val pendingReadIds: Set<Long> = emptySet(),
        /** Last server unread count recorded at a contact. */
        val lastServerUnread: Int = 0,
        /** The server unread count a pull was last recorded at; -1 until the first. */
        val pulledAtServerUnread: Int = -1,
        /** Last remaining-today quota hint from the server. */
        val serverRemainingToday: Int? = null,
        /** Shanghai date (yyyy-MM-dd) the server hint above was observed on. A
         *  hint from another day is ignored. */
        val serverRemainingDay: String? = null,
        /** Epoch-ms of the last contact. */
        val lastContactAtMs: Long? = null,
    ) {
        /**
         * A reply counts as unread until its id is in seenReplyIds, whether or not its read is
         * confirmed.
         */
        val unreadReplies: List<Reply> get() = replies.filter { it.id !in seenReplyIds }
        val hasUnread: Boolean get() = unreadReplies.isNotEmpty()
        val pending: List<Outgoing> get() = outbox.filter { it.state == SendState.PENDING }
    }

    /** True when a message has a satisfaction rating or non-blank text. */
    fun canSubmit(satisfaction: Satisfaction?, text: String): Boolean =
        satisfaction != null || text.trim().isNotEmpty()

    /** Length in unicode code points. */
    fun codePointLength(text: String): Int = text.codePointCount(0, text.length)

    /**
     * Trims first, then cuts on a code point boundary so a surrogate pair is never split. 101 code
     * points become the first 100.
     */
    fun normalizeText(text: String): String {
        val trimmed = text.trim()
        if (codePointLength(trimmed) <= TEXT_MAX) return trimmed
        val end = trimmed.offsetByCodePoints(0, TEXT_MAX)
        return trimmed.substring(0, end)
    }

    /**
     * Gives an ISO yyyy-MM-dd date in Shanghai time. 16:00 UTC already falls on the next Shanghai
     * day.
     */
    fun dayOf(epochMs: Long): String =
        Instant.ofEpochMilli(epochMs).atZone(LIMIT_ZONE).toLocalDate().toString()

    /**
     * Best-known remaining quota for today: the local tally, capped by the
     * server's hint for the same day minus today's still-pending messages.
     */
    fun remainingToday(state: State, userId: String, nowMs: Long): Int {
        val day = dayOf(nowMs)
        val localSent = state.outbox.count {
            it.userId == userId && it.state != SendState.REJECTED && dayOf(it.createdAtMs) == day
        }
        // Rejected messages give their slot back, but pending ones count as used. With 3
        // non-rejected today, local is 197.
        val local = (DAILY_LIMIT - localSent).coerceAtLeast(0)
        // A hint only answers for the day it was observed on; a previous day's
        // value is treated as unknown so the local tally leads after rollover.
        val server = state.serverRemainingToday.takeIf { state.serverRemainingDay == day }
        // Pending messages may not have reached the server yet, so the server hint cannot include
        // them. With a hint of 190 and 2 pending, the result is min(197, 188) = 188.
        val unknownLocalReservation = state.outbox.count {
            it.userId == userId && it.state == SendState.PENDING && dayOf(it.createdAtMs) == day
        }
        // The result is never negative, and a hint can only lower the local figure.
        return if (server == null) local else minOf(local, (server - unknownLocalReservation).coerceAtLeast(0))
    }

    sealed class EnqueueResult {
        data class Queued(val item: Outgoing, val state: State) : EnqueueResult()
        object Empty : EnqueueResult()
        object LimitReached : EnqueueResult()
    }

    /** Pure enqueue: validation + daily cap, no IO. */
    fun enqueue(
        state: State,
        userId: String,
        satisfaction: Satisfaction?,
        text: String,
        attachments: org.json.JSONObject,
        nowMs: Long,
        clientMessageId: String = UUID.randomUUID().toString(),
    ): EnqueueResult {
        // Normalizing before canSubmit makes whitespace-only text with no rating Empty. That check
        // runs before the quota check.
        val normalized = normalizeText(text)
        if (!canSubmit(satisfaction, normalized)) return EnqueueResult.Empty
        if (remainingToday(state, userId, nowMs) <= 0) return EnqueueResult.LimitReached
        val item = Outgoing(
            clientMessageId = clientMessageId,
            userId = userId,
            satisfaction = satisfaction,
            text = normalized,
            createdAtMs = nowMs,
            attachments = attachments.toString(),
        )
        // The new item is appended before trimming, so it is always kept as a pending entry.
        return EnqueueResult.Queued(item, state.copy(outbox = trimOutbox(state.outbox + item)))
    }

    fun markSent(
        state: State,
        clientMessageId: String,
        serverId: Long,
        remainingToday: Int?,
        nowMs: Long,
    ): State = state.copy(
        outbox = state.outbox.map {
            // An unknown id leaves the outbox as is, but the quota hint is still recorded.
            if (it.clientMessageId == clientMessageId) {
                it.copy(state = SendState.SENT, serverId = serverId)
            } else it
        },
        // Keep the newest quota hint, stamped with the day it was observed.
        serverRemainingToday = remainingToday ?: state.serverRemainingToday,
        serverRemainingDay = if (remainingToday != null) dayOf(nowMs) else state.serverRemainingDay,
    )

    /** Marks the message rejected with [reason]. */
    fun markRejected(state: State, clientMessageId: String, reason: String, nowMs: Long): State =
        state.copy(
            outbox = state.outbox.map {
                if (it.clientMessageId == clientMessageId) {
                    it.copy(state = SendState.REJECTED, rejectReason = reason)
                } else it
            },
            // A daily-limit rejection pins today's remaining quota to zero.
            serverRemainingToday = if (reason == "feedback_daily_limit") 0 else state.serverRemainingToday,
            serverRemainingDay =
                if (reason == "feedback_daily_limit") dayOf(nowMs) else state.serverRemainingDay,
        )

    fun mergeReplies(state: State, incoming: List<Reply>): State {
        if (incoming.isEmpty()) return state
        val byId = LinkedHashMap<Long, Reply>()
        // Later puts win, so an incoming reply replaces a stored one with the same id.
        for (reply in state.replies + incoming) byId[reply.id] = reply
        // Sorting by id and taking the last entries keeps the highest ids when over the cap.
        val merged = byId.values.sortedBy { it.id }.takeLast(MAX_REPLIES_KEPT)
        val kept = merged.map { it.id }.toSet()
        return state.copy(
            replies = merged,
            // Drop seen ids whose replies are no longer kept.
            seenReplyIds = state.seenReplyIds.filterTo(mutableSetOf()) { it in kept },
        )
    }

    /** Marks all unread replies as seen and queues them as pending read receipts. */
    fun markAllSeen(state: State): State {
        // Ids are added to both sets together, so a pending read is always also seen locally.
        val unreadIds = state.unreadReplies.map { it.id }
        if (unreadIds.isEmpty()) return state
        return state.copy(
            seenReplyIds = state.seenReplyIds + unreadIds,
            // Owe the server these read receipts until they are confirmed.
            pendingReadIds = state.pendingReadIds + unreadIds,
        )
    }

    /** Drop [ids] from the unconfirmed-read set once the server acknowledged them. */
    fun confirmRead(state: State, ids: Set<Long>): State =
        state.copy(pendingReadIds = state.pendingReadIds - ids)

    /**
     * Records a contact at [nowMs] with the server's [serverUnread] count.
     * Returns the new state plus whether a fresh pull is owed.
     */
    fun afterContact(
        state: State,
        serverUnread: Int?,
        nowMs: Long,
    ): Pair<State, Boolean> {
        val next = state.copy(
            lastServerUnread = serverUnread ?: state.lastServerUnread,
            lastContactAtMs = nowMs,
        )
        // A pull is only owed for an unpulled POSITIVE unread. Re-pulling the
        // same count is pointless; a null count never says anything is new.
        val pullOwed = serverUnread != null && serverUnread > 0 &&
            serverUnread != state.pulledAtServerUnread
        return next to pullOwed
    }

    /** Record that a pull was made at [serverUnread]. */
    fun markPulled(state: State, serverUnread: Int): State =
        state.copy(pulledAtServerUnread = serverUnread)

    /** Caps the outbox by dropping the earliest non-pending entries; pending ones are always kept. */
    private fun trimOutbox(items: List<Outgoing>): List<Outgoing> {
        // Pending entries are never dropped, so the result can stay above MAX_OUTBOX_KEPT when
        // more than that many are pending.
        if (items.size <= MAX_OUTBOX_KEPT) return items
        val overflow = items.size - MAX_OUTBOX_KEPT
        var dropped = 0
        // Drops entries in list order, oldest appended first. With 52 entries the first 2
        // non-pending entries go, even if they sit behind pending ones.
        return items.filter {
            if (dropped < overflow && it.state != SendState.PENDING) {
                dropped++
                false
            } else true
        }
    }

    // region JSON persistence

    fun encode(state: State): String {
        val root = JSONObject()
        val outbox = JSONArray()
        for (item in state.outbox) {
            outbox.put(
                JSONObject()
                    .put("clientMessageId", item.clientMessageId)
                    .put("userId", item.userId)
                    .put("satisfaction", item.satisfaction?.wire ?: JSONObject.NULL)
                    .put("text", item.text)
                    .put("createdAtMs", item.createdAtMs)
                    .put("attachments", item.attachments)
                    .put("state", item.state.name)
                    .put("serverId", item.serverId ?: JSONObject.NULL)
                    .put("rejectReason", item.rejectReason ?: JSONObject.NULL),
            )
        }
        root.put("outbox", outbox)
        val replies = JSONArray()
        for (reply in state.replies) replies.put(encodeReply(reply))
        root.put("replies", replies)
        // Ids are sorted so the same state always encodes to the same string.
        root.put("seen", JSONArray(state.seenReplyIds.sorted()))
        root.put("pendingRead", JSONArray(state.pendingReadIds.sorted()))
        root.put("lastServerUnread", state.lastServerUnread)
        root.put("pulledAtServerUnread", state.pulledAtServerUnread)
        root.put("serverRemainingToday", state.serverRemainingToday ?: JSONObject.NULL)
        root.put("serverRemainingDay", state.serverRemainingDay ?: JSONObject.NULL)
        root.put("lastContactAtMs", state.lastContactAtMs ?: JSONObject.NULL)
        return root.toString()
    }

    fun decode(raw: String?): State {
        if (raw.isNullOrBlank()) return State()
        // Broken JSON at the root level yields an empty State. Only individual entries further
        // down are skipped.
        return runCatching {
            val root = JSONObject(raw)
            // A single corrupt outbox entry must not throw away the whole
            // pending queue — skipping it is recoverable, zeroing it is not.
            val outbox = root.optJSONArray("outbox").objects().mapNotNull { o ->
                runCatching {
                    // Any entry missing clientMessageId, userId or createdAtMs is skipped, as is
                    // one with an unknown state name, because valueOf throws.
                    Outgoing(
                        clientMessageId = o.getString("clientMessageId"),
                        userId = o.getString("userId"),
                        satisfaction = Satisfaction.fromWire(o.optNullableString("satisfaction")),
                        text = o.optString("text"),
                        createdAtMs = o.getLong("createdAtMs"),
                        // Entries without attachments default to an empty object.
                        attachments = o.optString("attachments", "{}"),
                        state = SendState.valueOf(o.optString("state", "PENDING")),
                        serverId = if (o.isNull("serverId")) null else o.optLong("serverId"),
                        rejectReason = o.optNullableString("rejectReason"),
                    )
                }.getOrNull()
            }
            val replies = root.optJSONArray("replies").objects().mapNotNull { decodeReply(it) }
            val seen = root.optJSONArray("seen").longs().toSet()
            val pendingRead = root.optJSONArray("pendingRead").longs().toSet()
            State(
                outbox = outbox,
                replies = replies,
                seenReplyIds = seen,
                pendingReadIds = pendingRead,
                lastServerUnread = root.optInt("lastServerUnread", 0),
                pulledAtServerUnread = root.optInt("pulledAtServerUnread", -1),
                serverRemainingToday =
                    if (root.isNull("serverRemainingToday")) null else root.optInt("serverRemainingToday"),
                serverRemainingDay = root.optNullableString("serverRemainingDay"),
                lastContactAtMs =
                    if (root.isNull("lastContactAtMs")) null else root.optLong("lastContactAtMs"),
            )
        }.getOrElse { State() }
    }

    @Throws(JSONException::class)
    fun encodeReply(reply: Reply): JSONObject =
        JSONObject()
            .put("id", reply.id)
            .put("messageId", reply.messageId)
            .put("kind", reply.kind)
            .put("text", reply.text)
            .put("createdAt", reply.createdAt)

    /**
     * id and text are required. A reply without them is dropped rather than failing the whole
     * decode.
     */
    fun decodeReply(json: JSONObject): Reply? = runCatching {
        Reply(
            id = json.getLong("id"),
            messageId = json.optLong("messageId"),
            kind = json.optString("kind", "auto"),
            text = json.getString("text"),
            createdAt = json.optString("createdAt"),
        )
    }.getOrNull()

    private fun JSONArray?.objects(): List<JSONObject> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { optJSONObject(it) }
    }

    private fun JSONArray?.longs(): List<Long> {
        if (this == null) return emptyList()
        // optLong yields 0 for an entry that is not a number, so a bad id becomes 0 rather than
        // being skipped.
        return (0 until length()).map { optLong(it) }
    }

    /**
     * Missing keys and JSON null both map to null, unlike optString, which would return an empty
     * string or the text "null".
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (has(key) && !isNull(key)) optString(key) else null

    // endregion

    // region Store

    interface Store {
        fun read(userId: String): State
        fun write(userId: String, state: State): Boolean
    }

    class PreferencesStore(context: Context) : Store {
        private val prefs: SharedPreferences = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        override fun read(userId: String): State = decode(prefs.getString(key(userId), null))

        /**
         * commit() writes synchronously and returns false if the write failed.
         */
        override fun write(userId: String, state: State): Boolean =
            prefs.edit().putString(key(userId), encode(state)).commit()

        private fun key(userId: String) = "state_$userId"
    }

    private val LOCK = Any()

    /**
     * The whole read, block and write sequence runs under one process-wide lock, so concurrent
     * updates cannot lose each other's changes. The block should stay pure and quick. The Boolean
     * from write is discarded here.
     */
    fun <T> update(context: Context, userId: String, block: (State) -> Pair<State, T>): T =
        synchronized(LOCK) {
            // PreferencesStore keeps one key per user inside one shared preferences file.
            val store = PreferencesStore(context)
            val (next, result) = block(store.read(userId))
            store.write(userId, next)
            result
        }

    fun read(context: Context, userId: String): State =
        synchronized(LOCK) { PreferencesStore(context).read(userId) }

    /** Result of one flush contact. */
    data class FlushReport(
        /** number of messages sent */
        val sent: Int = 0,
        val offline: Boolean = false,
        /** reject reasons recorded this round */
        val rejected: List<String> = emptyList(),
        val noSession: Boolean = false,
        val rateLimited: Boolean = false,
    )

    /** Hooks installed by the app layer. */
    object Hooks {
        @Volatile var kick: ((Context, (FlushReport) -> Unit) -> Unit)? = null
        @Volatile var markRead: ((Context) -> Unit)? = null

        /** Whether the app is currently in the foreground; defaults to true. */
        @Volatile var foreground: () -> Boolean = { true }

        /**
         * The copy-on-write set lets listeners add or remove themselves during notifyChanged.
         * Adding the same Runnable twice registers it once.
         */
        private val listeners = CopyOnWriteArraySet<Runnable>()
        fun addListener(listener: Runnable) { listeners.add(listener) }
        fun removeListener(listener: Runnable) { listeners.remove(listener) }

        /** Notifies every listener, ignoring failures of individual listeners. */
        fun notifyChanged() { listeners.forEach { runCatching { it.run() } } }
    }

    /** True when there are unread replies. */
    @JvmStatic
    fun hasUnread(context: Context): Boolean {
        val appContext = context.applicationContext
        // Without a stored session, there is no user to look up, so the answer is false.
        val session = ThreeEndSessionStore(appContext).load() ?: return false
        return read(context, session.userId).hasUnread
    }

    // endregion
}
