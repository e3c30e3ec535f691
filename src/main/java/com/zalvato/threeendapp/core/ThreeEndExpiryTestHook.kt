package com.zalvato.threeendapp.core

import android.content.Context
import java.io.File
import java.time.Duration

/** Test hook driven by flag files in the application's files directory. */
object ThreeEndExpiryTestHook {
    const val TREAT_LOCAL_EXPIRED_FLAG = "c483_test_treat_local_series_expired.flag"
    const val PREFETCH_WINDOW_HOURS_FLAG = "c483_test_prefetch_window_hours.flag"
    const val FETCH_PARALLELISM_FLAG = "c483_test_fetch_parallelism.flag"

    /** Returns true once when the flag file exists, deleting it so the override is consumed. */
    fun consumeTreatLocalExpired(context: Context): Boolean = runCatching {
        val flag = File(context.applicationContext.filesDir, TREAT_LOCAL_EXPIRED_FLAG)
        // Short-circuits so a missing file is never deleted. Returns true only if the delete
        // succeeds, so the override fires at most once per file.
        flag.isFile && flag.delete()
    }.getOrDefault(false)

    /** Prefetch window in hours read from the flag file, accepted only within 1..72. */
    fun prefetchWindowOverride(context: Context): Duration? = runCatching {
        val flag = File(context.applicationContext.filesDir, PREFETCH_WINDOW_HOURS_FLAG)
        if (!flag.isFile) return null
        // Unparsable or out-of-range text gives null, the same as no file; read errors also become
        // null. A file holding "24\n" gives 24 hours.
        flag.readText().trim().toLongOrNull()
            ?.takeIf { it in 1..72 }
            ?.let(Duration::ofHours)
    }.getOrNull()

    /** Fetch parallelism read from the flag file, accepted only within 1..8. */
    fun fetchParallelismOverride(context: Context): Int? = runCatching {
        val flag = File(context.applicationContext.filesDir, FETCH_PARALLELISM_FLAG)
        if (!flag.isFile) return null
        // A file holding "3" gives 3; "0", "9" or non-numeric text give null.
        flag.readText().trim().toIntOrNull()?.takeIf { it in 1..8 }
    }.getOrNull()
}
