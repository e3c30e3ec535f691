/*
 * Keeps locally queued feedback in step with the server by sending pending items, pulling the
 * server's list and replies, and posting read receipts. A pass starts from afterContact, which the
 * caller runs on its own background thread after a successful server call, or from kick, which
 * queues kickWorker on a single daemon thread. Kicks come from the tray hooks and from the
 * foreground tracker when the first activity starts. Both paths share the running flag, so only
 * one flush, pull and receipt pass runs at a time, always in that order. State is read and changed
 * per user id through ThreeEndFeedback.read and update.
 */
package com.zalvato.threeendapp.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

/**
 * 与服务端的反馈同步：发送 / 拉取 / 已读回执。
 *
 * 反馈的 API 调用在后台线程执行（[kick] 经后台单线程执行器；[afterContact] 由调用方在后台线程调用），绝不在主线程。
 * 常驻托盘通过 [ThreeEndFeedback.Hooks] 唤醒同步。
 */
object ThreeEndFeedbackSync {
    const val LEGACY_USAGE_STATS_PREFS = "three_end_usage_stats_v1"
    /**
     * Minimum gap between non-forced pulls, compared on elapsedRealtime against
     * lastForegroundPullAtMs; 60,000 ms is one minute.
     */
    const val FOREGROUND_PULL_SPACING_MS = 60_000L
    /**
     * Exception message that flush treats as a server rate limit: it stops sending and reports
     * rateLimited rather than a network failure.
     */
    const val RATE_LIMITED = "feedback_rate_limited"

    /**
     * Guards install so the hooks and lifecycle callbacks are registered at most once per process.
     */
    private val installed = AtomicBoolean(false)
    /**
     * Shared by afterContact and kickWorker; a pass that finds it already set skips its work
     * instead of waiting.
     */
    private val running = AtomicBoolean(false)
    /**
     * Set only after a kick pass whose flush was not offline; while null, a non-forced kick always
     * proceeds.
     */
    @Volatile private var lastForegroundPullAtMs: Long? = null

    /**
     * 注册生命周期回调并安装托盘钩子。幂等。
     */
    fun install(application: Application) {
        // compareAndSet makes repeated or concurrent calls return without registering a second
        // time.
        if (!installed.compareAndSet(false, true)) return
        // 托盘钩子：强制拉一次；标已读时强制补发回执。
        ThreeEndFeedback.Hooks.kick = { ctx, done -> kick(ctx, force = true, done = done) }
        ThreeEndFeedback.Hooks.markRead = { ctx -> kick(ctx, force = true, done = null) }
        // 前台感知用普通进程内计数；切到前台时按间隔拉取一次。
        val tracker = ForegroundTracker(application)
        ThreeEndFeedback.Hooks.foreground = { tracker.isForeground() }
        application.registerActivityLifecycleCallbacks(tracker)
        // 清理旧版使用统计。
        runCatching { application.deleteSharedPreferences(LEGACY_USAGE_STATS_PREFS) }
    }

    /**
     * 成功联系服务器后调用。有待发条目、待确认已读 id 或需要拉取时执行 flush，按需拉取并发送已读回执。
     * 阻塞，必须在后台线程调用。
     */
    fun afterContact(context: Context, session: ThreeEndSession, api: ThreeEndApiClient, serverUnread: Int?) {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        // The update lambda returns the new state paired with a result; here that result is the
        // new state plus the pull flag, so both reach the caller.
        val (state, needsPull) = ThreeEndFeedback.update(app, session.userId) {
            val (next, pull) = ThreeEndFeedback.afterContact(it, serverUnread, now)
            next to (next to pull)
        }
        // With nothing queued, no read ids to confirm and no pull requested, there is no network
        // work and notifyChanged is not called.
        if (state.pending.isEmpty() && state.pendingReadIds.isEmpty() && !needsPull) return
        // If another pass holds the flag, this call returns at once and leaves the queued work to
        // that pass or a later one.
        if (!running.compareAndSet(false, true)) return
        try {
            val report = flush(app, session, api)
            // A pull also runs when at least one item was sent in this pass, even if
            // ThreeEndFeedback.afterContact did not ask for one.
            if (needsPull || report.sent > 0) pull(app, session, api, serverUnread)
            sendRead(app, session, api)
        } finally {
            running.set(false)
            ThreeEndFeedback.Hooks.notifyChanged()
        }
    }

