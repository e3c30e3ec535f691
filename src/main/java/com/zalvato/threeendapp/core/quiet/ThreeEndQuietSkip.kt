package com.zalvato.threeendapp.core.quiet

import android.content.Context

/**
 * 免打扰时段内到点的提醒不响铃，只记入跳过记录（[ThreeEndQuietSkipLog]）。
 */
object ThreeEndQuietSkip {

    data class Skipped(
        val reminderId: String,
        val remindAtMs: Long,
        val title: String,
        val body: String,
    )

    /** 现在处于免打扰时段：记下这一条并返回 true，调用方不再出声；否则 false。 */
    fun skipIfQuiet(context: Context, skipped: Skipped): Boolean {
        if (!AwakeStrongReminderQuietHours.isMuted(context)) return false
        onSkipped(context, listOf(skipped))
        return true
    }

    fun onSkipped(context: Context, skipped: List<Skipped>) {
        if (skipped.isEmpty()) return
        ThreeEndQuietSkipLog.append(context.applicationContext, skipped)
    }
}
