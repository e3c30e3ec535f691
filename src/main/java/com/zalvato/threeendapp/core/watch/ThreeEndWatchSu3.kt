package com.zalvato.threeendapp.core.watch

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** The SU.3 watch/phone state chain: executor decision, takeover evidence mapping, handoff store, and
 * the restart recovery decision. */
object ThreeEndWatchSu3 {

    /** Executor decision: the watch keeps the reminder only when it should be queried at delivery,
     * the query was answered, and the phone stays silent for the returned decision. In all other
     * cases the phone alerts. */
    fun decide(
        bound: Boolean,
        watchRemindersOn: Boolean,
        hasSoundOrVibration: Boolean,
        queried: Boolean,
        decision: String?,
    ): Executor = when {
        !ThreeEndWatchPolicy.shouldQueryAtDelivery(bound, watchRemindersOn, hasSoundOrVibration) -> Executor.PHONE
        !queried -> Executor.PHONE
        // The second argument tells the policy whether the watch returned any decision.
        ThreeEndWatchPolicy.phoneStaysSilent(decision, decision != null) -> Executor.WATCH
        else -> Executor.PHONE
    }

    enum class Executor { WATCH, PHONE }

    /** Stable link id for a delivered notice. */
    fun eventKey(commandId: String, contentHash: String): String =
        "su3|$commandId|${contentHash.take(12)}"

    /** Shared link-arm payload builder — one place fixing the item shape/validity window. */
    fun armItem(
        commandId: String,
        contentHash: String,
        title: String,
        body: String,
        sound: Boolean,
        vibration: Boolean,
        remainingMillis: Long,
        nowMillis: Long = System.currentTimeMillis(),
    ): ThreeEndWatchLink.ArmItem = ThreeEndWatchLink.ArmItem(
        eventKey(commandId, contentHash),
        nowMillis,
        nowMillis,
        nowMillis + remainingMillis.coerceAtLeast(1),
        title,
        body,
        sound,
        vibration,
    )

    /** SU.3 handoff store entry: (commandId, contentHash) → the arming data the phone
     * needs to find the watch reminder again across a restart. */
    data class Session(
        val eventKey: String,
        val revision: String,
        val requestId: String,
        val channels: Set<String>,
        val effectEndMillis: Long,
    ) {
        // Channels are sorted so equal sets always serialize to the same string.
        fun toJson(): String = JSONObject()
            .put("eventKey", eventKey)
            .put("revision", revision)
            .put("requestId", requestId)
            .put("channels", JSONArray(channels.sorted()))
            .put("effectEnd", effectEndMillis)
            .toString()

        companion object {
            // A null or malformed raw value, or any missing required field, yields null. A missing
            // channels array yields an empty set.
            fun parse(raw: String?): Session? = runCatching {
                val j = JSONObject(requireNotNull(raw))
                val ch = j.optJSONArray("channels") ?: JSONArray()
                Session(
                    eventKey = j.getString("eventKey"),
                    revision = j.getString("revision"),
                    requestId = j.getString("requestId"),
                    channels = (0 until ch.length()).map { ch.getString(it) }.toSet(),
                    effectEndMillis = j.getLong("effectEnd"),
                )
            }.getOrNull()
        }
    }

    /**
     * Example: "cmd7" and "ab12" give "cmd7:ab12". This uses the full hash, unlike eventKey, which
     * keeps 12 characters.
     */
    private fun key(commandId: String, contentHash: String) = "$commandId:$contentHash"
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    fun remember(context: Context, commandId: String, contentHash: String, session: Session) {
        // commit() writes synchronously, so the session is on disk before a restart can need it.
        prefs(context).edit().putString(key(commandId, contentHash), session.toJson()).commit()
    }
    fun forget(context: Context, commandId: String, contentHash: String) {
        prefs(context).edit().remove(key(commandId, contentHash)).commit()
    }
    fun session(context: Context, commandId: String, contentHash: String): Session? =
        Session.parse(prefs(context).getString(key(commandId, contentHash), null))

    /** A stop is only worth sending while the stored reminder is still in effect. */
    fun shouldSendStop(session: Session?, nowMillis: Long): Boolean =
        session != null && session.effectEndMillis > nowMillis

    /** Drops the stored session and, if the watch still holds an active reminder for it, asks the
     * watch to stop on the serial stop worker. Failures are only logged. */
    fun stopWatchIfTakenOver(
        context: Context,
        commandId: String,
        contentHash: String,
        nowMillis: Long = System.currentTimeMillis(),
    ) {
        val app = context.applicationContext
        val session = session(app, commandId, contentHash)
        // The session is read before it is forgotten, so the entry is dropped even when no stop is
        // sent and the stop below still has the arming data.
        forget(app, commandId, contentHash)
        if (!shouldSendStop(session, nowMillis)) return
        stopExecutor.execute {
            val bound = ThreeEndWatchLink.bound(app) ?: return@execute
            // The session is non-null here because shouldSendStop returned true.
            ThreeEndWatchLink.stop(app, bound, requireNotNull(session)).exceptionOrNull()?.let {
                Log.w("NetWatch", "stop_fail ${it::class.java.simpleName}:${it.message.orEmpty().take(60)}")
            }
        }
    }

