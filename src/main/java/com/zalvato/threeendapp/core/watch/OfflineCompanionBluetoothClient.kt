/*
 * Sends framed JSON requests to a bonded companion over an RFCOMM socket and reads one framed JSON
 * reply for each, keyed by Bluetooth address. The public calls first check permission and bond
 * state; prepareBondAndAwait can also start pairing and wait for it. request() then runs
 * performWithRetry on an I/O thread under a per-address lock with an overall deadline, and
 * performWithRetry gets a session from currentSession/connectSocket and calls exchange. A
 * connected session is cached per address and reused while it was last used less than
 * KEEP_ALIVE_MILLIS ago, and scheduleIdleClose closes it once idle. The shared maps record which
 * request holds each address and which socket it is still connecting, so a timeout can close just
 * what that request opened, and lastClosedAt lets the next connect wait out the previous teardown.
 */
package com.zalvato.threeendapp.core.watch

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

object OfflineCompanionBluetoothClient {
    const val TRANSPORT_NAME = "BLUETOOTH"
    const val SERVICE_NAME = "483 网络手表"
    /**
     * discover sends GET to this resource and accepts a device only if the reply has status 200
     * and role "offline_auxiliary".
     */
    const val HEALTH_RESOURCE = "/483/offline/health/v1"
    /**
     * The same UUID is used for both insecure and secure RFCOMM sockets in connectSocket.
     */
    val SERVICE_UUID: UUID = UUID.fromString("dc9d79bd-7bab-487d-8128-bb1d90390e6e")

    /**
     * exchange fills status with 500 when the reply has no status field, and body with an empty
     * string when it has no body.
     */
    data class WireResponse(val status: Int, val body: String)

    data class Identity(
        val deviceId: String,
        val deviceName: String,
        val deviceType: String,
        val bluetoothAddress: String
    )

    /**
     * Only the exact state "BONDED" counts as ready; this code also produces "BONDING",
     * "UNAVAILABLE" and "PERMISSION_REQUIRED".
     */
    data class BondPreparation(val state: String, val detail: String) {
        val ready: Boolean get() = state == "BONDED"
    }

    private data class Session(val socket: BluetoothSocket, val input: DataInputStream, val output: DataOutputStream, @Volatile var lastUsedAtElapsed: Long)
    /**
     * address lets closeOwned close a pending socket only when it belongs to the address being
     * cleaned up.
     */
    private data class PendingSocket(val address: String, val socket: BluetoothSocket)
    /**
     * The caller thread sets cancelled on timeout or interrupt, and the worker polls it.
     * writeStarted separates "nothing sent" from "sent, reply unknown", and requestBytes is kept
     * only for log lines.
     */
    private data class RequestOwner(val id: String = UUID.randomUUID().toString(), val cancelled: AtomicBoolean = AtomicBoolean(false), val writeStarted: AtomicBoolean = AtomicBoolean(false), val requestBytes: AtomicInteger = AtomicInteger(0))
    /**
     * 2 × 1,048,576 + 64 × 1,024 = 2,162,688 bytes, the limit for both outgoing and incoming
     * frames.
     */
    private const val MAX_FRAME_BYTES = 2 * 1024 * 1024 + 64 * 1024
    /**
     * Used both as the reuse window for a cached session and as the delay before an idle-close
     * check.
     */
    private const val KEEP_ALIVE_MILLIS = 8_000L
    /**
     * Written into every request, and the reply must carry the same value or it is rejected.
     */
    private const val SCHEMA_VERSION = 1
    /**
     * One monitor object per address, never removed, so all requests to one address run one at a
     * time.
     */
    private val locks = ConcurrentHashMap<String, Any>()
    private val sessions = ConcurrentHashMap<String, Session>()
    /**
     * Maps address to the id of the request currently inside the lock; idle close leaves an
     * address alone while it has an entry.
     */
    private val activeOwners = ConcurrentHashMap<String, String>()
    /**
     * Keyed by request id so another thread can close a socket whose blocking connect() has not
     * returned.
     */
    private val pendingSockets = ConcurrentHashMap<String, PendingSocket>()
    /**
     * elapsedRealtime of the last socket close per address, read by currentSession to compute the
     * teardown wait.
     */
    private val lastClosedAt = ConcurrentHashMap<String, Long>()

