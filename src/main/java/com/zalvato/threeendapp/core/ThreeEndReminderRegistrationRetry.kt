package com.zalvato.threeendapp.core

import android.content.Context
import java.util.UUID

/**
 * Deadline-based registration retry for the transaction journal, persisted as
 * a retry envelope and driven by a system alarm plus a process-local timer.
 */
class ThreeEndReminderRegistrationRetry internal constructor(
    private val storage: ThreeEndReminderSlotStorageCore,
    private val driver: ThreeEndReminderRetryDriverPort,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    constructor(context: Context) : this(
        storage = ThreeEndReminderSlotStorageCore(
            ThreeEndReminderAndroidAtomicStorage(context.applicationContext.filesDir),
        ),
        driver = ThreeEndReminderAndroidRetryDriver(context.applicationContext),
    )

    data class State(
        val transactionId: String,
        val token: String,
        val reason: ThreeEndReminderRegistrationOutcome,
        val attempt: Int,
        val nextAtEpochMillis: Long,
        // Whether the system alarm was confirmed armed for this deadline.
        val armed: Boolean,
        // Boot count reported by the driver when the state was last written;
        // Int.MIN_VALUE when read from a legacy file without the field.
        val bootCount: Int,
    )

    fun record(
        transactionId: String,
        reason: ThreeEndReminderRegistrationOutcome,
        now: Long,
    ): State {
        // Only outcomes that cannot clear the journal get a retry. Any other outcome throws
        // IllegalArgumentException here.
        require(!reason.canClearJournal)
        // An unreadable or corrupt file counts as no previous state. So does state for another
        // transaction: the attempt then restarts at 1 and a new token is drawn.
        val previous = runCatching { read() }.getOrNull()
            ?.takeIf { it.transactionId == transactionId }
        // The attempt stops at 16. Later calls keep rescheduling at attempt 16 rather than
        // failing.
        val attempt = ((previous?.attempt ?: 0) + 1).coerceAtMost(MaxAttempts)
        // The shift is capped at 10, so the multiplier never exceeds 1024.
        val multiplier = 1L shl (attempt - 1).coerceAtMost(10)
        // Delays are 30 s, 60 s, 120 s and so on. Attempt 10 gives 30 s × 512 = 15,360 s. From
        // attempt 11 on, the delay is the 6 h cap (21,600,000 ms).
        val delay = (BaseDelayMillis * multiplier).coerceAtMost(MaxDelayMillis)
        val deadline = now + delay
        // The token is kept for repeated retries of the same transaction and
        // only generated anew for a different one.
        val stableToken = previous?.token ?: UUID.randomUUID().toString()
        val provisional = State(
            transactionId = transactionId,
            token = stableToken,
            reason = reason,
            attempt = attempt,
            nextAtEpochMillis = deadline,
            armed = false,
            bootCount = driver.bootCount(),
        )
        // A throwing driver counts as not armed. The state is still persisted, and the process
        // timer then fires at once.
        val armed = runCatching {
            driver.armSystem(
                transactionId = transactionId,
                token = provisional.token,
                atEpochMillis = provisional.nextAtEpochMillis,
            )
        }.getOrDefault(false)
        val state = provisional.copy(armed = armed)
        // A write failure propagates before the process timer is armed.
        storage.write(
            path = Path,
            value = encode(state),
            maximumBytes = MaxBytes,
            checkpoint = "registration.retry_written",
        )
        // Arm the process-local timer for the remaining delay when the system
        // alarm is armed, otherwise let it fire immediately.
        driver.armProcess(if (armed) (state.nextAtEpochMillis - clock()).coerceAtLeast(0L) else 0L)
        return state
    }

    fun read(): State? {
        if (!storage.exists(Path)) return null
        val bytes = storage.read(Path, MaxBytes)
        // Decode the current contract; on any failure fall back to the legacy
        // contract without bootCount.
        val decoded = runCatching {
            // If the legacy decode also fails, its exception propagates and the first failure is
            // lost.
            storage.decodeDescriptor(bytes, Contract, Fields)
        }.getOrElse {
            storage.decodeDescriptor(bytes, LegacyContract, LegacyFields)
        }
        val value = decoded
        val transactionId = value.getValue("transactionId") as String
        val token = value.getValue("token") as String
        val reason = ThreeEndReminderRegistrationOutcome.valueOf(value.getValue("reason") as String)
        val attempt = (value.getValue("attempt") as Number).toInt()
        val nextAt = (value.getValue("nextAtEpochMillis") as Number).toLong()
        val armed = value.getValue("armed") as Boolean
        // bootCount is absent in the legacy contract.
        val bootCount = value["bootCount"] as? Number ?: Int.MIN_VALUE
        val state = State(transactionId, token, reason, attempt, nextAt, armed, bootCount.toInt())
        // Runs after decoding, so a stored attempt outside 1..16 fails the read.
        require(attempt in 1..MaxAttempts) { "reminder_retry_attempt_invalid" }
        return state
    }

    /**
     * This re-arms both drivers as a side effect. A read failure propagates.
     */
    fun isDue(transactionId: String, now: Long): Boolean {
        val state = read()
        if (state == null) return true
        if (state.transactionId != transactionId) {
            clear()
            return true
        }
        // Re-arm from the persisted state; the retry is due unless the system
        // alarm is armed and the deadline still lies ahead.
        val refreshed = ensureDriverArmed(state, now)
        // An unarmed state is always due, whatever its deadline.
        if (refreshed.armed && now < refreshed.nextAtEpochMillis) return false
        return true
    }

    /**
     * Returns null, after clearing, when the stored state belongs to a different transaction.
     */
    fun ensureDriverArmed(transactionId: String, now: Long): State? {
        val state = read() ?: return null
        if (state.transactionId != transactionId) {
            clear()
            return null
        }
        return ensureDriverArmed(state, now)
    }

    // Re-arms both drivers on every call instead of trusting the cached
    // `armed` flag, and persists the state only when it changed.
    private fun ensureDriverArmed(state: State, now: Long): State {
        // Record the current boot count alongside the fresh armed result.
        val currentBootCount = driver.bootCount()
        val nowArmed = runCatching {
            driver.armSystem(
                transactionId = state.transactionId,
                token = state.token,
                atEpochMillis = state.nextAtEpochMillis,
            )
        }.getOrDefault(false)
        // Data-class equality decides the write, so a changed boot count alone also rewrites the
        // file.
        val refreshed = state.copy(armed = nowArmed, bootCount = currentBootCount)
        if (refreshed != state) {
            storage.write(Path, encode(refreshed), MaxBytes, "registration.retry_rearmed")
        }
        // Unlike record, the remaining delay is measured from the caller's now, not the clock.
        driver.armProcess(if (nowArmed) (state.nextAtEpochMillis - now).coerceAtLeast(0L) else 0L)
        return refreshed
    }

    private fun encode(state: State): ByteArray = storage.encodeDescriptor(
        contractVersion = Contract,
        fields = mapOf(
            "transactionId" to state.transactionId,
            "token" to state.token,
            "reason" to state.reason.name,
            "attempt" to state.attempt,
            "nextAtEpochMillis" to state.nextAtEpochMillis,
            "armed" to state.armed,
            "bootCount" to state.bootCount,
        ),
    )

    /**
     * The driver is cancelled even when no file exists. A failed delete throws.
     */
    fun clear() {
        driver.cancel()
        if (storage.exists(Path)) {
            require(storage.delete(Path, "registration.retry_cleared"))
        }
    }

    companion object {
        const val ACTION_RETRY = "com.zalvato.threeendapp.action.RETRY_REMINDER_REGISTRATION"

        private const val Contract = "three-reminder-registration-retry-v3"

        // Previous contract, identical except for the missing bootCount field.
        private const val LegacyContract = "three-reminder-registration-retry-v2"
        private val LegacyFields = setOf(
            "transactionId",
            "token",
            "reason",
            "attempt",
            "nextAtEpochMillis",
            "armed",
        )
        private val Fields = LegacyFields + "bootCount"

        /**
         * The same file holds both contracts. read tries v3 first, then v2.
         */
        private const val Path = "three_end/reminder_registration_retry_v2.json"

        /**
         * Applies to both reads and writes of the envelope.
         */
        private const val MaxBytes = 8 * 1024
        private const val MaxAttempts = 16
        private const val BaseDelayMillis = 30_000L
        private const val MaxDelayMillis = 6 * 60 * 60_000L
    }
}