    /** Same as [stopWatchIfTakenOver], looking up the stored content hash by command id. */
    fun stopWatchIfTakenOverByCommand(
        context: Context,
        commandId: String,
        nowMillis: Long = System.currentTimeMillis(),
    ) {
        val hash = contentHashFor(prefs(context).all.keys, commandId) ?: return
        stopWatchIfTakenOver(context, commandId, hash, nowMillis)
    }

    /**
     * Keys are stored as "commandId:contentHash", so the prefix includes the colon and command
     * "c1" does not match "c10:ff". For ["c1:abc"] and "c1" this returns "abc". If several hashes
     * exist for one command, the first key in iteration order wins.
     */
    internal fun contentHashFor(keys: Collection<String>, commandId: String): String? =
        keys.firstOrNull { it.startsWith("$commandId:") }?.removePrefix("$commandId:")

    /**
     * A single thread keeps stops in submission order. As a daemon, it does not keep the process
     * alive.
     */
    private val stopExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "net-watch-su3-stop").apply { isDaemon = true }
    }

    /** Maps the watch's response to takeover evidence. Returns null when the response does not map
     * (for example an unknown wear state). */
    fun takeoverEvidence(response: WatchReminderHandoffContract.Response): ThreeEndSu3CommandAdapter.TakeoverEvidence? =
        runCatching {
            ThreeEndSu3CommandAdapter.TakeoverEvidence(
                deviceId = response.deviceId,
                eventKey = response.eventKey,
                revision = response.revision,
                requestId = response.requestId,
                leaseGeneration = response.leaseGeneration,
                decision = response.decision,
                wearState = ThreeEndSu3CommandAdapter.WearState.valueOf(response.wearState),
                alertState = response.alertState,
                activeChannels = response.activeChannels,
            )
        }.getOrNull()

    /** Item-only variant of [takeOver] reporting just whether the watch took the reminder over. */
    fun watchTookOver(
        context: Context,
        item: ThreeEndWatchLink.ArmItem,
        commandId: String = "",
        contentHash: String = "",
    ): Boolean = takeOver(context, item, commandId, contentHash) != null

    /** Returns the watch's arm response on takeover, null otherwise. With a command id, the arming
     * data is stored as a session and the command is marked as handled in this process. */
    fun takeOver(
        context: Context,
        item: ThreeEndWatchLink.ArmItem,
        commandId: String = "",
        contentHash: String = "",
    ): WatchReminderHandoffContract.Response? {
        var armed: WatchReminderHandoffContract.Response? = null
        // Any exception during delivery counts as no takeover, so the phone alerts.
        val took = runCatching {
            ThreeEndWatchDelivery.watchTookOver(context, item) { response ->
                armed = response
                if (commandId.isNotBlank()) {
                    remember(context, commandId, contentHash, Session(
                        eventKey = item.eventKey,
                        revision = response.revision,
                        requestId = response.requestId,
                        channels = item.channels,
                        effectEndMillis = item.effectEndMillis,
                    ))
                    // This keeps resumeAfterRestart in this process from re-running recovery for a
                    // reminder just armed.
                    markHandledInProcess(commandId, contentHash)
                }
            }
        }.getOrDefault(false)
        val marker = if (took) "TAKEN_OVER" else "phone_fallback"
        Log.i("NetWatch", "su3_delivery event=${item.eventKey.take(40)} watch=$marker")
        // armed is set inside the callback, but it is returned only when the delivery also
        // reported takeover.
        return armed?.takeIf { took }
    }

    /** Outcome of the phone-restart recovery. */
    enum class Recovery { WATCH_CONTINUES, WATCH_STOPPED, WATCH_ENDED, PHONE_FALLBACK }

    /** In-process dedupe for restart recovery: only the first caller per (commandId, contentHash)
     * runs the recovery flow. */
    private val handledInProcess = mutableSetOf<String>()
    private val recoveryExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "net-watch-su3-recover").apply { isDaemon = true }
    }

    /**
     * Returns true only for the first add of a key. The lock is needed because callers arrive from
     * delivery and recovery threads.
     */
    internal fun markHandledInProcess(commandId: String, contentHash: String): Boolean =
        synchronized(handledInProcess) { handledInProcess.add(key(commandId, contentHash)) }

    /**
     * Order matters: a durable stop record beats a live TAKEN_OVER status, and without a known
     * session the phone always takes over.
     */
    fun recoveryDecision(
        sessionKnown: Boolean,
        statusDecision: String?,
        stoppedOnWatch: Boolean,
    ): Recovery = when {
        !sessionKnown -> Recovery.PHONE_FALLBACK
        stoppedOnWatch -> Recovery.WATCH_STOPPED
        statusDecision == "TAKEN_OVER" -> Recovery.WATCH_CONTINUES
        statusDecision == "ACKNOWLEDGED" -> Recovery.WATCH_ENDED
        else -> Recovery.PHONE_FALLBACK
    }

    /**
     * Title and body are empty and the end is the stored effect end, not extended. SOUND and
     * VIBRATION channel names set the flags.
     */
    internal fun monitorItem(session: Session, nowMillis: Long = System.currentTimeMillis()): ThreeEndWatchLink.ArmItem =
        ThreeEndWatchLink.ArmItem(
            session.eventKey,
            nowMillis,
            nowMillis,
            session.effectEndMillis,
            "",
            "",
            session.channels.contains("SOUND"),
            session.channels.contains("VIBRATION"),
        )

    /** Recovers SU.3 ownership from the stored session after a process restart. The watch round
     * trips run on a dedicated recovery worker; the callbacks report the outcome to the caller. */
    fun resumeAfterRestart(
        context: Context,
        commandId: String,
        contentHash: String,
        onStoppedOnWatch: () -> Unit,
        onPhoneFallback: () -> Unit,
    ) {
        // Only the first caller per (commandId, contentHash) gets past this check. A command
        // already armed by takeOver in this process is never recovered here.
        if (!markHandledInProcess(commandId, contentHash)) return
        val app = context.applicationContext
        recoveryExecutor.execute {
            val session = session(app, commandId, contentHash)
            val bound = ThreeEndWatchLink.bound(app)
            val now = System.currentTimeMillis()
            // Ownership counts as known only with a stored session, a bound watch and an unexpired
            // effect end. Otherwise no watch round trip is made and the outcome is PHONE_FALLBACK.
            val known = session != null && bound != null && session.effectEndMillis > now
            val status = if (known) {
                ThreeEndWatchLink.status(app, requireNotNull(bound), requireNotNull(session), now).getOrNull()
            } else {
                null
            }
            val statuses = if (known) {
                ThreeEndWatchLink.fetchStatuses(app, requireNotNull(bound)).getOrNull()
            } else {
                null
            }
            // This can only be true when known, because statuses is null otherwise.
            val stoppedOnWatch = session != null &&
                statuses?.let { ThreeEndWatchLink.stoppedAt(it, session.eventKey) } != null
            val decision = recoveryDecision(
                sessionKnown = known,
                statusDecision = status?.decision,
                stoppedOnWatch = stoppedOnWatch,
            )
            Log.i(
                "NetWatch",
                "su3_recover event=${session?.eventKey.orEmpty().take(40)} " +
                    "watch=${status?.decision ?: "unreachable"} stopped=$stoppedOnWatch -> $decision",
            )
            when (decision) {
                Recovery.WATCH_CONTINUES -> {
                    // The stored entry is dropped only when the watch reports a stop. Reaching the
                    // deadline does nothing.
                    ThreeEndWatchTakeoverMonitor.start(
                        context = app,
                        item = monitorItem(requireNotNull(session)),
                        onStopped = {
                            forget(app, commandId, contentHash)
                            onStoppedOnWatch()
                        },
                        onEnded = {},
                    )
                }
                Recovery.WATCH_STOPPED -> {
                    // Local cleanup and the callback come first; the status ACK is best-effort.
                    forget(app, commandId, contentHash)
                    // A throwing callback must not skip the ACK below.
                    runCatching { onStoppedOnWatch() }
                    // bound is non-null here because statuses is only fetched when known.
                    statuses?.let { durable ->
                        ThreeEndWatchLink.ackStatuses(
                            app, requireNotNull(bound), ThreeEndWatchLink.latestOccurredAt(durable),
                        )
                    }
                }
                Recovery.WATCH_ENDED -> forget(app, commandId, contentHash)
                Recovery.PHONE_FALLBACK -> {
                    // A fallback failure is only logged, and the stored session is left as is.
                    runCatching { onPhoneFallback() }.onFailure {
                        Log.w("NetWatch", "su3_recover_phone_fail ${it::class.java.simpleName}")
                    }
                }
            }
        }
    }

    /**
     * Renaming this file loses every session stored under the old name.
     */
    private const val PREFS = "three_end_watch_su3_takeover_v1"
}
