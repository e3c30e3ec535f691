package com.zalvato.threeendapp.core

import android.os.Process
import android.os.SystemClock

/**
 * Cold-start timing.
 *
 * Records named startup stages, with the time since process start, into [ThreeEndUnpackPerfLog].
 * The time is -1 when it cannot be read.
 */
object ThreeEndStartupTrace {
    fun stage(name: String, detail: String = "") {
        // Any failure reading either clock records -1 instead of dropping the stage.
        val sinceProcess = runCatching {
            SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()
        }.getOrDefault(-1L)
        ThreeEndUnpackPerfLog.record(
            "startup_stage",
            sinceProcess,
            if (detail.isEmpty()) "stage=$name" else "stage=$name $detail",
        )
    }
}