    /**
     * 在后台执行器上执行 flush、拉取与已读回执。[force]=false 且距上次前台拉取不足
     * [FOREGROUND_PULL_SPACING_MS] 时 no-op；[force]=true 时无条件执行。
     */
    fun kick(context: Context, force: Boolean, done: ((ThreeEndFeedback.FlushReport) -> Unit)?) {
        val app = context.applicationContext
        // Example: after a pull recorded at elapsed 100,000 ms, a non-forced kick at 130,000 ms
        // returns (30,000 < 60,000), while one at 160,000 ms proceeds.
        if (!force && (lastForegroundPullAtMs?.let { SystemClock.elapsedRealtime() - it < FOREGROUND_PULL_SPACING_MS } ?: false)) return
        val submitted = runCatching { executor.execute { kickWorker(app, done) } }
        // If the executor refuses the task, done still receives the same zero-sent report shape
        // that flush returns on a network failure.
        if (submitted.isFailure && done != null) done(ThreeEndFeedback.FlushReport(0, true, emptyList(), false, false))
    }

    private fun kickWorker(app: Context, done: ((ThreeEndFeedback.FlushReport) -> Unit)?) {
        // Every branch replaces this default; done receives whatever report holds when the outer
        // finally runs, even if an exception escapes.
        var report = ThreeEndFeedback.FlushReport(0, false, emptyList(), false, false)
        try {
            // A missing or expired stored session means no network work for this kick.
            val session = ThreeEndSessionStore(app).load()?.takeUnless { it.isExpired() }
            when {
                session == null -> report = ThreeEndFeedback.FlushReport(0, true, emptyList(), true)
                // A busy running flag makes this kick do nothing and report the same way as a
                // network failure.
                !running.compareAndSet(false, true) -> report = ThreeEndFeedback.FlushReport(0, true, emptyList())
                else -> try {
                    val api = ThreeEndApiClient(session.baseUrl)
                    report = flush(app, session, api)
                    // When flush stopped on a network failure, the pull and receipts are skipped
                    // and the spacing clock is left unchanged, so the next foreground kick tries
                    // again.
                    if (!report.offline) {
                        lastForegroundPullAtMs = SystemClock.elapsedRealtime()
                        pull(app, session, api, serverUnread = null)
                        sendRead(app, session, api)
                    }
                } finally {
                    running.set(false)
                }
            }
        } finally {
            ThreeEndFeedback.Hooks.notifyChanged()
            // runCatching keeps a throwing callback from escaping the worker thread.
            done?.let { runCatching { it(report) } }
        }
    }

    /** 逐条发送待发队列中属于本用户的项；网络失败则停止（保留为待发），速率限制也停止。 */
    internal fun flush(app: Context, session: ThreeEndSession, api: ThreeEndApiClient): ThreeEndFeedback.FlushReport {
        // Items are filtered by userId again, even though the state was read for that user.
        val pending = ThreeEndFeedback.read(app, session.userId).pending.filter { it.userId == session.userId }
        var sent = 0
        val rejectedReasons = ArrayList<String>()
        for (item in pending) {
            // Items go out one at a time in queue order, and each success is written to state at
            // once, so a later failure does not lose earlier sends.
            val result = runCatching { api.submitFeedback(session.token, submitBody(item)) }
            result.onSuccess { response ->
                    val serverId = response.optJSONObject("message")?.optLong("id") ?: 0L
                    val autoReply = response.optJSONObject("autoReply")
                        ?.let(ThreeEndFeedback::decodeReply)
                    // Stays null when the field is absent, which keeps "not reported" apart from a
                    // real zero.
                    val remaining = if (response.has("remainingToday")) response.optInt("remainingToday") else null
                    val now = System.currentTimeMillis()
                    ThreeEndFeedback.update(app, session.userId) {
                        var next = ThreeEndFeedback.markSent(it, item.clientMessageId, serverId, remaining, now)
                        if (autoReply != null) next = ThreeEndFeedback.mergeReplies(next, listOf(autoReply))
                        next to Unit
                    }
                    sent++
                }
                .onFailure { error ->
                    if (error is ThreeEndApiException && error.message == RATE_LIMITED) {
                        return ThreeEndFeedback.FlushReport(sent, false, rejectedReasons, rateLimited = true)
                    }
                    // 单条 4xx 拒绝（401 除外）标记为已拒绝，不阻塞后续发送与已读确认。
                    val rejected = error is ThreeEndApiException && error.statusCode in 400..499 && error.statusCode != 401
                    if (!rejected) return ThreeEndFeedback.FlushReport(sent, true, rejectedReasons)
                    val reason = error.message ?: "rejected"
                    ThreeEndFeedback.update(app, session.userId) {
                        ThreeEndFeedback.markRejected(it, item.clientMessageId, reason, System.currentTimeMillis()) to Unit
                    }
                    rejectedReasons.add(reason)
                }
        }
        // Reached only when every pending item was either sent or rejected.
        return ThreeEndFeedback.FlushReport(sent, false, rejectedReasons)
    }

