/*
 * Records reminder execution receipts in a durable outbox and uploads them in the background.
 * Callers build a receipt from a stop request plus the stored authority binding, and the outbox
 * stores or settles it. If a non-expired session exists, `kick` then schedules a drain on one
 * daemon thread. Each drain uploads at most 16 receipts while the loaded session stays current,
 * and it schedules another drain only after a full batch.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object ThreeEndReminderExecutionReceiptDispatcher {
    /**
     * True while a drain is queued or running, so at most one drain is ever pending.
     */
    private val running = AtomicBoolean(false)
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "three-end-reminder-receipt").apply { isDaemon = true }
    }

    internal fun enqueueObserved(
        context: Context,
        request: ThreeEndReminderStopRequest,
        state: String,
        occurredAt: OffsetDateTime,
        alarmAt: OffsetDateTime? = null,
        targetAt: OffsetDateTime? = null,
        effectUntil: OffsetDateTime? = null,
    ): Boolean {
        val app = context.applicationContext
        val sessions = ThreeEndSessionStore(app)
        // Without an authority binding nothing is stored, and the call reports false.
        val binding = sessions.authorityBinding() ?: return false
        val receipt = ThreeEndReminderExecutionReceiptFactory.create(
            binding.origin,
            binding.userId,
            request,
            state,
            occurredAt,
            deviceIdHash(app),
        ) ?: return false
        val durable = ThreeEndReminderExecutionReceiptOutbox(app).observe(
            receipt,
            ThreeEndReminderExecutionReceiptFactory.immutableBinding(request),
            alarmAt,
            targetAt,
            effectUntil,
        )
        // The upload is attempted only when storing succeeded and an unexpired session exists;
        // otherwise the receipt waits in the outbox for a later kick.
        if (durable && sessions.load()?.takeIf { !it.isExpired() } != null) kick(app)
        return durable
    }

    fun enqueueAcknowledged(
        context: Context,
        request: ThreeEndReminderStopRequest,
        occurredAt: OffsetDateTime,
    ): Boolean {
        val app = context.applicationContext
        val sessions = ThreeEndSessionStore(app)
        val binding = sessions.authorityBinding() ?: return false
        // A blank package id counts as success and stores nothing.
        if (request.packageId.isBlank()) return true
        val durable = enqueueAcknowledgedForAuthority(
            ThreeEndReminderExecutionReceiptOutbox(app),
            binding,
            request,
            occurredAt,
            deviceIdHash(app),
        )
        if (durable && sessions.load()?.takeIf { !it.isExpired() } != null) kick(app)
        return durable
    }

    /**
     * Takes the outbox and device hash as arguments, so it needs no `Context`.
     */
    internal fun enqueueAcknowledgedForAuthority(
        outbox: ThreeEndReminderExecutionReceiptOutbox,
        authority: ThreeEndAuthorityBinding,
        request: ThreeEndReminderStopRequest,
        occurredAt: OffsetDateTime,
        deviceIdHash: String,
    ): Boolean {
        val receipt = ThreeEndReminderExecutionReceiptFactory.acknowledged(
            authority.origin,
            authority.userId,
            request,
            occurredAt,
            deviceIdHash,
        ) ?: return false
        return outbox.settleAcknowledged(
            receipt,
            ThreeEndReminderExecutionReceiptFactory.immutableBinding(request),
        )
    }

    fun kick(context: Context) {
        val app = context.applicationContext
        // A kick arriving while a drain is pending is dropped.
        if (!running.compareAndSet(false, true)) return
        executor.execute {
            // `finally` clears the flag even if the drain throws, and it clears it before the
            // follow-up kick below, which would otherwise fail its compare-and-set.
            val more = try {
                drainOneBatch(app)
            } finally {
                running.set(false)
            }
            // A true result means 16 uploads succeeded in a row. Anything less ends the chain
            // until the next external kick.
            if (more) kick(app)
        }
    }

    // Uploads up to 16 receipts; returns true when a full batch went through and more may be waiting.
    private fun drainOneBatch(context: Context): Boolean {
        val sessions = ThreeEndSessionStore(context)
        val session = sessions.load()?.takeIf { !it.isExpired() } ?: return false
        val outbox = ThreeEndReminderExecutionReceiptOutbox(context)
        val gateway = ThreeEndGatewayProvider.create(context).energy
        repeat(16) {
            // Stops as soon as the store no longer treats the loaded session as current.
            if (!sessions.isCurrent(session)) return false
            val receipt = outbox.ready(session.baseUrl, session.userId) ?: return false
            // A failed upload ends the batch, and that receipt is not marked uploaded.
            if (runCatching { gateway.uploadReminderExecutionReceipt(session, receipt) }.isFailure) return false
            // If marking fails the batch also stops, which avoids re-reading the same receipt in a
            // loop.
            if (!outbox.markUploaded(receipt)) return false
        }
        return true
    }

    internal fun deviceIdHash(context: Context): String {
        // Any exception, or a null Android ID, becomes an empty string, which selects the fallback
        // below.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        // Falls back to build properties when no Android ID is available.
        val stableInput = if (androidId.isNotBlank()) {
            "${context.packageName}\u0000$androidId"
        } else {
            // On this path, devices with identical package and build values produce the same hash.
            listOf(
                context.packageName,
                Build.BRAND,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.DEVICE,
                Build.PRODUCT,
            ).joinToString("\u001f")
        }
        // Both inputs include the package name, so the same device hashes differently for
        // different apps.
        return sha256(stableInput)
    }

    /**
     * Uses the same lowercase hex encoding as the receipt, so the result satisfies the receipt's
     * `HASH` pattern.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
}
