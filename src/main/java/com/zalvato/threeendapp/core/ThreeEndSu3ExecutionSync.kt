/*
 * Syncs execution commands and uploads their receipts. synchronize runs only for an unexpired
 * session that is still the stored current one. It builds an Android execution port whose receipts
 * are queued in the durable ledger and trigger an upload, recovers the user's commands, fetches
 * new instructions, kicks the simulation sync and then drains pending receipts. kickReceiptUpload
 * merges repeated requests into uploads on one daemon thread, using two atomic flags.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object ThreeEndSu3ExecutionSync {
    private val receiptUploadRunning = AtomicBoolean(false)
    private val receiptUploadRequested = AtomicBoolean(false)
    private val receiptUploadExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "three-end-su3-receipt").apply { isDaemon = true }
    }

    fun synchronize(
        context: Context,
        session: ThreeEndSession,
        api: ThreeEndApiClient,
    ) {
        val appContext = context.applicationContext
        if (session.isExpired()) return
        if (!ThreeEndSessionStore(appContext).isCurrent(session)) return
        val port = ThreeEndSu3AndroidExecutionPort(appContext, onReceipt = { receipt ->
            ThreeEndSu3DurableState.enqueue(appContext, receipt)
            kickReceiptUpload(appContext)
        })
        port.recover(session.userId)
        // Errors fetching instructions are swallowed, so the receipts recovered above are still
        // uploaded.
        runCatching {
            api.chonghe3ExecutionInstructions(
                token = session.token,
                expectedUserId = session.userId,
                port = port,
            )
        }
        runCatching { ThreeEndSimulationSync.kick(appContext, session) }
        uploadPending(appContext, session, api)
    }

    fun kickReceiptUpload(context: Context) {
        val appContext = context.applicationContext
        receiptUploadRequested.set(true)
        // Only the caller that switches running from false to true schedules a task. Other callers
        // only leave the requested flag set for the running task to pick up.
        if (!receiptUploadRunning.compareAndSet(false, true)) return
        receiptUploadExecutor.execute {
            try {
                // The flag is cleared before the upload starts, so a kick during the upload sets
                // it again and the finally block reruns the upload.
                receiptUploadRequested.set(false)
                // With no stored session, or an expired one, the task returns early, and finally
                // still clears the running flag.
                val saved = ThreeEndSessionStore(appContext).load()?.takeUnless(ThreeEndSession::isExpired) ?: return@execute
                uploadPending(appContext, saved, ThreeEndApiClient(saved.baseUrl))
            } finally {
                receiptUploadRunning.set(false)
                if (receiptUploadRequested.get()) kickReceiptUpload(appContext)
            }
        }
    }

    private fun uploadPending(
        context: Context,
        session: ThreeEndSession,
        api: ThreeEndApiClient,
    ) {
        val store = ThreeEndSessionStore(context)
        runCatching {
            ThreeEndSu3DurableState.drain(context) { receipt ->
                check(store.isCurrent(session) && !session.isExpired()) { "su3_receipt_session_changed" }
                api.uploadChonghe3ExecutionReceipt(session.token, receipt)
            }
        }
    }
}