    /** 把待发条目编码为反馈接口的提交请求体（附件为已编码的 JSON 对象字符串，解析失败则为空对象）。 */
    @Throws(JSONException::class)
    internal fun submitBody(item: ThreeEndFeedback.Outgoing): JSONObject = JSONObject()
        .put("clientMessageId", item.clientMessageId)
        .put("satisfaction", item.satisfaction?.wire ?: JSONObject.NULL)
        .put("text", item.text)
        .put("clientCreatedAtMs", item.createdAtMs)
        .put("attachments", runCatching { JSONObject(item.attachments) }.getOrDefault(JSONObject()))

    /**
     * Fetches the feedback list and applies it in one state update; a failed request or a null
     * result returns without touching state.
     */
    private fun pull(app: Context, session: ThreeEndSession, api: ThreeEndApiClient, serverUnread: Int?) {
        val result = runCatching { api.feedbackList(session.token) }.getOrNull() ?: return
        val itemsArray = result.optJSONArray("items")
        val replies = ArrayList<ThreeEndFeedback.Reply>()
        // Maps clientMessageId to server id so that local items the server already has can be
        // found; blank ids are skipped.
        val deliveredServerIds = mutableMapOf<String, Long>()
        if (itemsArray != null) {
            for (index in 0 until itemsArray.length()) {
                val item = itemsArray.optJSONObject(index) ?: continue
                item.optString("clientMessageId").takeIf { it.isNotBlank() }?.let {
                    deliveredServerIds[it] = item.optLong("id")
                }
                item.optJSONArray("replies")?.let { repliesArray ->
                    for (replyIndex in 0 until repliesArray.length()) {
                        repliesArray.optJSONObject(replyIndex)?.let(ThreeEndFeedback::decodeReply)?.let(replies::add)
                    }
                }
            }
        }
        val remainingToday = if (result.has("remainingToday")) result.optInt("remainingToday") else null
        // An unread count passed in from afterContact takes precedence over the list's
        // unreadReplies, which defaults to 0 when absent.
        val unreadFromServer = serverUnread ?: result.optInt("unreadReplies", 0)
        val now = System.currentTimeMillis()
        ThreeEndFeedback.update(app, session.userId) { state ->
            var next = ThreeEndFeedback.mergeReplies(state, replies)
            // 服务端已收到但本地仍待发的条目，依据 clientMessageId 补标为已发送。
            val appeared = next.pending.filter { it.clientMessageId in deliveredServerIds }
            for (item in appeared) {
                val serverId = deliveredServerIds.getValue(item.clientMessageId)
                next = ThreeEndFeedback.markSent(next, item.clientMessageId, serverId, remainingToday, now)
            }
            if (remainingToday != null) {
                // The remaining quota is stored together with the day on which it was observed.
                next = next.copy(serverRemainingToday = remainingToday, serverRemainingDay = ThreeEndFeedback.dayOf(now))
            }
            ThreeEndFeedback.markPulled(next, unreadFromServer) to Unit
        }
    }

    /**
     * Posts the queued read ids; on failure they stay queued for the next pass, and on success the
     * same ids are confirmed in state.
     */
    private fun sendRead(app: Context, session: ThreeEndSession, api: ThreeEndApiClient) {
        val ids = ThreeEndFeedback.read(app, session.userId).pendingReadIds
        if (ids.isEmpty()) return
        runCatching { api.markFeedbackRead(session.token, ids) }.onSuccess {
            ThreeEndFeedback.update(app, session.userId) { ThreeEndFeedback.confirmRead(it, ids) to Unit }
        }
    }

    // 后台单线程执行器：kickWorker 在其上运行，把工作移出主线程。
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { task -> Thread(task, "three-end-feedback").apply { isDaemon = true } }

    /** 用普通进程内计数跟踪前台（切到前台时按间隔拉取）。进程被杀则随之消失。 */
    private class ForegroundTracker(private val app: Application) : Application.ActivityLifecycleCallbacks {
        /**
         * Counts activities that have started and not yet stopped; the app counts as foreground
         * while this is above zero.
         */
        @Volatile private var started = 0
        fun isForeground(): Boolean = started > 0
        override fun onActivityStarted(activity: Activity) {
            started += 1
            // Only the change from 0 to 1 triggers the non-forced kick, so moving between
            // activities does not.
            if (started == 1) kick(app, force = false, done = null) // 回到前台：按间隔拉取
        }

        override fun onActivityStopped(activity: Activity) {
            // The guard keeps the count from going below zero.
            if (started > 0) started -= 1
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
