/*
 * Keeps at most one pending write per kind in shared preferences when a save fails for a network
 * reason, and sends it again when the app returns to the foreground. The record methods queue an
 * entry only when the error chain reaches an IOException before any ThreeEndApiException, and a
 * successful online save clears it. On foreground, a background thread loads an unexpired session
 * and calls retryPending. That call uses the shared Gate to allow one run at a time, spaces
 * attempts by MIN_ATTEMPT_SPACING_MS, and then submits, keeps or drops each entry. Store writes
 * and conditional clears share one lock, so an older retry cannot remove a newer draft.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.os.SystemClock
import com.zalvato.threeendapp.ui.flame2.AwakeFlame2DataBridge
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * 离线失败后的补写收件箱：把因网络失败没送出的写入记下来，回到前台时补发一次。
 */
object ThreeEndOfflineRetry {
    /**
     * key is the prefix of both preference keys, so LOCATION is stored under "location.user" and
     * "location.payload".
     */
    enum class Kind(internal val key: String) {
        ACCESS_REVIEW("access_review"),
        LOCATION("location");
    }

    data class Pending(
        val kind: Kind,
        val userId: String,
        // LOCATION 存位置字段的 JSON；ACCESS_REVIEW 不需要内容，留空。
        val payload: String = "",
    ) {
        /**
         * A blank payload parses as an empty object, so ACCESS_REVIEW entries yield {} instead of
         * throwing.
         */
        fun payloadJson(): JSONObject = JSONObject(payload.ifBlank { "{}" })
    }

    /** 持久层抽象；写入与清除都同步提交并返回结果。 */
    internal interface Store {
        fun read(kind: Kind): Pending?
        fun write(pending: Pending): Boolean
        fun clearIfSame(expected: Pending): Boolean
        fun clear(kind: Kind): Boolean
    }

    /** 补写的互斥标志与上次尝试时刻（取自 [SystemClock.elapsedRealtime]）。 */
    internal class Gate {
        /**
         * Set by compareAndSet in retryPending and reset in its finally block; onForeground only
         * reads it.
         */
        val running = AtomicBoolean(false)

        /**
         * Stays null until the first run that gets past the BUSY check, so that first run is never
         * TOO_SOON.
         */
        @Volatile
        var lastAttemptAtMs: Long? = null
    }

    internal enum class Outcome {
        SUCCEEDED,
        KEPT_OFFLINE,
        DROPPED_REJECTED,
        DROPPED_OTHER_USER,
        // 没有有效会话：条目保留，等下次再试，不算丢弃。
        SKIPPED_NO_SESSION,
    }

    internal enum class Skip {
        NOTHING_PENDING,
        BUSY,
        TOO_SOON,
    }

    internal data class RunResult(val skipped: Skip?, val outcomes: Map<Kind, Outcome>)

    /**
     * 是否值得排队等网络恢复。
     *
     * IOException 家族排队；[ThreeEndApiException] 不排——服务器已经明确表态。
     * 沿 cause 链最多查 8 层。
     */
    fun isOfflineFailure(error: Throwable?): Boolean {
        var cursor = error
        var depth = 0
        /**
         * A RuntimeException wrapping an IOException returns true at depth 1. A
         * ThreeEndApiException whose cause is an IOException returns false. A null error or a
         * chain longer than 8 links also gives false.
         */
        while (cursor != null && depth < 8) {
            when (cursor) {
                is ThreeEndApiException -> return false
                is IOException -> return true
            }
            cursor = cursor.cause
            depth++
        }
        return false
    }

    internal fun recordIfOffline(store: Store, pending: Pending, error: Throwable?): Boolean {
        // Nothing is written for a blank user id; otherwise the result is the store's commit
        // result.
        if (pending.userId.isBlank() || !isOfflineFailure(error)) return false
        return store.write(pending)
    }

    internal fun clearAfterSuccess(store: Store, kind: Kind) {
        store.clear(kind)
    }

