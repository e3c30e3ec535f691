/*
 * Talks to a bound watch over Bluetooth through one wrapper that records every thrown round-trip
 * failure before rethrowing it. Binding checks the watch's identity and pairing code, then stores
 * the result in one preferences file; every later call needs the Bound value read back from it.
 * syncBatch pushes the whole reminder set and stores the revision the watch accepted.
 * queryAtDelivery refuses to ask anything until such a revision exists, and unbind clears it
 * together with the binding. Handoff actions (prewarm, disarm, stop, status, query) share one
 * endpoint and carry lease bounds derived from the time left before an effect ends; flame frames
 * and status read-back use their own resources.
 */
package com.zalvato.threeendapp.core.watch

import android.content.Context
import android.util.Log
import com.zalvato.threeendapp.core.quiet.AwakeStrongReminderQuietHours
import java.util.UUID
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * 手机 →（蓝牙）→ 手表：绑定态、箭集批次同步、互斥请求（预装/解除/停止/状态/查询）、
 * 火焰帧推送与状态回流。
 */
object ThreeEndWatchLink {

    /**
     * Keys written by bind and read by bound: address, device_id, pairing_code and device_name.
     */
    private const val BINDING_PREFS = "three_end_watch_binding_v1"
    /**
     * Holds revision and synced_at written by syncBatch; unbind clears it too, so a fresh binding
     * has no revision and queryAtDelivery stays silent until the next successful sync.
     */
    private const val SYNC_PREFS = "three_end_watch_sync_v1"

    /**
     * Sent as ownerGeneration in batches and as leaseGeneration in status and query requests; it
     * is also part of the digest input, so a different value yields a different digest for the
     * same reminders.
     */
    private const val OWNER_GENERATION = 1L

    private const val EXECUTION_OWNER_PHONE = "PHONE"

    private const val EXECUTION_MODE_REMOTE_QUERY_ONLY = "REMOTE_QUERY_ONLY"

    /** 绑定、批次、火焰帧等较大往返的超时。 */
    private const val SYNC_CONNECT_MS = 6_000

    /**
     * Read timeout paired with SYNC_CONNECT_MS for bind, batch, prewarm, disarm, flame push and
     * refreshSwitch.
     */
    private const val SYNC_READ_MS = 6_000

    /** 停止/状态/查询等小包的超时。 */
    private const val QUERY_CONNECT_MS = 3_500
    /**
     * Used by stop, status, query, fetchStatuses and ackStatuses.
     */
    private const val QUERY_READ_MS = 2_500

    /** 查询包免疫租约上限。 */
    private const val LEASE_MILLIS = 10_000L

    /** 估算请求“可能已生效”上界时，为往返额外预留的时长。 */
    private const val LEASE_OFFER_BUDGET_MILLIS = 2_500L

    /**
     * These four paths are public constants; the health and handoff paths are written inline in
     * bind and handoff.
     */
    const val FLAME_RESOURCE = "/483/offline/flame/v1"
    const val REMINDER_RESOURCE = "/483/offline/reminders/v1"
    const val STATUS_RESOURCE = "/483/offline/status/v1"
    const val STATUS_ACK_RESOURCE = "/483/offline/status-ack/v1"

    /** 蓝牙往返；任何失败都先记一次链路失败再抛出。 */
    private fun wire(
        context: Context,
        address: String,
        method: String,
        resource: String,
        body: String = "",
        pairingCode: String = "",
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): OfflineCompanionBluetoothClient.WireResponse =
        try {
            // All transport goes through this one call; every method below reaches the watch only
            // via wire.
            OfflineCompanionBluetoothClient.request(
                context,
                address,
                method,
                resource,
                body,
                pairingCode,
                connectTimeoutMs,
                readTimeoutMs,
            )
        } catch (error: Throwable) {
            // Only thrown errors are recorded; a round trip that completes with a non-200 status
            // is returned normally, and each caller turns it into its own failure.
            WatchLinkLivenessStore.recordFailure(context)
            throw error
        }

    /* ───── 绑定态 ───── */

    data class Bound(val bluetoothAddress: String, val deviceId: String, val pairingCode: String, val deviceName: String)