    /**
     * Daemon threads; a cached pool starts a new thread whenever every existing one is busy, so
     * each concurrent request gets its own worker.
     */
    private val ioExecutor = Executors.newCachedThreadPool { task -> Thread(task, "offline-companion-bluetooth-io").apply { isDaemon = true } }
    /**
     * A single thread, so idle-close checks run one at a time.
     */
    private val closeScheduler = Executors.newSingleThreadScheduledExecutor { task -> Thread(task, "offline-companion-bluetooth-idle").apply { isDaemon = true } }

    private fun markClosed(address: String) { lastClosedAt[address] = SystemClock.elapsedRealtime() }

    /**
     * Before Android 12 there is no runtime BLUETOOTH_CONNECT permission, so this is always false
     * there.
     */
    fun needsConnectPermission(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasConnectPermission(context)
    fun hasConnectPermission(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    /**
     * Only reads the bond state; prepareBond may also call createBond.
     */
    fun bondStatus(context: Context, bluetoothAddress: String): BondPreparation = resolveBond(context, bluetoothAddress, request = false)
    fun prepareBond(context: Context, bluetoothAddress: String): BondPreparation = resolveBond(context, bluetoothAddress, request = true)

    private const val DEFAULT_BOND_WAIT_MILLIS = 35_000L

    /**
     * Blocks the calling thread for up to timeoutMillis (35,000 ms by default) until a bond
     * broadcast for the target leaves BONDING, then reads the state again.
     */
    fun prepareBondAndAwait(
        context: Context,
        bluetoothAddress: String,
        timeoutMillis: Long = DEFAULT_BOND_WAIT_MILLIS
    ): BondPreparation {
        val target = OfflineCompanionBluetoothRoutePolicy.mergeAddress(bluetoothAddress)
        // resolveBond merges the address again and reports the failure (permission, adapter or
        // invalid address) without waiting.
        if (target.isBlank()) return prepareBond(context, bluetoothAddress)
        val appContext = context.applicationContext
        // Receiver 须在发起配对前注册：系统可能在 createBond 返回前就发出 BONDING/BONDED 广播。
        val latch = CountDownLatch(1)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                if (intent == null || intent.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
                val device = bondDevice(intent) ?: return
                val addr = OfflineCompanionBluetoothRoutePolicy.mergeAddress(device.address)
                if (addr != target) return
                // Any non-BONDING state releases the wait, so a pairing that falls back to NONE
                // ends the wait early instead of running out the timeout.
                if (device.bondState != BluetoothDevice.BOND_BONDING) latch.countDown()
            }
        }
        var receiverRegistered = false
        return try {
            val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and above takes an explicit export flag.
                appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                appContext.registerReceiver(receiver, filter)
            }
            // The finally block unregisters only when registration actually succeeded.
            receiverRegistered = true
            var prep = prepareBond(appContext, target)
            if (OfflineCompanionBluetoothBondPolicy.shouldAwait(prep.state)) {
                // 复查防广播竞态已终态，或对端已认但广播未抵达（误判 BONDING）。
                val recheck = bondStatus(appContext, target)
                prep = if (OfflineCompanionBluetoothBondPolicy.shouldAwait(recheck.state)) {
                    try {
                        // A timeout result is ignored because the state is read again right after;
                        // a negative timeout is clamped to 0, which means no wait.
                        latch.await(timeoutMillis.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
                    } catch (_: InterruptedException) {
                        // Restores the interrupt flag that the catch cleared, so callers can still
                        // see it.
                        Thread.currentThread().interrupt()
                    }
                    bondStatus(appContext, target)
                } else {
                    recheck
                }
            }
            prep
        } catch (t: SecurityException) {
            BondPreparation("PERMISSION_REQUIRED", "未取得附近设备权限")
        } finally {
            // runCatching guards against unregister throwing, so the result is not replaced by an
            // exception.
            if (receiverRegistered) runCatching { appContext.unregisterReceiver(receiver) }
        }
    }

    /**
     * Uses the typed getParcelableExtra on API 33 and above, and the deprecated untyped form with
     * a safe cast below it.
     */
    private fun bondDevice(intent: Intent): BluetoothDevice? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) as? BluetoothDevice
        }
    }

    /**
     * Checks run in order (permission, adapter, enabled, address, device), and the first failure
     * decides the result. With request = false, only an existing bond or bonding in progress is
     * reported; with true, createBond is started, and an exception from it counts as "not
     * started".
     */
    private fun resolveBond(context: Context, bluetoothAddress: String, request: Boolean): BondPreparation {
        if (!hasConnectPermission(context)) return BondPreparation("PERMISSION_REQUIRED", "未取得附近设备权限")
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return BondPreparation("UNAVAILABLE", "本机不支持蓝牙")
        if (!adapter.isEnabled) return BondPreparation("UNAVAILABLE", "蓝牙未开启")
        val address = OfflineCompanionBluetoothRoutePolicy.mergeAddress(bluetoothAddress)
        if (address.isBlank()) return BondPreparation("UNAVAILABLE", "手表蓝牙地址无效")
        // getRemoteDevice rejects malformed addresses by throwing, and its message is added to the
        // detail.
        val device = runCatching { adapter.getRemoteDevice(address) }.getOrElse { return BondPreparation("UNAVAILABLE", "手表蓝牙地址不可用：${it.message.orEmpty()}") }
        return when (device.bondState) {
            BluetoothDevice.BOND_BONDED -> BondPreparation("BONDED", "系统蓝牙已配对")
            BluetoothDevice.BOND_BONDING -> BondPreparation("BONDING", "正在等待系统蓝牙配对确认")
            else -> {
                if (!request) return BondPreparation("UNAVAILABLE", "系统蓝牙尚未配对")
                val started = runCatching { device.createBond() }.getOrDefault(false)
                BondPreparation(if (started) "BONDING" else "UNAVAILABLE", if (started) "请在主端确认系统蓝牙配对" else "无法发起系统蓝牙配对")
            }
        }
    }

    /**
     * Returns an empty list when permission, adapter, enabled Bluetooth or bonded devices are
     * missing; otherwise it probes candidates one by one until the shared deadline.
     */
    fun discover(context: Context, timeoutMs: Int = 4_000): List<Identity> {
        if (!hasConnectPermission(context)) return emptyList()
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        val bonded = runCatching { adapter.bondedDevices.toList() }.getOrDefault(emptyList())
        if (bonded.isEmpty()) return emptyList()
        // The timeout is clamped into 1..4,000 ms, so passing 10,000 still gives a 4 s deadline.
        val deadline = SystemClock.elapsedRealtime() + timeoutMs.coerceIn(1, 4_000)
        // Sorting by address makes the probe order, and so which duplicate wins in distinctBy, the
        // same on every call.
        val ordered = OfflineCompanionBluetoothDiscoveryPolicy
            .candidates(bonded) { device -> runCatching { device.name }.getOrNull().orEmpty() }
            .sortedBy { it.address }
        val found = mutableListOf<Identity>()
        for (device in ordered) {
            // remaining goes negative once the deadline passes, and the cap keeps the Int
            // conversion from overflowing.
            val remaining = (deadline - SystemClock.elapsedRealtime()).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            val namePriority = OfflineCompanionBluetoothDiscoveryPolicy.namePriority(
                runCatching { device.name }.getOrNull().orEmpty()
            )
            val deviceBudget = OfflineCompanionBluetoothDiscoveryPolicy.probeBudgetMillis(
                remaining,
                namePriority == 0
            )
            // Stops probing as soon as the policy gives no budget; devices that were not reached
            // are not probed.
            if (deviceBudget <= 0) break
            // Any failure here (timeout, non-200 status, wrong role, bad JSON, missing deviceId)
            // just skips this device.
            runCatching {
                // Two thirds of the budget go to connecting and the rest to reading: 3,000 ms
                // gives 2,000 + 1,000; a budget of 1 gives 1 + 1 because each part is at least 1.
                val connectBudget = (deviceBudget * 2 / 3).coerceAtLeast(1)
                val readBudget = (deviceBudget - connectBudget).coerceAtLeast(1)
                val response = request(
                    context,
                    device.address,
                    "GET",
                    HEALTH_RESOURCE,
                    connectTimeoutMs = connectBudget,
                    readTimeoutMs = readBudget,
                    maxAttempts = OfflineCompanionBluetoothDiscoveryPolicy.requestAttempts(true)
                )
                require(response.status == 200) { "蓝牙辅助端身份查询失败" }
                val body = JSONObject(response.body)
                require(body.optString("role") == "offline_auxiliary") { "不是483辅助端" }
                // getString throws when deviceId is missing, so such replies are dropped.
                // deviceName falls back to the Bluetooth name and then to a fixed label.
                Identity(
                    body.getString("deviceId"),
                    body.optString("deviceName").ifBlank { device.name.orEmpty().ifBlank { "蓝牙辅助端" } },
                    body.optString("deviceType").ifBlank { "Android设备" },
                    device.address
                )
            }.getOrNull()?.let { found += it }
        }
        // distinctBy keeps the first entry for each deviceId, which is the one with the lowest
        // address.
        return found.distinctBy { it.deviceId }
    }

    /**
     * Errors callers can see: HandoffNotDeliveredException when nothing was written,
     * SocketTimeoutException when the deadline passed after writing began, IOException on
     * interrupt, and otherwise the worker's own exception.
     */
    fun request(
        context: Context,
        bluetoothAddress: String,
        method: String,
        resource: String,
        body: String = "",
        pairingCode: String = "",
        connectTimeoutMs: Int = 3_000,
        readTimeoutMs: Int = 5_000,
        maxAttempts: Int = OfflineCompanionBluetoothDiscoveryPolicy.requestAttempts(false),
        allowSecureFallback: Boolean = false
    ): WireResponse {
        require(bluetoothAddress.isNotBlank()) { "辅助端没有蓝牙地址" }
        require(hasConnectPermission(context)) { "未取得附近设备权限" }
        // A device that is not bonded makes the request fail with the bond detail; request never
        // starts pairing itself.
        val bond = bondStatus(context, bluetoothAddress)
        require(bond.ready) { bond.detail }
        // connect + write + read 在同一条蓝牙会话内完成；超时包裹整段。
        val timeoutMs = WatchLinkStabilityPolicy.requestTimeoutMillis(connectTimeoutMs, readTimeoutMs)
        val owner = RequestOwner()
        val future = ioExecutor.submit(Callable {
            // ConcurrentMap.getOrPut never replaces an existing entry, so every caller for one
            // address synchronises on the same object.
            val lock = locks.getOrPut(bluetoothAddress) { Any() }
            synchronized(lock) {
                // A caller that timed out while this task waited for the lock has already set
                // cancelled, so the work is skipped.
                throwIfCancelled(owner)
                activeOwners[bluetoothAddress] = owner.id
                try {
                    val response = performWithRetry(
                        context,
                        bluetoothAddress,
                        method,
                        resource,
                        body,
                        pairingCode,
                        maxAttempts,
                        allowSecureFallback,
                        owner
                    )
                    response
                } finally {
                    // The two-argument remove clears the entry only if it still holds this
                    // request's id.
                    activeOwners.remove(bluetoothAddress, owner.id)
                    // Closes any socket this request left half-connected, for example after a
                    // cancel during connect().
                    pendingSockets.remove(owner.id)?.let { runCatching { it.socket.close() } }
                }
            }
        })
        return try {
            val response = future.get(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)
            // Only 2xx replies are passed to WatchReminderSwitchState.observe.
            if (response.status in 200..299) WatchReminderSwitchState.observe(context, response.body)
            response
        } catch (error: java.util.concurrent.TimeoutException) {
            // On timeout the worker is told to stop in three ways: the cancelled flag, an
            // interrupt, and closing its sockets so a blocked connect or read returns.
            val timeoutReqBytes = owner.requestBytes.get()
            android.util.Log.e("A483LINK", "link_timeout resource=$resource timeoutMs=$timeoutMs reqBytes=$timeoutReqBytes")
            owner.cancelled.set(true)
            future.cancel(true)
            closeOwned(owner, bluetoothAddress)
            // writeStarted false means no byte of this request reached the stream.
            if (!owner.writeStarted.get()) {
                throw HandoffNotDeliveredException("蓝牙连接未建立，请求未送出")
            }
            throw SocketTimeoutException("蓝牙请求超出等待时限（连接、发送或回执阶段待确认）")
        } catch (error: java.util.concurrent.ExecutionException) {
            val cause = error.cause ?: error
            // Only IOExceptions raised before writing began are wrapped; an
            // IllegalArgumentException such as an oversized frame is rethrown unchanged.
            if (!owner.writeStarted.get() && cause is IOException && cause !is HandoffNotDeliveredException) {
                throw HandoffNotDeliveredException("请求未送出：${cause.message.orEmpty()}")
            }
            throw cause
        } catch (error: InterruptedException) {
            owner.cancelled.set(true)
            future.cancel(true)
            closeOwned(owner, bluetoothAddress)
            Thread.currentThread().interrupt()
            throw IOException("蓝牙辅助端请求被中断", error)
        }
    }

    /**
     * Makes at least one attempt. Each failure closes what this request owns, so the next pass
     * connects afresh. A SecurityException or a cancellation ends the loop at once, and a
     * reconnect that the stability policy allows does not use up an attempt.
     */
    private fun performWithRetry(context: Context, address: String, method: String, resource: String, body: String, pairingCode: String, maxAttempts: Int, allowSecureFallback: Boolean, owner: RequestOwner): WireResponse {
        var lastError: Throwable? = null
        val attempts = maxAttempts.coerceAtLeast(1)
        var reconnected = false
        var attempt = 0
        while (attempt < attempts) {
            throwIfCancelled(owner)
            // Read before currentSession so the log and the reconnect decision know whether a
            // cached session was about to be used.
            val reused = sessionIsReusable(address)
            val startedAt = SystemClock.elapsedRealtime()
            try {
                val session = currentSession(context, address, allowSecureFallback, owner)
                throwIfCancelled(owner)
                val response = exchange(session, method, resource, body, pairingCode, owner)
                val elapsedMs = SystemClock.elapsedRealtime() - startedAt
                val reqBytes = owner.requestBytes.get()
                val servedMs = serverMsOf(response.body)
                android.util.Log.e(
                    "A483LINK",
                    "link_ok resource=$resource reused=$reused reconnected=$reconnected elapsedMs=$elapsedMs reqBytes=$reqBytes respBytes=${response.body.length}" +
                        if (servedMs != null) " serverMs=$servedMs" else ""
                )
                // 业务交换真实成功即链路存活的铁证，由此刷新 liveness。
                WatchLinkLivenessStore.recordAlive(context)
                return response
            } catch (error: Throwable) {
                lastError = error
                // Closing before the retry means the failed session is never handed out again.
                closeOwned(owner, address)
                throwIfCancelled(owner)
                val failMs = SystemClock.elapsedRealtime() - startedAt
                val failReqBytes = owner.requestBytes.get()
                val failMessage = error.message
                android.util.Log.e(
                    "A483LINK",
                    "link_fail resource=$resource reused=$reused reconnected=$reconnected elapsedMs=$failMs reqBytes=$failReqBytes error=${error.javaClass.simpleName}:${failMessage.orEmpty().take(80)}"
                )
                if (error is SecurityException) throw error
                // With maxAttempts 1 and a stale reused session that fails, the policy may allow
                // one more pass with reconnected = true while attempt stays 0.
                if (WatchLinkStabilityPolicy.shouldReconnectAfterFailure(reused, reconnected)) {
                    reconnected = true
                    continue
                }
                attempt++
                if (attempt >= attempts) throw error
            }
        }
        throw IOException("蓝牙辅助端连接失败", lastError)
    }

    // 只有会复用的会话才可能因静默撕裂而需要重连。
    private fun sessionIsReusable(address: String): Boolean {
        // Applies the same freshness test that currentSession uses before it reuses a session.
        val session = sessions[address] ?: return false
        return SystemClock.elapsedRealtime() - session.lastUsedAtElapsed < KEEP_ALIVE_MILLIS
    }

    /**
     * Returns the cached session if it is fresh. Otherwise it drops and closes the stale one (the
     * two-argument remove lets only one thread close it), waits for the teardown, connects, and
     * caches the new session.
     */
    private fun currentSession(context: Context, address: String, allowSecureFallback: Boolean, owner: RequestOwner): Session {
        throwIfCancelled(owner)
        val now = SystemClock.elapsedRealtime()
        sessions[address]?.let { session ->
            if (now - session.lastUsedAtElapsed < KEEP_ALIVE_MILLIS) return session
            if (sessions.remove(address, session)) {
                runCatching { session.socket.close() }
                markClosed(address)
            }
        }
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IOException("本机不支持蓝牙")
        if (!adapter.isEnabled) throw IOException("蓝牙未开启")
        // Missing permission here surfaces as IllegalArgumentException, so performWithRetry
        // retries it rather than rethrowing it at once.
        if (!hasConnectPermission(context)) throw IllegalArgumentException("未取得附近设备权限")
        // An ongoing discovery slows RFCOMM connections, so it is cancelled first and any failure
        // to cancel is ignored.
        runCatching { adapter.cancelDiscovery() }
        val device = adapter.getRemoteDevice(address)
        val bondedPeer = device.bondState == BluetoothDevice.BOND_BONDED
        // 建立会话前等上一次连接的底层链路拆完。
        val teardownWait = WatchLinkStabilityPolicy.teardownWaitMillis(
            SystemClock.elapsedRealtime(),
            lastClosedAt[address] ?: 0L
        )
        if (teardownWait > 0L) {
            android.util.Log.e("A483LINK", "teardown_wait ms=$teardownWait")
            // The sleep is interruptible, so future.cancel(true) ends it with an exception, which
            // performWithRetry then turns into the cancel error.
            Thread.sleep(teardownWait)
            throwIfCancelled(owner)
        }
        val socket = connectSocket(address, device, bondedPeer, allowSecureFallback, owner)
        throwIfCancelled(owner)
        // The streams are buffered, so exchange must flush after writing. The new session replaces
        // any cached entry for the address.
        return Session(socket, DataInputStream(socket.getInputStream().buffered()), DataOutputStream(socket.getOutputStream().buffered()), now).also { sessions[address] = it }
    }

    /**
     * Tries an insecure socket first, and a secure one only when the peer is bonded and fallback
     * is allowed. The first error is kept as the cause because later tries are only fallbacks.
     */
    private fun connectSocket(address: String, device: BluetoothDevice, bondedPeer: Boolean, allowSecureFallback: Boolean, owner: RequestOwner): BluetoothSocket {
        var firstError: Throwable? = null
        // 先用 Insecure；对端已配对且允许回退时再尝试 Secure。
        val modes = if (bondedPeer && allowSecureFallback) listOf(false, true) else listOf(false)
        for (secureMode in modes) {
            throwIfCancelled(owner)
            val socket = if (secureMode) device.createRfcommSocketToServiceRecord(SERVICE_UUID) else device.createInsecureRfcommSocketToServiceRecord(SERVICE_UUID)
            // Registered before connect() so closeOwned on another thread can abort the blocking
            // connect.
            pendingSockets[owner.id] = PendingSocket(address, socket)
            try {
                socket.connect()
                throwIfCancelled(owner)
                return socket
            } catch (error: Throwable) {
                if (firstError == null) firstError = error
                runCatching { socket.close() }
                markClosed(address)
            } finally {
                // Clears only this attempt's entry; an entry holding a different socket is put
                // back.
                pendingSockets.remove(owner.id)?.takeIf { it.socket !== socket }?.let { pendingSockets[owner.id] = it }
            }
        }
        throw IOException("蓝牙RFCOMM连接失败", firstError)
    }

    /**
     * Frame format is a 4-byte big-endian length (DataOutputStream.writeInt) followed by UTF-8
     * JSON, the same in both directions.
     */
    private fun exchange(session: Session, method: String, resource: String, body: String, pairingCode: String, owner: RequestOwner): WireResponse {
        throwIfCancelled(owner)
        val requestId = UUID.randomUUID().toString()
        val request = JSONObject().apply {
            put("schemaVersion", SCHEMA_VERSION)
            put("requestId", requestId)
            put("method", method.uppercase(Locale.ROOT))
            put("resource", resource)
            put("pairingCode", pairingCode)
            put("body", body)
        }.toString().toByteArray(StandardCharsets.UTF_8)
        owner.requestBytes.set(request.size)
        // The size check runs before writeStarted is set, so a 2,162,689-byte request is rejected
        // and still counts as not sent.
        if (request.size > MAX_FRAME_BYTES) throw IllegalArgumentException("蓝牙同步数据过大")
        // Set before the first byte is written, so any failure after this point means the request
        // may have arrived.
        owner.writeStarted.set(true)
        session.output.writeInt(request.size)
        session.output.write(request)
        session.output.flush()
        throwIfCancelled(owner)
        val responseLength = session.input.readInt()
        // Rejects zero, negative or oversized lengths before allocating the buffer.
        if (responseLength !in 1..MAX_FRAME_BYTES) throw IllegalArgumentException("蓝牙响应长度无效")
        val responseBytes = ByteArray(responseLength)
        session.input.readFully(responseBytes)
        throwIfCancelled(owner)
        val response = JSONObject(String(responseBytes, StandardCharsets.UTF_8))
        // A missing schemaVersion reads as -1 and is rejected as a mismatch.
        if (response.optInt("schemaVersion", -1) != SCHEMA_VERSION) throw IllegalArgumentException("蓝牙协议版本不匹配")
        // Matching the echoed requestId keeps a reply meant for an earlier request from being
        // accepted as this one.
        if (response.optString("requestId") != requestId) throw IllegalArgumentException("蓝牙响应请求号不匹配")
        // Refreshed only after a complete, validated reply, then the idle check is scheduled from
        // this new time.
        session.lastUsedAtElapsed = SystemClock.elapsedRealtime()
        scheduleIdleClose(session)
        return WireResponse(response.optInt("status", 500), response.optString("body"))
    }

    // 从响应体中取出服务端耗时，仅用于日志。
    private val serverMsPattern = Regex("\"serverMs\"\\s*:\\s*(\\d+)")
    /**
     * Returns null when the field is missing or the digits do not fit a Long; for example, a body
     * containing "serverMs": 12 gives 12.
     */
    internal fun serverMsOf(body: String): Long? = serverMsPattern.find(body)?.groupValues?.get(1)?.toLongOrNull()

    /**
     * Each exchange schedules one check 8,000 ms later, which does nothing if the session was
     * replaced, used again, or its address is held. Example: uses at t=0 and t=3,000; the t=8,000
     * check sees lastUsed 3,000 ≠ 0 and returns, and the t=11,000 check closes it.
     */
    private fun scheduleIdleClose(session: Session) {
        val expectedLastUsed = session.lastUsedAtElapsed
        closeScheduler.schedule(Runnable {
            val current = sessions.values.any { it === session }
            if (!current || session.lastUsedAtElapsed != expectedLastUsed || SystemClock.elapsedRealtime() - expectedLastUsed < KEEP_ALIVE_MILLIS) return@Runnable
            // The address is found by searching for this session object, because the task only
            // holds the session.
            val entry = sessions.entries.firstOrNull { it.value === session } ?: return@Runnable
            if (!activeOwners.containsKey(entry.key) && sessions.remove(entry.key, session)) {
                runCatching { session.socket.close() }
                markClosed(entry.key)
            }
        }, KEEP_ALIVE_MILLIS, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    private fun closeOwned(owner: RequestOwner, address: String) {
        // 本请求正在建立的套接字当场关闭；已建立的会话只在本请求仍持有该地址时才关闭。
        pendingSockets.remove(owner.id)?.takeIf { it.address == address }?.let {
            runCatching { it.socket.close() }
            markClosed(address)
        }
        if (!OfflineCompanionBluetoothCancellationPolicy.owns(owner.id, activeOwners[address])) return
        // The one-argument remove closes whatever session is cached for the address, once
        // ownership has been confirmed above.
        sessions.remove(address)?.let {
            runCatching { it.socket.close() }
            markClosed(address)
        }
    }

    /**
     * Either the cancelled flag or an interrupt on the current thread can abort. The IOException
     * it throws becomes HandoffNotDeliveredException in request() if no write had started.
     */
    private fun throwIfCancelled(owner: RequestOwner) {
        if (OfflineCompanionBluetoothCancellationPolicy.shouldAbort(owner.cancelled.get(), Thread.currentThread().isInterrupted)) {
            throw IOException("蓝牙辅助端请求已取消")
        }
    }

}