    internal fun retryPending(
        store: Store,
        gate: Gate,
        nowMs: Long,
        sessionUserId: String?,
        submit: (Pending) -> Unit,
    ): RunResult {
        // A cheap check before taking the gate.
        val any = Kind.entries.any { store.read(it) != null }
        if (!any) return RunResult(Skip.NOTHING_PENDING, emptyMap())
        // This return sits outside the try, so the finally does not reset a flag held by another
        // run.
        if (!gate.running.compareAndSet(false, true)) return RunResult(Skip.BUSY, emptyMap())
        try {
            val last = gate.lastAttemptAtMs
            // With last = 1000, now = 30000 gives a difference of 29000, which is in range, so the
            // result is TOO_SOON. now = 61000 gives exactly 60000 and proceeds, as does a negative
            // difference.
            if (last != null && nowMs - last in 0 until MIN_ATTEMPT_SPACING_MS) {
                return RunResult(Skip.TOO_SOON, emptyMap())
            }
            // Stamped before any submit, so a run that fails still counts toward the spacing.
            gate.lastAttemptAtMs = nowMs

            // A linked map keeps Kind declaration order, so ACCESS_REVIEW comes before LOCATION.
            val outcomes = linkedMapOf<Kind, Outcome>()
            for (kind in Kind.entries) {
                // Read again because the entry may have been cleared since the check above.
                val pending = store.read(kind) ?: continue
                val owner = sessionUserId
                // 没有会话时保留挂起条目，等下次再补发；见 [Outcome] 里的区分。
                if (owner.isNullOrBlank()) {
                    outcomes[kind] = Outcome.SKIPPED_NO_SESSION
                    continue
                }
                if (owner != pending.userId) {
                    // 不同身份的条目不送出，直接丢弃。
                    store.clearIfSame(pending)
                    outcomes[kind] = Outcome.DROPPED_OTHER_USER
                    continue
                }
                // Offline failures keep the entry for the next foreground; any other exception
                // drops it.
                val failure = runCatching { submit(pending) }.exceptionOrNull()
                when {
                    failure == null -> {
                        // clearIfSame leaves alone a draft recorded while submit was running.
                        store.clearIfSame(pending)
                        outcomes[kind] = Outcome.SUCCEEDED
                    }
                    isOfflineFailure(failure) -> outcomes[kind] = Outcome.KEPT_OFFLINE
                    else -> {
                        store.clearIfSame(pending)
                        outcomes[kind] = Outcome.DROPPED_REJECTED
                    }
                }
            }
            return RunResult(null, outcomes)
        } finally {
            // Releases the flag even if the store or submit throws.
            gate.running.set(false)
        }
    }

    /** 某类补写是否已在排队；读取失败时按没有处理。 */
    fun hasPending(context: Context, kind: Kind): Boolean = runCatching {
        // Read exceptions count as nothing pending.
        PreferencesStore(context).read(kind) != null
    }.getOrDefault(false)

    /** 权限复核离线失败后记下一笔；返回是否已记录。 */
    fun recordAccessReviewIfOffline(context: Context, userId: String, error: Throwable?): Boolean = runCatching {
        recordIfOffline(PreferencesStore(context), Pending(Kind.ACCESS_REVIEW, userId), error)
    }.getOrDefault(false)

    @JvmStatic
    fun recordLocationIfOffline(
        context: Context,
        userId: String,
        locationName: String,
        latitude: Any,
        longitude: Any,
        timezone: String,
        source: String,
        error: Throwable?,
    ): Boolean = runCatching {
        // These keys are the ones submit reads back; latitude and longitude keep whatever JSON
        // type they were given.
        val payload = JSONObject()
            .put("locationName", locationName)
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("timezone", timezone)
            .put("source", source)
            .toString()
        recordIfOffline(PreferencesStore(context), Pending(Kind.LOCATION, userId, payload), error)
    }.getOrDefault(false)

    /** 在线保存成功后调用：清掉对应的离线草稿。 */
    @JvmStatic
    fun clearAfterSuccess(context: Context, kind: Kind) {
        // Errors are ignored, so a failed clear leaves the entry for the next retry.
        runCatching { clearAfterSuccess(PreferencesStore(context), kind) }
    }