    /**
     * 单条箭：event 身份 + 起落边界（`armAtMillis`/`effectEndMillis`）+ 提醒内容与通道意图。
     */
    data class ArmItem(
        val eventKey: String,
        val armAtMillis: Long,
        val targetAtMillis: Long,
        val effectEndMillis: Long,
        val title: String,
        val body: String,
        val sound: Boolean,
        val vibration: Boolean,
    ) {
        /** 由声音/振动开关得出的通道集合。 */
        val channels: Set<String>
            get() = buildSet {
                // Example: sound on and vibration off give {"SOUND"}; both off give an empty set.
                if (sound) add("SOUND")
                if (vibration) add("VIBRATION")
            }
    }

    /**
     * Returns null unless address, device ID and pairing code are all non-blank; a missing device
     * name is allowed and becomes an empty string.
     */
    fun bound(context: Context): Bound? {
        val prefs = context.applicationContext.getSharedPreferences(BINDING_PREFS, Context.MODE_PRIVATE)
        val id = prefs.getString("address", "").orEmpty()
        val deviceId = prefs.getString("device_id", "").orEmpty()
        val pairingCode = prefs.getString("pairing_code", "").orEmpty()
        if (id.isBlank() || deviceId.isBlank() || pairingCode.isBlank()) return null
        return Bound(
            bluetoothAddress = id,
            deviceId = deviceId,
            pairingCode = pairingCode,
            deviceName = prefs.getString("device_name", "").orEmpty(),
        )
    }

