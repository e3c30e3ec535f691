/*
 * Holds stateless timing and decision rules for preparing a paired watch before a reminder fires
 * and for periodic keep-alive pushes, plus hashing helpers for stable keys. nextWakeAt merges the
 * next pre-arm moment and the next keep-alive moment into one wake time. prearmAction decides what
 * to do once woken. The flame push functions derive backoff from a consecutive failure count that
 * the caller keeps.
 */
package com.zalvato.threeendapp.core.watch

import java.security.MessageDigest

object ThreeEndWatchPolicy {
    const val PREARM_LEAD_MILLIS = 5 * 60 * 1000L
    const val PREARM_LAST_RETRY_BEFORE_ARM_MILLIS = 10 * 1000L
    const val WATCH_FRESH_WINDOW_MILLIS = PREARM_LEAD_MILLIS + 30 * 1000L
    // 保活常态间隔 55 分钟。
    const val FLAME_PUSH_INTERVAL_MILLIS = 55 * 60 * 1000L

    // 保活退避序列：第 n 次连续失败后的等待 = 退避序列[n-1]；用尽退避后回到 55 分钟常态。
    val FLAME_RETRY_DELAYS_MILLIS = listOf(60_000L, 5 * 60_000L, 15 * 60_000L)

    /** 第 n（1 起）次连续失败后的下一跳等待：退避序列内取退避值，越界回 55 分钟常态。 */
    fun flamePushDelayMillis(consecutiveFailures: Int): Long =
        FLAME_RETRY_DELAYS_MILLIS.getOrNull(consecutiveFailures - 1) ?: FLAME_PUSH_INTERVAL_MILLIS
    // 保活到点但手表不可达时，跳过本次保活。
    fun flamePushSkippedForUnreachableWatch(flameDue: Boolean, watchReachable: Boolean): Boolean =
        flameDue && watchReachable == false

    // 距上次保活已达 delay 减去容差（delay 的四分之一，最多 60 秒）即算到点。
    fun flamePushDue(nowMillis: Long, lastFlamePushAtMillis: Long, consecutiveFailures: Int): Boolean {
        val delay = flamePushDelayMillis(consecutiveFailures)
        // With one failure the delay is 60 s and the tolerance 15 s, so the push is due after 45
        // s; with zero failures getOrNull(-1) gives 55 min, so it is due after 54 min.
        val tolerance = minOf(60_000L, delay / 4)
        return nowMillis - lastFlamePushAtMillis >= delay - tolerance
    }
    const val PREARM_RETRY_MILLIS = 15 * 1000L
    const val FLAME_FRAMES = 60
    const val MIN_WAKE_DELAY_MILLIS = 1_000L

    enum class PrearmAction { NONE, PREWARM, DISARM }

    /**
     * The same user and due time always give the same key: a fixed prefix, then the first 24 hex
     * characters of SHA-256 of "userId|due", then the due time.
     */
    fun eventKey(userId: String, dueEpochMillis: Long): String =
        "net483|${sha256Hex("$userId|$dueEpochMillis").take(24)}|$dueEpochMillis"

    fun batchRevision(reminderDigestSource: String): String =
        sha256Hex(reminderDigestSource).take(24)

    fun prearmWakeAt(armAtMillis: Long): Long =
        armAtMillis - PREARM_LEAD_MILLIS

    fun nextWakeAt(
        nowMillis: Long,
        pendingArmAtMillis: Long?,
        lastFlamePushAtMillis: Long,
        bound: Boolean,
        watchRemindersOn: Boolean,
        pendingHandled: Boolean = false,
        flamePushFailures: Int = 0,
    ): Long? {
        if (!bound) return null
        val candidates = mutableListOf<Long>()
        if (pendingArmAtMillis != null && watchRemindersOn && !pendingHandled && pendingArmAtMillis > nowMillis) {
            val beginAt = prearmWakeAt(pendingArmAtMillis)
            if (beginAt > nowMillis) {
                candidates.add(beginAt)
            } else {
                // Inside the lead window, retries come every 15 s until a retry would land later
                // than 10 s before arming: arming at now+60 s gives a retry at now+15 s, while
                // arming at now+20 s gives none.
                val lastAt = pendingArmAtMillis - PREARM_LAST_RETRY_BEFORE_ARM_MILLIS
                if (nowMillis + PREARM_RETRY_MILLIS <= lastAt) {
                    candidates.add(nowMillis + PREARM_RETRY_MILLIS)
                }
            }
        }
        // A state that has never pushed makes keep-alive due at once, so a bound watch always has
        // a candidate and the result is never null.
        val flameDue = if (lastFlamePushAtMillis <= 0L) nowMillis
        else lastFlamePushAtMillis + flamePushDelayMillis(flamePushFailures)
        candidates.add(flameDue)
        // The one-second floor turns a past or current due time into a short delay instead of a
        // time already gone.
        return candidates.min().coerceAtLeast(nowMillis + MIN_WAKE_DELAY_MILLIS)
    }

    fun prearmAction(
        nowMillis: Long,
        armAtMillis: Long,
        effectEndMillis: Long,
        watchRemindersOn: Boolean,
        quietAtArm: Boolean,
        hasSoundOrVibration: Boolean,
    ): PrearmAction {
        if (!watchRemindersOn) return PrearmAction.NONE
        if (effectEndMillis <= nowMillis || armAtMillis <= 0L) return PrearmAction.NONE
        if (armAtMillis - nowMillis > WATCH_FRESH_WINDOW_MILLIS) return PrearmAction.NONE
        return when {
            // Quiet is checked before sound, so a quiet arm disarms even when there is no sound or
            // vibration.
            quietAtArm -> PrearmAction.DISARM
            !hasSoundOrVibration -> PrearmAction.NONE
            else -> PrearmAction.PREWARM
        }
    }

    fun shouldQueryAtDelivery(
        bound: Boolean,
        watchRemindersOn: Boolean,
        hasSoundOrVibration: Boolean,
    ): Boolean = bound && watchRemindersOn && hasSoundOrVibration

    fun phoneStaysSilent(decision: String?, identityMatches: Boolean): Boolean =
        identityMatches && decision == "TAKEN_OVER"

    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