    /**
     * 回到前台时补一发：有挂起条目时在后台线程里按当前未过期会话补发。
     */
    @JvmStatic
    fun onForeground(context: Context) {
        val app = context.applicationContext
        val store = PreferencesStore(app)
        val anyPending = runCatching { Kind.entries.any { store.read(it) != null } }.getOrDefault(false)
        if (!anyPending) return
        // 先拦一下，免起线程；真正互斥在 [retryPending] 的 CAS 里。
        if (GATE.running.get()) return
        // The whole run is inside runCatching, so errors end the thread without being reported.
        Thread({
            runCatching {
                // A missing or expired session passes a null userId, so entries become
                // SKIPPED_NO_SESSION and submit, with its requireNotNull, is never reached.
                val session = ThreeEndSessionStore(app).load()?.takeIf { !it.isExpired() }
                retryPending(store, GATE, SystemClock.elapsedRealtime(), session?.userId) { pending ->
                    submit(app, requireNotNull(session), pending)
                }
            }
        }, "three-end-offline-retry").start()
    }

    private fun submit(app: Context, session: ThreeEndSession, pending: Pending) {
        val module = ThreeEndGatewayProvider.create(app)
        when (pending.kind) {
            Kind.ACCESS_REVIEW -> module.account.applyAccess(session)
            Kind.LOCATION -> {
                val draft = pending.payloadJson()
                // The current locationHash is fetched first and sent with the update; it is an
                // empty string when the fetch returns null.
                val hash = module.energy.runtimeLocation(session)?.optString("locationHash", "").orEmpty()
                // getString throws a JSONException when locationName or timezone is missing. That
                // exception is not an IOException, so the entry is dropped as rejected; source
                // falls back to CITY_PICKER.
                val body = JSONObject()
                    .put("contractVersion", "runtime-location-v2")
                    .put("locationName", draft.getString("locationName"))
                    .put("latitude", draft.get("latitude"))
                    .put("longitude", draft.get("longitude"))
                    .put("timezone", draft.getString("timezone"))
                    .put("source", draft.optString("source", "CITY_PICKER"))
                val saved = module.energy.updateRuntimeLocation(
                    session, body, hash, true,
                )
                // The saved result goes to the flame bridge, then the timeline cache is
                // invalidated so it is rebuilt from the new location.
                AwakeFlame2DataBridge.acceptRuntimeLocationBasis(app, session.userId, saved)
                AwakeFlame2DataBridge.invalidateTimelineCache()
            }
        }
    }

    /**
     * One gate for the whole process, shared by every onForeground call.
     */
    private val GATE = Gate()

    /**
     * Shared by every PreferencesStore instance, because each call creates a new one.
     */
    private val STORE_LOCK = Any()

    private class PreferencesStore(context: Context) : Store {
        private val prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        override fun read(kind: Kind): Pending? {
            // A missing or blank user key means no entry, whatever payload remains.
            val userId = prefs.getString("${kind.key}.user", null)?.takeIf { it.isNotBlank() }
                ?: return null
            return Pending(kind, userId, prefs.getString("${kind.key}.payload", "").orEmpty())
        }

        // commit writes synchronously, so the returned Boolean reflects the disk write.
        override fun write(pending: Pending): Boolean = synchronized(STORE_LOCK) {
            prefs.edit()
                .putString("${pending.kind.key}.user", pending.userId)
                .putString("${pending.kind.key}.payload", pending.payload)
                .commit()
        }

        // The lock is shared by every instance, so a write and a conditional clear never interleave.
        override fun clearIfSame(expected: Pending): Boolean = synchronized(STORE_LOCK) {
            // 只清除仍与 expected 相同的条目，避免误删期间新写入的草稿。
            if (read(expected.kind) == expected) clear(expected.kind) else false
        }

        // Locked when reached through clearIfSame; clearAfterSuccess calls it without the lock.
        override fun clear(kind: Kind): Boolean = prefs.edit()
            .remove("${kind.key}.user")
            .remove("${kind.key}.payload")
            .commit()
    }

    /**
     * Compared against SystemClock.elapsedRealtime values, which keep counting through deep sleep.
     */
    const val MIN_ATTEMPT_SPACING_MS = 60_000L
    /**
     * Entries written under a different file name would not be read by this store.
     */
    const val PREFS = "three_end_offline_retry_v1"
}