    /**
     * Both files are cleared with synchronous commits whose results are not checked.
     */
    fun unbind(context: Context) {
        context.applicationContext.getSharedPreferences(BINDING_PREFS, Context.MODE_PRIVATE)
            .edit().clear().commit()
        context.applicationContext.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)
            .edit().clear().commit()
    }

    /**
     * 先查询手表身份，再用绑定码查询状态加以验证，成功后保存绑定信息。
     */
    fun bind(
        context: Context,
        bluetoothAddress: String,
        pairingCode: String,
    ): Result<Bound> = runCatching {
        // Surrounding whitespace is dropped first, so " 012345 " passes, while "12345" or "01234a"
        // fail the require and end up as a failed Result.
        val code = pairingCode.trim()
        require(code.length == 6 && code.all(Char::isDigit)) {
            "绑定码应为手表上显示的 6 位数字"
        }
        // The identity query carries no pairing code; it must answer 200 with role
        // offline_auxiliary before the code is tried at all.
        val health = wire(
            context,
            bluetoothAddress,
            "GET",
            "/483/offline/health/v1",
            connectTimeoutMs = SYNC_CONNECT_MS,
            readTimeoutMs = SYNC_READ_MS,
        )
        require(health.status == 200) { "手表身份查询失败（${health.status}）" }
        val healthJson = JSONObject(health.body)
        require(healthJson.optString("role") == "offline_auxiliary") {
            "所选设备不是 483 网络手表"
        }
        // getString throws when deviceId is absent, and runCatching turns that into a failed
        // Result.
        val deviceId = healthJson.getString("deviceId")

        // The second query sends the code; the 403 check runs before the generic 200 check so a
        // wrong code gets its own message.
        val status = wire(
            context,
            bluetoothAddress,
            "GET",
            STATUS_RESOURCE,
            pairingCode = code,
            connectTimeoutMs = SYNC_CONNECT_MS,
            readTimeoutMs = SYNC_READ_MS,
        )
        require(status.status != 403) { "绑定码不对" }
        require(status.status == 200) { "手表状态查询失败（${status.status}）" }
        val json = Bound(
            bluetoothAddress = bluetoothAddress,
            deviceId = deviceId,
            pairingCode = code,
            deviceName = healthJson.optString("deviceName", ""),
        )
        // commit reports whether the write succeeded; check fails the Result on false, so success
        // is never returned without a stored binding.
        check(
            context.applicationContext.getSharedPreferences(BINDING_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("address", json.bluetoothAddress)
                .putString("device_id", json.deviceId)
                .putString("pairing_code", json.pairingCode)
                .putString("device_name", json.deviceName)
                .commit(),
        ) { "绑定信息保存失败" }
        // Only the first 12 characters of the device ID go to the log.
        Log.i(LOG_TAG, "bound device=${deviceId.take(12)}")
        json
    }

    /** 上次成功下发的箭集修订号（空串=从未下发成功）。 */
    fun lastSentRevision(context: Context): String =
        context.applicationContext.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)
            .getString("revision", "").orEmpty()

    /**
     * 休息窗导出：未启用时为 null，否则给出停止与恢复时刻的当日分钟数。
     */
    internal fun quietHoursJson(context: Context): JSONObject? {
        // When disabled this returns null; batchBody then leaves out the quietHours key and puts
        // an empty string into the digest.
        if (!AwakeStrongReminderQuietHours.isEnabled(context)) return null
        val schedule = AwakeStrongReminderQuietHours.load(context)
        // Times become minutes since midnight, e.g. stop at 22:30 gives 1350 and resume at 07:15
        // gives 435.
        return JSONObject()
            .put("stopMinutes", schedule.stopAt.hour * 60 + schedule.stopAt.minute)
            .put("resumeMinutes", schedule.resumeAt.hour * 60 + schedule.resumeAt.minute)
    }

    /** 单条 [ArmItem] 的手表端提醒条目；目标时刻不早于触发时刻。 */
    internal fun reminderJson(item: ArmItem): JSONObject =
        JSONObject()
            .put("id", item.eventKey)
            .put("eventKey", item.eventKey)
            .put("title", item.title)
            .put("note", item.body)
            .put("triggerAtEpochMillis", item.armAtMillis)
            .put("targetAtEpochMillis", maxOf(item.targetAtMillis, item.armAtMillis))
            .put("enabled", true)
            .put("soundEnabled", item.sound)
            .put("vibrateEnabled", item.vibration)
            .put("notificationEnabled", true)
            .put("loopSound", false)

    /**
     * 箭集批次 body 与它的修订号分开给出；修订号只由执行方、提醒与休息窗算出，
     * 不含生成时刻与显示快照。
     */
    internal fun batchBody(
        items: List<ArmItem>,
        quietHours: JSONObject?,
        displaySnapshot: JSONObject,
        nowMillis: Long,
    ): Pair<String, String> {
        val remindersJson = JSONArray()
        // Reminders are added in list order, and the digest string below contains them in that
        // same order.
        for (it in items) remindersJson.put(reminderJson(it))
        // The digest leaves out generatedAtEpochMillis and displaySnapshot, so two builds with the
        // same reminders and quiet hours give identical digest input at any time; reminders and
        // quietHours are embedded as strings rather than nested objects.
        val digestPayload = JSONObject()
            .put("executionOwner", EXECUTION_OWNER_PHONE)
            .put("ownerGeneration", OWNER_GENERATION)
            .put("executionMode", EXECUTION_MODE_REMOTE_QUERY_ONLY)
            .put("reminders", remindersJson.toString())
            .put("quietHours", quietHours?.toString() ?: "")
            .toString()
        // The same revision is placed in the payload and returned, so the caller can store it
        // without parsing the body.
        val revision = ThreeEndWatchPolicy.batchRevision(digestPayload)
        // Unlike the digest, the body nests the reminders array and the snapshot as JSON, and adds
        // quietHours only when it is non-null.
        val payload = JSONObject()
                .put("schemaVersion", 1)
                .put("revision", revision)
                .put("generatedAtEpochMillis", nowMillis)
                .put("executionOwner", EXECUTION_OWNER_PHONE)
                .put("ownerGeneration", OWNER_GENERATION)
                .put("executionMode", EXECUTION_MODE_REMOTE_QUERY_ONLY)
                .put("reminders", remindersJson)
                .put("displaySnapshot", displaySnapshot)
                .also { unified ->
                    quietHours?.let { unified.put("quietHours", it) }
                }
        // First the revision, then the serialized body.
        return revision to payload.toString()
    }

    /** 成功后持久写入手表接受的 revision，之后的 QUERY 以它标识批次。 */
    fun syncBatch(
        context: Context,
        bound: Bound,
        items: List<ArmItem>,
        nowMillis: Long = System.currentTimeMillis(),
    ): Result<String> = runCatching {
        // If building the snapshot throws, a minimal object holding only generatedAtEpochMillis is
        // sent instead, so the sync is not blocked by display data.
        val display = runCatching { ThreeEndWatchFlameExport.displaySnapshot(context, nowMillis) }
            .getOrElse { JSONObject().put("generatedAtEpochMillis", nowMillis) }
        val (revision, body) = batchBody(items, quietHoursJson(context), display, nowMillis)
        val response = wire(
            context,
            bound.bluetoothAddress,
            "POST",
            REMINDER_RESOURCE,
            body,
            bound.pairingCode,
            connectTimeoutMs = SYNC_CONNECT_MS,
            readTimeoutMs = SYNC_READ_MS,
        )
        require(response.status == 200) { "手表批次同步失败（${response.status}）" }
        // Prefers the revision echoed by the watch and falls back to the local one when it is
        // blank or absent; a body that is not JSON throws here, before anything is stored.
        val appliedRevision = JSONObject(response.body).optString("revision").ifBlank { revision }
        // apply writes in the background; lastSentRevision reads this key back for later queries.
        context.applicationContext.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE).edit()
            .putString("revision", appliedRevision)
            .putLong("synced_at", nowMillis)
            .apply()
        Log.i(LOG_TAG, "batch_synced revision=$appliedRevision items=${items.size}")
        appliedRevision
    }

    /** 向手表发互斥请求并解析应答；非 200 即失败。 */
    private fun handoff(
        context: Context,
        bound: Bound,
        request: WatchReminderHandoffContract.Request,
        connectMs: Int,
        readMs: Int,
    ): WatchReminderHandoffContract.Response {
        // Every handoff action posts to the same resource; the request's action field tells them
        // apart.
        val response = wire(
            context,
            bound.bluetoothAddress,
            "POST",
            "/483/offline/handoff/v1",
            request.toJson(),
            bound.pairingCode,
            connectTimeoutMs = connectMs,
            readTimeoutMs = readMs,
        )
        // Only the HTTP status is checked here; decision and identity checks are left to each
        // caller.
        require(response.status == 200) { "手表互斥请求失败（${response.status}）" }
        return WatchReminderHandoffContract.parseResponse(
            response.body,
            "BLUETOOTH",
        )
    }

    /** 请手表预装单条提醒；只接受身份相符的 PREWARMED 回执。 */
    @Suppress("unused")
    fun prewarm(
        context: Context,
        bound: Bound,
        item: ArmItem,
        revision: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): Result<String> = runCatching {
        // remainingEffectMillis is floored at 1, e.g. an effect ending at 1000 with now at 1500
        // gives 1 rather than -500.
        val request = WatchReminderHandoffContract.Request(
            action = "PREWARM",
            requestId = UUID.randomUUID().toString(),
            deviceId = bound.deviceId,
            eventKey = item.eventKey,
            revision = revision,
            requestedChannels = item.channels,
            effectEndEpochMillis = item.effectEndMillis,
            remainingEffectMillis = (item.effectEndMillis - nowMillis).coerceAtLeast(1L),
            handoffDeadlineEpochMillis = item.effectEndMillis,
            title = item.title,
            body = item.body,
            armAtEpochMillis = item.armAtMillis,
            armEffectEndEpochMillis = item.effectEndMillis,
        )
        val response = handoff(context, bound, request, SYNC_CONNECT_MS, SYNC_READ_MS)
        // A reply that fails matchesIdentity, or any decision other than PREWARMED, fails the
        // Result with the decision and detail in the message.
        require(response.matchesIdentity(request)) { "手表预装回执与请求不符" }
        require(response.decision == "PREWARMED") {
            "手表预装未接受：${response.decision} ${response.detail}"
        }
        Log.i(LOG_TAG, "prewarm_ok event=${item.eventKey.takeLast(16)} detail=${response.detail}")
        response.detail
    }

    /** 请手表解除某事件；修订号为空时以 "none" 代替。 */
    fun disarm(
        context: Context,
        bound: Bound,
        eventKey: String,
        revision: String,
        effectEndMillis: Long,
    ): Result<String> = runCatching {
        // No channels, zero remaining time and an effect end floored at 1; the decision is only
        // logged, so success here means the watch answered 200.
        val request = WatchReminderHandoffContract.Request(
            action = "DISARM",
            requestId = UUID.randomUUID().toString(),
            deviceId = bound.deviceId,
            eventKey = eventKey,
            revision = revision.ifBlank { "none" },
            requestedChannels = emptySet(),
            effectEndEpochMillis = effectEndMillis.coerceAtLeast(1L),
            remainingEffectMillis = 0L,
        )
        val response = handoff(context, bound, request, SYNC_CONNECT_MS, SYNC_READ_MS)
        Log.i(
            LOG_TAG,
            "disarm event=${eventKey.takeLast(16)} decision=${response.decision} detail=${response.detail}",
        )
        response.detail
    }

    /**
     * Reuses the session's request ID, event key, revision and channels rather than a fresh UUID;
     * both end times are floored at 1 and no time remains.
     */
    internal fun stopRequest(
        bound: Bound,
        session: ThreeEndWatchSu3.Session,
    ): WatchReminderHandoffContract.Request = WatchReminderHandoffContract.Request(
        action = "STOP",
        requestId = session.requestId,
        deviceId = bound.deviceId,
        eventKey = session.eventKey,
        revision = session.revision,
        requestedChannels = session.channels,
        effectEndEpochMillis = session.effectEndMillis.coerceAtLeast(1L),
        remainingEffectMillis = 0L,
        handoffDeadlineEpochMillis = session.effectEndMillis.coerceAtLeast(1L),
    )

    /** 请手表停止当前会话，返回手表的结论。 */
    fun stop(
        context: Context,
        bound: Bound,
        session: ThreeEndWatchSu3.Session,
    ): Result<String> = runCatching {
        // Uses the short query timeouts, unlike prewarm and disarm.
        val response = handoff(
            context = context,
            bound = bound,
            request = stopRequest(bound, session),
            connectMs = QUERY_CONNECT_MS,
            readMs = QUERY_READ_MS,
        )
        Log.i(
            LOG_TAG,
            "stop_sent event=${session.eventKey.take(40)} decision=${response.decision} detail=${response.detail}",
        )
        // Returns the decision, whereas prewarm and disarm return the detail.
        response.decision
    }

    internal fun statusRequest(
        bound: Bound,
        session: ThreeEndWatchSu3.Session,
        nowMillis: Long,
    ): WatchReminderHandoffContract.Request {
        // Floored at 1, so an expired session still gets a 1 ms lease. Example: effect end at
        // now+4000 gives duration 4000 and bound now+2500+4000, capped at now+4000.
        val remaining = (session.effectEndMillis - nowMillis).coerceAtLeast(1L)
        val duration = leaseDurationMillis(remaining)
        return WatchReminderHandoffContract.Request(
            action = "STATUS",
            requestId = session.requestId,
            deviceId = bound.deviceId,
            eventKey = session.eventKey,
            revision = session.revision,
            requestedChannels = session.channels,
            effectEndEpochMillis = session.effectEndMillis,
            remainingEffectMillis = remaining,
            handoffDeadlineEpochMillis = session.effectEndMillis,
            takeoverLeaseUntilEpochMillis = possiblyAppliedUntil(
                startedAt = nowMillis,
                budget = LEASE_OFFER_BUDGET_MILLIS,
                leaseDuration = duration,
                effectEnd = session.effectEndMillis,
            ),
            leaseGeneration = OWNER_GENERATION,
            leaseDurationMillis = duration,
        )
    }

    /** 以会话自身的请求 ID 查询手表端状态；应答身份须相符，失败记日志。 */
    fun status(
        context: Context,
        bound: Bound,
        session: ThreeEndWatchSu3.Session,
        nowMillis: Long = System.currentTimeMillis(),
    ): Result<WatchReminderHandoffContract.Response> = runCatching {
        // The request keeps the session's own request ID, so matchesIdentity below compares
        // against that session.
        val request = statusRequest(bound, session, nowMillis)
        val response = handoff(context, bound, request, QUERY_CONNECT_MS, QUERY_READ_MS)
        require(response.matchesIdentity(request)) { "手表状态应答与会话不符" }
        Log.i(
            LOG_TAG,
            "status_decision event=${session.eventKey.take(40)} decision=${response.decision} " +
                "detail=${response.detail}",
        )
        response
    }.onFailure {
        // Failures are logged as a class name and at most 80 characters of the message, then
        // returned unchanged.
        Log.w(LOG_TAG, "status_fail event=${session.eventKey.take(40)} error=${it.javaClass.simpleName}:${it.message.orEmpty().take(80)}")
    }

    /**
     * 到点查询：尚无已下发修订号或租约为 0 时不查；请求失败或应答身份不符时返回 null。
     */
    fun queryAtDelivery(
        context: Context,
        bound: Bound,
        item: ArmItem,
        nowMillis: Long = System.currentTimeMillis(),
    ): WatchReminderHandoffContract.Response? {
        // Without a stored revision nothing is sent and null is returned.
        val revision = lastSentRevision(context)
        if (revision.isBlank()) return null
        // Not floored here: an expired item gives remaining ≤ 0, duration 0 and an early null,
        // with no request sent.
        val remaining = item.effectEndMillis - nowMillis
        val duration = leaseDurationMillis(remaining)
        if (duration <= 0L) return null
        // Each query gets a fresh UUID, unlike status, which reuses the session's ID; title and
        // body are also sent.
        val request = WatchReminderHandoffContract.Request(
            action = "QUERY",
            requestId = UUID.randomUUID().toString(),
            deviceId = bound.deviceId,
            eventKey = item.eventKey,
            revision = revision,
            requestedChannels = item.channels,
            effectEndEpochMillis = item.effectEndMillis,
            remainingEffectMillis = remaining,
            handoffDeadlineEpochMillis = item.effectEndMillis,
            takeoverLeaseUntilEpochMillis = possiblyAppliedUntil(
                startedAt = nowMillis,
                budget = LEASE_OFFER_BUDGET_MILLIS,
                leaseDuration = duration,
                effectEnd = item.effectEndMillis,
            ),
            leaseGeneration = OWNER_GENERATION,
            leaseDurationMillis = duration,
            title = item.title,
            body = item.body,
        )
        // Errors are logged and turned into null; wire has already recorded the failure before
        // rethrowing.
        val response = runCatching {
            handoff(context, bound, request, QUERY_CONNECT_MS, QUERY_READ_MS)
        }.onFailure {
            Log.w(
                LOG_TAG,
                "query_fail event=${item.eventKey.takeLast(16)} error=${it.javaClass.simpleName}:" +
                    it.message.orEmpty().take(80),
            )
        }.getOrNull() ?: return null
        Log.i(
            LOG_TAG,
            "query_decision event=${item.eventKey.takeLast(16)} decision=${response.decision} " +
                "detail=${response.detail}",
        )
        // The decision is logged before the identity check, so a mismatched reply still shows in
        // the log while the caller gets null.
        return response.takeIf { it.matchesIdentity(request) }
    }

    /* ───── 火焰帧推送 ───── */

    /** 推送本机的分钟火焰帧；没有可用帧时失败，成功返回帧数。 */
    fun pushFlame(
        context: Context,
        bound: Bound,
        nowMillis: Long = System.currentTimeMillis(),
    ): Result<Int> = runCatching {
        // Asks the exporter for frames with a count argument of 60; an empty list fails before any
        // Bluetooth call.
        val frames = ThreeEndWatchFlameExport.minuteFrames(context, nowMillis, 60)
        require(frames.isNotEmpty()) { "火焰帧为空（本机无可用火焰时间线）" }
        val response = wire(
            context,
            bound.bluetoothAddress,
            "POST",
            FLAME_RESOURCE,
            ThreeEndWatchFlameExport.flameRequestBody(frames, nowMillis),
            bound.pairingCode,
            connectTimeoutMs = SYNC_CONNECT_MS,
            readTimeoutMs = SYNC_READ_MS,
        )
        require(response.status == 200) { "火焰帧推送失败（${response.status}）" }
        Log.i(LOG_TAG, "flame_pushed frames=${frames.size}")
        // Returns the number of frames built locally, not a count reported by the watch.
        frames.size
    }

    /* ───── 状态回流与 ACK ───── */

    /**
     * 拉取手表上记录的状态；确认另由 [ackStatuses] 完成。
     */
    fun fetchStatuses(context: Context, bound: Bound): Result<JSONArray> = runCatching {
        val response = wire(
            context,
            bound.bluetoothAddress,
            "GET",
            STATUS_RESOURCE,
            pairingCode = bound.pairingCode,
            connectTimeoutMs = QUERY_CONNECT_MS,
            readTimeoutMs = QUERY_READ_MS,
        )
        require(response.status == 200) { "手表状态查询失败（${response.status}）" }
        // A missing statuses array yields an empty array; a body that is not JSON throws and fails
        // the Result.
        JSONObject(response.body).optJSONArray("statuses") ?: JSONArray()
    }

    /** 确认截至给定时刻的状态；任何失败都视为未确认。 */
    fun ackStatuses(
        context: Context,
        bound: Bound,
        throughEpochMillis: Long,
    ): Boolean = runCatching {
        // Any exception, including timeouts and the rethrow from wire, becomes false through
        // getOrDefault.
        val body = JSONObject().put("ackThroughEpochMillis", throughEpochMillis).toString()
        wire(
            context,
            bound.bluetoothAddress,
            "POST",
            STATUS_ACK_RESOURCE,
            body,
            bound.pairingCode,
            connectTimeoutMs = QUERY_CONNECT_MS,
            readTimeoutMs = QUERY_READ_MS,
        ).status == 200
    }.getOrDefault(false)

    /** 同键 STOPPED 状态的最晚发生时刻；没有则为 null。 */
    @Suppress("unused")
    internal fun stoppedAt(statuses: JSONArray, eventKey: String): Long? {
        // Entries that are not objects, have another status or key, or lack a non-negative
        // occurredAtEpochMillis (optLong defaults to -1) are skipped. Example: STOPPED entries at
        // 100 and 250 give 250.
        var stoppedAt: Long? = null
        for (index in 0 until statuses.length()) {
            val item = statuses.optJSONObject(index) ?: continue
            if (item.optString("status") != "STOPPED") continue
            if (item.optString("eventKey") != eventKey) continue
            val occurredAt = item.optLong("occurredAtEpochMillis", -1).takeIf { it >= 0 } ?: continue
            stoppedAt = maxOf(stoppedAt ?: occurredAt, occurredAt)
        }
        return stoppedAt
    }

    @Suppress("unused")
    internal fun latestOccurredAt(statuses: JSONArray): Long {
        // Starts at 0, so an empty array or entries without a time give 0, and negative times can
        // never win.
        var latest = 0L
        for (index in 0 until statuses.length()) {
            latest = maxOf(
                latest,
                statuses.optJSONObject(index)?.optLong("occurredAtEpochMillis", 0L) ?: 0L,
            )
        }
        return latest
    }

    /**
     * 查询一次手表状态，只返回是否成功。
     */
    fun refreshSwitch(context: Context, bound: Bound): Boolean = runCatching {
        // Uses the longer sync timeouts; the response body is ignored and only status 200 counts.
        wire(
            context,
            bound.bluetoothAddress,
            "GET",
            STATUS_RESOURCE,
            pairingCode = bound.pairingCode,
            connectTimeoutMs = SYNC_CONNECT_MS,
            readTimeoutMs = SYNC_READ_MS,
        ).status == 200
    }.getOrDefault(false)

    /**
     * 查询包的租约时长：剩余量与 10 秒取小；已过期为 0，无限有效区间取上限。
     */
    internal fun leaseDurationMillis(remainingEffectMillis: Long): Long =
        if (remainingEffectMillis == Long.MAX_VALUE) {
            // Long.MAX_VALUE stands for an open-ended effect and gets the full cap.
            LEASE_MILLIS
        } else if (remainingEffectMillis <= 0L) {
            0L
        } else {
            // Example: 3000 gives 3000, while 25000 is cut to 10000.
            min(LEASE_MILLIS, remainingEffectMillis)
        }

    /**
     * 请求在手表上可能生效到的保守上界：从请求发出时刻起加上预算与租约，
     * 不越过提醒终点；无租约时就是发出时刻。
     */
    internal fun possiblyAppliedUntil(
        startedAt: Long,
        budget: Long,
        leaseDuration: Long,
        effectEnd: Long,
    ): Long {
        // Example: start 1000, budget 2500, lease 10000 and effect end 20000 give 13500; an effect
        // end of 5000 caps it to 5000.
        if (leaseDuration <= 0L) return startedAt
        // A negative budget counts as 0, so the bound never falls below start plus lease.
        val bound = startedAt + budget.coerceAtLeast(0L) + leaseDuration
        // An effect end of Long.MAX_VALUE means no cap applies.
        return if (effectEnd == Long.MAX_VALUE) bound else minOf(bound, effectEnd)
    }

    /**
     * Tag for every log line in this object.
     */
    const val LOG_TAG = "NetWatch"
}
