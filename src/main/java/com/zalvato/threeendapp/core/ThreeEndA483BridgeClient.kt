/*
 * Hands a notification command to a remote service over an AIDL bridge and, when that handoff
 * fails or is refused, falls back to phone channels or reconnects and retries. dispatch, recover
 * and requestStop first ask ThreeEndSu3DurableState what to do, then wrap the work in an Operation
 * (execute or cancel) that is stored under its command key and bound as a ServiceConnection. Every
 * Operation step (binding, connection callbacks, remote results, timeouts and retries) is posted
 * to one daemon scheduled thread, so an Operation's mutable fields are read and written only
 * there, while the shared operations map is guarded by lock. An Operation ends through finish,
 * when a response or state check settles it, or when a newer Operation for the same key replaces
 * it; close then cancels its timers and unbinds.
 */
package com.zalvato.threeendapp.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.sydetec.wenziliuniangua.bridge.IThreeEndWatchHandoffBridge
import com.sydetec.wenziliuniangua.bridge.IThreeEndWatchHandoffCallback
import com.sydetec.wenziliuniangua.bridge.ThreeEndWatchHandoffCancelRequest
import com.sydetec.wenziliuniangua.bridge.ThreeEndWatchHandoffRequest
import com.sydetec.wenziliuniangua.bridge.ThreeEndWatchHandoffResponse
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object ThreeEndA483BridgeClient {
    private const val AIDL_DESCRIPTOR =
        "com.sydetec.wenziliuniangua.bridge.IThreeEndWatchHandoffBridge"
    /**
     * Caps the device deadline that dispatch records, and is how long send waits for a callback
     * before reconciling.
     */
    private const val DECISION_TIMEOUT_MILLIS = 20_000L
    /**
     * Upper bound on how far past its issue time an execute or cancel request may expire; for
     * execute it is further clamped to the command's own expiry.
     */
    private const val MAX_REQUEST_LIFETIME_MILLIS = 120_000L
    /**
     * Upper bound on the effect deadline sent with an execute, also clamped to the command's
     * expiry.
     */
    private const val MAX_EFFECT_DURATION_MILLIS = 300_000L
    private const val RECONCILE_DELAY_MILLIS = 1_000L
    /**
     * With the post-increment check in scheduleReconcile, counts 0, 1 and 2 each schedule a
     * rebind; the fourth request, at count 3, finishes the operation instead.
     */
    private const val MAX_PROCESS_RECONCILES = 3

    /**
     * One thread runs all scheduled work in order, and as a daemon it does not keep the process
     * alive.
     */
    private val worker: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "three-end-a483-bridge").apply { isDaemon = true }
        }
    /**
     * Keyed by "commandId:contentHash", so a cancel for a command replaces any execute still
     * running for it; put keeps at most one Operation per key.
     */
    private val operations = linkedMapOf<String, Operation>()
    /**
     * Guards only the operations map; Operation state relies on the single worker thread instead.
     */
    private val lock = Any()

    /**
     * Records the start of a bridge handoff and, only when beginBridge returns Accepted, reports
     * its receipt and starts an execute Operation. Any other result returns false and nothing is
     * bound. The recorded deadline is the earlier of the device deadline and now plus 20 s. For
     * example, a device deadline 60 s away gives now + 20 s, and one 5 s away stays at 5 s.
     */
    fun dispatch(
        context: Context,
        command: ThreeEndSu3CommandAdapter.Command,
        onReceipt: (ThreeEndSu3CommandAdapter.Receipt) -> Unit,
        onPhone: (ThreeEndSu3CommandAdapter.Command) -> Set<ThreeEndSu3DurableState.PhoneChannel>,
    ): Boolean {
        val app = context.applicationContext
        val now = OffsetDateTime.now(ZoneOffset.UTC)
        // Read once and passed to both deviceDeadline and beginBridge, so both see the same
        // decision time.
        val expiryAt = ThreeEndSu3ExpiryClock.decisionTime(app)
        val accepted = (ThreeEndSu3DurableState.beginBridge(
            app,
            command,
            "a483_${UUID.randomUUID()}",
            now,
            minOf(
                ThreeEndSu3ExpiryClock.deviceDeadline(
                    now,
                    command.issuedAt,
                    command.expiresAt,
                    expiryAt,
                ),
                now.plusNanos(DECISION_TIMEOUT_MILLIS * 1_000_000),
            ),
            expiryAt,
        ) as? ThreeEndSu3DurableState.BridgeBegin.Accepted) ?: return false
        // The acceptance receipt is reported before binding starts, so the caller sees it before
        // any remote result.
        onReceipt(accepted.receipt)
        replaceAndBind(Operation.execute(app, command, accepted.token, onReceipt, onPhone))
        return true
    }

    /**
     * Replays the durable recovery plan for expectedUserId, one action at a time.
     * ReconcileRequired and RebindWatch both start an execute with resumeExisting true, so
     * markBridgeInFlight is skipped and any transport failure reconciles instead of falling back
     * to the phone. HoldReleased starts a cancel Operation. onNetworkWatch does nothing unless the
     * caller supplies one.
     */
    fun recover(
        context: Context,
        expectedUserId: String,
        onReceipt: (ThreeEndSu3CommandAdapter.Receipt) -> Unit,
        onPhone: (ThreeEndSu3CommandAdapter.Command) -> Set<ThreeEndSu3DurableState.PhoneChannel>,
        onNetworkWatch: (ThreeEndSu3CommandAdapter.Command) -> Unit = {},
    ) {
        val app = context.applicationContext
        val now = OffsetDateTime.now(ZoneOffset.UTC)
        ThreeEndSu3DurableState.recoveryPlan(app, expectedUserId, now).forEach { action ->
            when (action) {
                is ThreeEndSu3DurableState.RecoveryAction.StartPhone -> selectAndPresentPhone(
                    app, action.command, action.token, action.reason, onReceipt, onPhone,
                )
                is ThreeEndSu3DurableState.RecoveryAction.ReconcileRequired -> replaceAndBind(
                    Operation.execute(
                        app, action.command, action.token, onReceipt, onPhone, true,
                    ),
                )
                is ThreeEndSu3DurableState.RecoveryAction.RebindWatch -> replaceAndBind(
                    Operation.execute(
                        app, action.command, action.token, onReceipt, onPhone, true,
                    ),
                )
                is ThreeEndSu3DurableState.RecoveryAction.ResumePhone ->
                    onPhone(action.command)
                is ThreeEndSu3DurableState.RecoveryAction.ResumeNetworkWatch ->
                    onNetworkWatch(action.command)
                is ThreeEndSu3DurableState.RecoveryAction.HoldReleased -> replaceAndBind(
                    Operation.cancel(app, action.command, onReceipt),
                )
            }
        }
    }

    /**
     * Turns a stop request into the plan returned by prepareStop. A confirmed stop records
     * CONFIRMED, otherwise STOPPED. CancelWatch sends a cancel over the bridge, replacing any
     * Operation with the same key. StopPhone hands off to the execution port. Stale and
     * ReconcileRequired do nothing.
     */
    fun requestStop(
        context: Context,
        commandId: String,
        contentHash: String,
        confirmed: Boolean,
        onReceipt: (ThreeEndSu3CommandAdapter.Receipt) -> Unit,
    ) {
        val app = context.applicationContext
        val state =
            if (confirmed) ThreeEndSu3CommandAdapter.ReceiptState.CONFIRMED
            else ThreeEndSu3CommandAdapter.ReceiptState.STOPPED
        when (val plan = ThreeEndSu3DurableState.prepareStop(app, commandId, contentHash, state)) {
            is ThreeEndSu3DurableState.StopPlan.CancelWatch ->
                replaceAndBind(Operation.cancel(app, plan.command, onReceipt))
            is ThreeEndSu3DurableState.StopPlan.StopPhone ->
                ThreeEndSu3AndroidExecutionPort.stopPhone(
                    app, plan.command, confirmed, onReceipt,
                )
            ThreeEndSu3DurableState.StopPlan.Stale -> Unit
            ThreeEndSu3DurableState.StopPlan.ReconcileRequired -> Unit
        }
    }

    /**
     * put returns the earlier Operation for the same key. Its close is queued on the worker before
     * the new bind task, and the single thread runs them in that order, so the old binding is
     * closed before the new one binds.
     */
    private fun replaceAndBind(operation: Operation) {
        synchronized(lock) { operations.put(operation.key, operation) }
            ?.let { old -> worker.execute { old.close() } }
        operation.bind()
    }

    /**
     * Removes the entry only if the map still holds this exact instance, compared with ===, so an
     * Operation that was already replaced cannot remove its successor. A replaced Operation is not
     * closed here, because replaceAndBind already queued its close.
     */
    private fun finish(operation: Operation) {
        val removed = synchronized(lock) {
            if (operations[operation.key] === operation) operations.remove(operation.key)
            else null
        }
        removed?.close()
    }

    /**
     * Only Selected and AlreadySelected go on to start phone channels; every other selection
     * result leaves things as they are.
     */
    private fun selectAndPresentPhone(
        app: Context,
        command: ThreeEndSu3CommandAdapter.Command,
        token: ThreeEndSu3DurableState.BridgeToken,
        reason: ThreeEndSu3DurableState.FallbackReason,
        onReceipt: (ThreeEndSu3CommandAdapter.Receipt) -> Unit,
        onPhone: (ThreeEndSu3CommandAdapter.Command) -> Set<ThreeEndSu3DurableState.PhoneChannel>,
    ) {
        when (ThreeEndSu3DurableState.selectPhone(
            app, token, reason, OffsetDateTime.now(ZoneOffset.UTC),
        )) {
            ThreeEndSu3DurableState.PhoneSelectionResult.Selected,
            ThreeEndSu3DurableState.PhoneSelectionResult.AlreadySelected ->
                presentSelectedPhone(app, command, token, onReceipt, onPhone)
            ThreeEndSu3DurableState.PhoneSelectionResult.AlreadyActive,
            ThreeEndSu3DurableState.PhoneSelectionResult.ReconcileRequired,
            ThreeEndSu3DurableState.PhoneSelectionResult.Stale,
            ThreeEndSu3DurableState.PhoneSelectionResult.Expired -> Unit
        }
    }

    private fun presentSelectedPhone(
        app: Context,
        command: ThreeEndSu3CommandAdapter.Command,
        token: ThreeEndSu3DurableState.BridgeToken,
        onReceipt: (ThreeEndSu3CommandAdapter.Receipt) -> Unit,
        onPhone: (ThreeEndSu3CommandAdapter.Command) -> Set<ThreeEndSu3DurableState.PhoneChannel>,
    ) {
        // If onPhone throws, an empty channel set is still passed on, so durable state decides
        // whether that counts as activation.
        val channels = runCatching { onPhone(command) }.getOrDefault(emptySet())
        val activation = ThreeEndSu3DurableState.confirmPhoneChannelsStarted(
            app, token, channels, OffsetDateTime.now(ZoneOffset.UTC),
        )
        // A receipt is reported only for Activated.
        if (activation is ThreeEndSu3DurableState.PhoneActivationResult.Activated) {
            onReceipt(activation.receipt)
        }
    }

    /**
     * One handoff attempt for one command, acting as its own ServiceConnection. A cancel Operation
     * has no token and no onPhone, so the phone-selection branches return or finish early for it.
     */
    private class Operation private constructor(
        val app: Context,
        val command: ThreeEndSu3CommandAdapter.Command,
        val token: ThreeEndSu3DurableState.BridgeToken?,
        val kind: Kind,
        val onReceipt: (ThreeEndSu3CommandAdapter.Receipt) -> Unit,
        val onPhone: ((ThreeEndSu3CommandAdapter.Command) -> Set<ThreeEndSu3DurableState.PhoneChannel>)?,
        resumeExisting: Boolean,
    ) : ServiceConnection {
        val key: String = "${command.commandId}:${command.contentHash}"

        // Once an execute may have reached the remote side, failures reconcile instead of falling back to the phone.
        private var executeMayHaveBeenDelivered = resumeExisting

        /**
         * Set when bindService returned without throwing, even if it returned false, so detach
         * still calls unbindService in that case.
         */
        private var bound = false
        /**
         * Set only by close; each entry point checks it, so work that was queued or scheduled
         * earlier becomes a no-op.
         */
        private var closed = false
        private var bridge: IThreeEndWatchHandoffBridge? = null
        private var binder: IBinder? = null
        private var timeout: ScheduledFuture<*>? = null
        private var reconcileTask: ScheduledFuture<*>? = null
        private var reconcileCount = 0
        /**
         * Incremented by each send; a callback timeout fires only if no later send has happened
         * since.
         */
        private var generation = 0L

        /**
         * Binder death is reported on a binder thread, so the handling is moved onto the worker.
         */
        private val deathRecipient = IBinder.DeathRecipient {
            worker.execute { transportFailure("binder_died") }
        }
        /**
         * Remote results also arrive on a binder thread and are moved to the worker; a null
         * response is reconciled instead of parsed.
         */
        private val callback = object : IThreeEndWatchHandoffCallback.Stub() {
            override fun onResult(response: ThreeEndWatchHandoffResponse?) {
                worker.execute {
                    if (response == null) reconcile("null_response") else handle(response)
                }
            }
        }

        /**
         * Does the binding on the worker. If ThreeEndA483BridgeSecurity.isTrusted returns false it
         * is treated as a transport failure. The intent names an explicit component.
         */
        fun bind() {
            worker.execute {
                if (closed) return@execute
                if (!ThreeEndA483BridgeSecurity.isTrusted(app)) {
                    transportFailure("untrusted_component")
                    return@execute
                }
                val intent = Intent("com.sydetec.wenziliuniangua.action.BIND_THREE_END_WATCH_HANDOFF").setComponent(
                    ThreeEndA483BridgeSecurity.A483_BRIDGE_COMPONENT,
                )
                val bindResult = runCatching {
                    app.bindService(intent, this, Context.BIND_AUTO_CREATE)
                }
                bound = bindResult.isSuccess
                // getOrDefault(false) covers both a thrown exception and a false return from
                // bindService.
                if (!bindResult.getOrDefault(false)) transportFailure("bind_failed")
            }
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            worker.execute {
                if (closed) return@execute
                // Checks the connected component, the isTrusted check again, and the binder's
                // interface descriptor; reading the descriptor can throw, and a throw counts as
                // invalid.
                val valid = ThreeEndA483BridgeSecurity.isExpectedConnectedComponent(name) &&
                    ThreeEndA483BridgeSecurity.isTrusted(app) &&
                    runCatching { service.interfaceDescriptor == AIDL_DESCRIPTOR }
                        .getOrDefault(false)
                if (!valid) {
                    transportFailure("connected_identity_invalid")
                    return@execute
                }
                // linkToDeath fails when the binder is already dead, which is handled like any
                // other transport failure.
                if (runCatching { service.linkToDeath(deathRecipient, 0) }.isFailure) {
                    transportFailure("link_to_death_failed")
                    return@execute
                }
                // Kept so detach can unlinkToDeath the same binder.
                binder = service
                bridge = IThreeEndWatchHandoffBridge.Stub.asInterface(service)
                send()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // A disconnect, a binding that died and a null binding all go through transportFailure
            // on the worker.
            worker.execute { transportFailure("service_disconnected") }
        }
        override fun onBindingDied(name: ComponentName) {
            worker.execute { transportFailure("binding_died") }
        }
        override fun onNullBinding(name: ComponentName) {
            worker.execute { transportFailure("null_binding") }
        }

        /**
         * Sends the request for this Operation's kind and arms a callback timeout. On the first
         * execute, the in-flight mark is written to durable state before the remote call, so a
         * later recovery knows the request may have arrived. A request that cannot be built, for
         * example because the command has already expired, still goes through transportFailure,
         * which can fall back to the phone.
         */
        private fun send() {
            val service = bridge ?: return transportFailure("bridge_missing")
            // For example, a first send sets generation to 1, and a resend after rebinding sets it
            // to 2. The first timer then fails its generation check even if cancelling it lost the
            // race.
            val expected = ++generation
            val sent = when (kind) {
                Kind.EXECUTE -> {
                    val active = token ?: return transportFailure("bridge_token_missing")
                    val request = runCatching { executeRequest(command) }.getOrNull()
                        ?: return transportFailure("execute_request_invalid")
                    if (!executeMayHaveBeenDelivered) {
                        val marked = runCatching {
                            ThreeEndSu3DurableState.markBridgeInFlight(app, active)
                        }.getOrElse { return transportFailure("dispatch_state_write_failed") }
                        if (!marked) return transportFailure("dispatch_state_mismatch")
                    }
                    // Set before the remote call, so even if the call throws, later failures
                    // reconcile instead of presenting on the phone.
                    executeMayHaveBeenDelivered = true
                    runCatching { service.execute(request, callback) }.isSuccess
                }
                Kind.CANCEL -> runCatching {
                    service.cancel(cancelRequest(command), callback)
                }.isSuccess
            }
            // A failed binder call reconciles instead of going through transportFailure, because
            // the request may already have reached the remote side.
            if (!sent) return reconcile("binder_send_failed")
            timeout?.cancel(false)
            // Only the latest send may trigger the callback timeout.
            timeout = worker.schedule({
                if (!closed && generation == expected) reconcile("callback_timeout")
            }, DECISION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        }

        /**
         * Stops the callback timer, then checks the response against this command's id and event
         * key through ThreeEndSu3BridgeContract.parse.
         */
        private fun handle(response: ThreeEndWatchHandoffResponse) {
            if (closed) return
            timeout?.cancel(false)
            val parsed = ThreeEndSu3BridgeContract.parse(
                raw = response.toRaw(),
                expectedCommandId = command.commandId,
                expectedEventKey = eventKey(command),
                nowEpochMillis = System.currentTimeMillis(),
            )
            when (parsed) {
                ThreeEndSu3BridgeContract.ParsedResponse.Phone -> {
                    // A phone answer is only valid for an execute; for a cancel it is reconciled.
                    if (kind != Kind.EXECUTE) return reconcile("phone_for_cancel")
                    val active = token ?: return reconcile("bridge_token_missing")
                    when (ThreeEndSu3DurableState.selectPhone(
                        app,
                        active,
                        ThreeEndSu3DurableState.FallbackReason.REMOTE_PHONE_CONFIRMED,
                        OffsetDateTime.now(ZoneOffset.UTC),
                    )) {
                        ThreeEndSu3DurableState.PhoneSelectionResult.Selected,
                        ThreeEndSu3DurableState.PhoneSelectionResult.AlreadySelected -> {
                            // Finishing first removes this Operation and unbinds before the phone
                            // channels are started.
                            finish(this)
                            onPhone?.let { presentSelectedPhone(app, command, active, onReceipt, it) }
                        }
                        ThreeEndSu3DurableState.PhoneSelectionResult.AlreadyActive,
                        ThreeEndSu3DurableState.PhoneSelectionResult.Expired,
                        ThreeEndSu3DurableState.PhoneSelectionResult.Stale -> finish(this)
                        ThreeEndSu3DurableState.PhoneSelectionResult.ReconcileRequired ->
                            reconcile("phone_reconcile_required")
                    }
                }
                is ThreeEndSu3BridgeContract.ParsedResponse.Watch -> {
                    // A watch answer to a cancel request is reconciled the same way.
                    if (kind != Kind.EXECUTE) return reconcile("watch_for_cancel")
                    val active = token ?: return reconcile("bridge_token_missing")
                    when (val claimed = ThreeEndSu3DurableState.claimWatch(
                        app, active, parsed.decision, OffsetDateTime.now(ZoneOffset.UTC),
                    )) {
                        is ThreeEndSu3DurableState.ClaimResult.Claimed ->
                            onReceipt(claimed.receipt)
                        // A Duplicate claim sends no new receipt but still falls through to arm
                        // the lease check below.
                        ThreeEndSu3DurableState.ClaimResult.Duplicate -> Unit
                        ThreeEndSu3DurableState.ClaimResult.Expired,
                        ThreeEndSu3DurableState.ClaimResult.Stale -> return finish(this)
                        ThreeEndSu3DurableState.ClaimResult.ReconcileRequired ->
                            return reconcile("watch_reconcile_required")
                    }
                    if (closed) return
                    // A successful claim restores the full budget of three rebinds for the next
                    // lease.
                    reconcileCount = 0
                    // Re-check with the remote side once the watch takeover lease runs out.
                    val delay = maxOf(
                        1L,
                        requireNotNull(parsed.decision.takeoverLeaseUntilEpochMillis) -
                            System.currentTimeMillis(),
                    )
                    // Stored in timeout so a later response, reconcile or close cancels it. Unlike
                    // the send timer it has no generation check.
                    timeout = worker.schedule({
                        if (!closed) reconcile("watch_lease_timeout")
                    }, delay, TimeUnit.MILLISECONDS)
                }
                is ThreeEndSu3BridgeContract.ParsedResponse.Stopping -> {
                    // Records the stopping state, then reconciles so that a rebind and resend can
                    // follow its progress.
                    ThreeEndSu3DurableState.observeStopping(
                        app,
                        command.commandId,
                        command.contentHash,
                        parsed.streamId,
                        parsed.bindingEpoch,
                        parsed.takeoverLeaseUntilEpochMillis,
                    )
                    reconcile("stopping_reconcile")
                }
                is ThreeEndSu3BridgeContract.ParsedResponse.Stopped -> {
                    // Completed reports its receipt and finishes, Duplicate only finishes, and a
                    // Stale completion is reconciled.
                    when (val completion = ThreeEndSu3DurableState.completeStopped(
                        app,
                        command.commandId,
                        command.contentHash,
                        parsed.streamId,
                        parsed.bindingEpoch,
                        OffsetDateTime.now(ZoneOffset.UTC),
                    )) {
                        is ThreeEndSu3DurableState.StopCompletion.Completed -> {
                            onReceipt(completion.receipt)
                            finish(this)
                        }
                        ThreeEndSu3DurableState.StopCompletion.Duplicate -> finish(this)
                        ThreeEndSu3DurableState.StopCompletion.Stale ->
                            reconcile("stopped_state_mismatch")
                    }
                }
                is ThreeEndSu3BridgeContract.ParsedResponse.Malformed ->
                    reconcile(parsed.reason)
            }
        }

        /**
         * Only an execute that cannot yet have been delivered falls back to the phone, with
         * BRIDGE_UNAVAILABLE. Without a token it just finishes. Cancels and execute requests that
         * may have been delivered reconcile instead.
         */
        private fun transportFailure(reason: String) {
            if (closed) return
            if (kind == Kind.EXECUTE && executionFailureDisposition(executeMayHaveBeenDelivered) ==
                DispatchFailureDisposition.PHONE) {
                val active = token ?: return finish(this)
                when (ThreeEndSu3DurableState.selectPhone(
                    app,
                    active,
                    ThreeEndSu3DurableState.FallbackReason.BRIDGE_UNAVAILABLE,
                    OffsetDateTime.now(ZoneOffset.UTC),
                )) {
                    ThreeEndSu3DurableState.PhoneSelectionResult.Selected,
                    ThreeEndSu3DurableState.PhoneSelectionResult.AlreadySelected -> {
                        finish(this)
                        onPhone?.let { presentSelectedPhone(app, command, active, onReceipt, it) }
                    }
                    ThreeEndSu3DurableState.PhoneSelectionResult.AlreadyActive,
                    ThreeEndSu3DurableState.PhoneSelectionResult.Stale,
                    ThreeEndSu3DurableState.PhoneSelectionResult.Expired -> finish(this)
                    // When durable state asks for a reconcile, it keeps the original failure
                    // reason.
                    ThreeEndSu3DurableState.PhoneSelectionResult.ReconcileRequired ->
                        reconcile(reason)
                }
                return
            }
            reconcile(reason)
        }

        /**
         * Records a bridge death for the execute token, drops the connection, and schedules a
         * rebind. An empty reason only detaches, and no rebind is scheduled.
         */
        private fun reconcile(reason: String) {
            if (closed) return
            timeout?.cancel(false)
            token?.let {
                ThreeEndSu3DurableState.observeBridgeDeath(
                    app, it, OffsetDateTime.now(ZoneOffset.UTC),
                )
            }
            detach()
            if (reason.isNotEmpty()) {
                scheduleReconcile()
            }
        }

        private fun scheduleReconcile() {
            // Does nothing while a rebind is still pending, so several failures in a row use up
            // only one attempt.
            if (closed || reconcileTask?.isDone == false) return
            // When the budget is spent, the Operation finishes instead of binding again.
            if (reconcileCount++ >= MAX_PROCESS_RECONCILES) return finish(this)
            reconcileTask = worker.schedule({
                // Cleared first, so the next scheduleReconcile check sees that no rebind is
                // pending.
                reconcileTask = null
                if (!closed) bind()
            }, RECONCILE_DELAY_MILLIS, TimeUnit.MILLISECONDS)
        }

        private fun detach() {
            // Failures to unlink or unbind are ignored, so detach always leaves the Operation with
            // no binder, no bridge and bound false.
            binder?.let { runCatching { it.unlinkToDeath(deathRecipient, 0) } }
            binder = null
            bridge = null
            // The service is unbound only after a bindService call that returned, and the flag is cleared,
            // so a second detach does nothing.
            if (bound) runCatching { app.unbindService(this) }
            bound = false
        }

        fun close() {
            // Marked closed before anything else, so queued callbacks and timers that run later
            // return early.
            closed = true
            timeout?.cancel(false)
            reconcileTask?.cancel(false)
            detach()
        }

        /**
         * Execute starts with resumeExisting false unless recovery passes true. Cancel always
         * passes true, with no token and no phone handler.
         */
        companion object {
            fun execute(
                app: Context,
                command: ThreeEndSu3CommandAdapter.Command,
                token: ThreeEndSu3DurableState.BridgeToken,
                onReceipt: (ThreeEndSu3CommandAdapter.Receipt) -> Unit,
                onPhone: (ThreeEndSu3CommandAdapter.Command) -> Set<ThreeEndSu3DurableState.PhoneChannel>,
                resumeExisting: Boolean = false,
            ): Operation =
                Operation(
                    app, command, token, Kind.EXECUTE, onReceipt, onPhone, resumeExisting,
                )

            fun cancel(
                app: Context,
                command: ThreeEndSu3CommandAdapter.Command,
                onReceipt: (ThreeEndSu3CommandAdapter.Receipt) -> Unit,
            ): Operation {
                return Operation(
                    app, command, null, Kind.CANCEL, onReceipt, null, true,
                )
            }
        }
    }

    /**
     * For example, a command expiring 90 s from now gives 90 s for both expiry and effect
     * deadline, while one expiring 10 min out gives 120 s and 300 s. If the command has already
     * expired, require throws, and send turns that into execute_request_invalid.
     */
    private fun executeRequest(command: ThreeEndSu3CommandAdapter.Command): ThreeEndWatchHandoffRequest {
        val issued = System.currentTimeMillis()
        val commandExpiry = command.expiresAt.toInstant().toEpochMilli()
        val expires = minOf(commandExpiry, safeAdd(issued, MAX_REQUEST_LIFETIME_MILLIS))
        val effectDeadline = minOf(
            commandExpiry, safeAdd(issued, MAX_EFFECT_DURATION_MILLIS),
        )
        require(expires > issued && effectDeadline > issued) { "su3_bridge_command_expired" }
        // The user id is sent only as its userIdHash, and each request gets a fresh nonce.
        return ThreeEndWatchHandoffRequest(
            4,
            "ed046d34fa1c4c07924d7a113e0e04c3d0e18c0961685ec7effc7e8410b8832b",
            command.commandId,
            ThreeEndSu3BridgeContract.userIdHash(command.userId),
            "THREE_END_NETWORK",
            command.version,
            issued,
            expires,
            effectDeadline,
            command.contentHash,
            command.title,
            command.body,
            command.sound,
            command.vibration,
            command.notification,
            command.wakeScreen,
            nonce(),
        )
    }

    // Saturates at Long.MAX_VALUE instead of overflowing.
    private fun safeAdd(base: Long, positiveDelta: Long): Long =
        if (base <= Long.MAX_VALUE - positiveDelta) base + positiveDelta else Long.MAX_VALUE

    /**
     * The expiry is issued time plus 120 s, saturated by safeAdd, and is not clamped to the
     * command's own expiry.
     */
    private fun cancelRequest(command: ThreeEndSu3CommandAdapter.Command): ThreeEndWatchHandoffCancelRequest {
        val issued = System.currentTimeMillis()
        return ThreeEndWatchHandoffCancelRequest(
            4,
            "ed046d34fa1c4c07924d7a113e0e04c3d0e18c0961685ec7effc7e8410b8832b",
            command.commandId,
            ThreeEndSu3BridgeContract.userIdHash(command.userId),
            command.contentHash,
            safeAdd(issued, MAX_REQUEST_LIFETIME_MILLIS),
            nonce(),
        )
    }

    /**
     * Built from the same hashed user id, command id and content hash as the request, so parse can
     * match a response to this command.
     */
    private fun eventKey(command: ThreeEndSu3CommandAdapter.Command): String =
        ThreeEndSu3BridgeContract.eventKey(
            ThreeEndSu3BridgeContract.userIdHash(command.userId),
            command.commandId,
            command.contentHash,
        )

    /**
     * A random UUID with its hyphens removed, giving 32 hex characters.
     */
    private fun nonce(): String = UUID.randomUUID().toString().replace("-", "")

    /**
     * Copies each response field into RawResponse one to one, with activeChannels converted to a
     * List.
     */
    private fun ThreeEndWatchHandoffResponse.toRaw() =
        ThreeEndSu3BridgeContract.RawResponse(
            protocolVersion = protocolVersion,
            contractHash = contractHash,
            result = result,
            terminal = terminal,
            errorCode = errorCode,
            commandId = commandId,
            takeoverMode = takeoverMode,
            deviceId = deviceId,
            eventKey = eventKey,
            revision = revision,
            requestId = requestId,
            leaseGeneration = leaseGeneration,
            bindingEpoch = bindingEpoch,
            takeoverLeaseUntilEpochMillis = takeoverLeaseUntilEpochMillis,
            decision = decision,
            wearState = wearState,
            alertState = alertState,
            activeChannels = activeChannels.toList(),
            transport = transport,
            decidedAtEpochMillis = decidedAtEpochMillis,
            detail = detail,
        )

    private enum class Kind { EXECUTE, CANCEL }

    internal enum class DispatchFailureDisposition { PHONE, RECONCILE }

    /**
     * Delivered or possibly delivered maps to RECONCILE, not yet sent maps to PHONE;
     * transportFailure uses it only for execute operations.
     */
    internal fun executionFailureDisposition(
        executeMayHaveBeenDelivered: Boolean,
    ): DispatchFailureDisposition =
        if (executeMayHaveBeenDelivered) DispatchFailureDisposition.RECONCILE
        else DispatchFailureDisposition.PHONE
}
