package com.zalvato.threeendapp.core

import android.content.Context

/** Runs an operation; on index corruption rebuilds the index once and runs it again. */
object ThreeEndReminderIndexRepairOnce {
    fun <T> run(context: Context, operation: () -> T): T = try {
        operation()
    } catch (first: ThreeEndReminderIndexCorruption) {
        // Without a stored binding and user id, the original corruption is rethrown.
        val binding = ThreeEndSessionStore(context).authorityBinding() ?: throw first
        val userId = binding.userId ?: throw first
        val repaired = ThreeEndReminderActivationCoordinator(context).forceRebuildIndexFromActive(
            userId,
            "${first.message.orEmpty()}:${first.cause?.javaClass?.name.orEmpty()}"
        )
        if (!repaired) throw first
        // A second corruption propagates; repair is attempted only once.
        operation()
    }
}
