/*
 * Runs reminder delivery tasks one at a time, in submission order, on a single daemon thread that
 * cannot keep the process alive.
 */
package com.zalvato.threeendapp.core

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object ThreeEndEstablishedReminderReceiverExecutor {
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "three-end-reminder-delivery").apply { isDaemon = true }
    }

    fun execute(task: () -> Unit) {
        executor.execute(task)
    }
}
