/*
 * Fetches simulation commands, records each new one in a prefs-backed state, presents it, then
 * uploads pending receipts. Sync and upload runs each use their own single-thread daemon executor,
 * guarded by an AtomicBoolean claim. A sync kick that arrives while a sync is running is dropped,
 * but an upload kick that arrives mid-upload is remembered and starts one more run. Both paths end
 * in uploadPending, which is synchronized on this object so uploads never interleave.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object ThreeEndSimulationSync {
    /**
     * Claim on the upload thread; paired with uploadRequested so a kick that arrives during a run
     * is not lost.
     */
    private val uploadRunning = AtomicBoolean(false)
    private val uploadRequested = AtomicBoolean(false)
    private val uploadExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "three-end-sim-receipt").apply { isDaemon = true }
    }

    private val syncRunning = AtomicBoolean(false)
    private val syncExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "three-end-sim-sync").apply { isDaemon = true }
    }

    // Lets ThreeEndSimulationRuntime trigger a receipt upload.
    init {
        ThreeEndSimulationRuntime.uploadKick = ThreeEndSimulationSync::kickUpload
    }

    /**
     * Runs [synchronize] on the background sync thread.
     *
     * A call made while a synchronization is already running does nothing.
     */
    fun kick(context: Context, session: ThreeEndSession) {
        val app = context.applicationContext
        if (!syncRunning.compareAndSet(false, true)) return
        runCatching {
            syncExecutor.execute {
                try {
                    kickSync(app, session)
                } finally {
                    syncRunning.set(false)
                }
            }
        }.onFailure {
            // If execute throws, the block never runs, so the claim must be released here or every
            // later kick would return early.
            syncRunning.set(false)
        }
    }

    // The guarded body of `kick`, run on the single-thread `syncExecutor`. The caller owns the `syncRunning`
    // claim and releases it.
    private fun kickSync(app: Context, session: ThreeEndSession) {
        runCatching {
            synchronize(app, session, ThreeEndApiClient(session.baseUrl))
        }
    }

    fun synchronize(context: Context, session: ThreeEndSession, api: ThreeEndApiClient) {
        val app = context.applicationContext
        // Stops when the session has expired or the session store no longer reports it as current.
        if (session.isExpired() || !ThreeEndSessionStore(app).isCurrent(session)) return
        val store = ThreeEndSimulationPrefsStore(app)
        val state = ThreeEndSimulationState(store)
        // A failed fetch counts as no commands, and pending receipts are still uploaded below.
        runCatching { api.chonghe3SimulationInstructions(session.token, session.userId) }
            .getOrDefault(emptyList())
            .forEach { result ->
                val command = (result as? ThreeEndSimulationCommandAdapter.Result.Accepted)?.command
                    ?: return@forEach
                // Only a NEW registration goes on to the receipt steps and presentation.
                if (state.register(command) != ThreeEndSimulationState.Registration.NEW) return@forEach
                state.advance(command.commandId, ThreeEndSu3CommandAdapter.ReceiptState.RECEIVED)
                // RINGING is recorded only when presentation reports success; otherwise the
                // command stays at RECEIVED.
                if (ThreeEndSimulationPresenter.present(app, command)) {
                    state.advance(command.commandId, ThreeEndSu3CommandAdapter.ReceiptState.RINGING)
                }
            }
        uploadPending(app, session, api, state)
    }

    fun kickUpload(context: Context) {
        val app = context.applicationContext
        // Set before the claim so that a request made during a running upload is seen by that
        // run's finally block.
        uploadRequested.set(true)
        if (!uploadRunning.compareAndSet(false, true)) return
        uploadExecutor.execute {
            try {
                uploadRequested.set(false)
                // Re-read the live session here; a logout in the meantime leaves nothing to upload.
                val session = ThreeEndSessionStore(app).load() ?: return@execute
                if (session.isExpired()) return@execute
                uploadPending(
                    context = app,
                    session = session,
                    api = ThreeEndApiClient(session.baseUrl),
                    state = ThreeEndSimulationState(ThreeEndSimulationPrefsStore(app)),
                )
            } finally {
                uploadRunning.set(false)
                // Example: a kick during an upload sets the request flag and fails the claim; this
                // check then sees the flag and starts one more run.
                if (uploadRequested.get()) kickUpload(app)
            }
        }
    }

    @Synchronized
    private fun uploadPending(
        context: Context,
        session: ThreeEndSession,
        api: ThreeEndApiClient,
        state: ThreeEndSimulationState,
    ) {
        val sessions = ThreeEndSessionStore(context)
        // Drop stale entries before reading what is still pending.
        runCatching { state.discardStale() }
        // Command ids whose receipt failed in this pass; later receipts of the same command are
        // skipped so none is sent ahead of the failed one.
        val blocked = LinkedHashSet<String>()
        runCatching { state.pending() }.getOrDefault(emptyList()).forEach { report ->
            if (report.commandId in blocked) return@forEach
            // Checked before each report, and it returns from the whole method, so a logout or
            // expiry mid-pass stops the remaining uploads.
            if (!sessions.isCurrent(session) || session.isExpired()) return
            val delivered = runCatching {
                api.uploadChonghe3SimulationReceipt(session.token, report)
            }.isSuccess
            if (delivered) {
                runCatching { state.acknowledge(report.requestId) }
            } else {
                blocked += report.commandId
            }
        }
    }
}
