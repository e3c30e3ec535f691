package com.zalvato.threeendapp.core

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex

// Nested stop-plan and watch-release-result types describe how a stop request or a watch
// release is resolved.
class ThreeEndSu3DurableState(
    private val store: ThreeEndSu3DurableStateStore,
    private val staticDirectoryId: String,
    private val openBinding: () -> Boolean,
    private val pinBinding: () -> Boolean,
    private val unpinBinding: () -> Boolean,
    private val emitDisplaySession: (directoryId: String, version: Int, sessionId: String) -> Boolean,
    private val probeStaleSession: () -> ProbeResult = { ProbeResult.Ready(Unit) },
    private val probeStaleStream: () -> ProbeResult = { ProbeResult.Ready(Unit) },
    private val stopToken: AtomicLong = AtomicLong(0L)
) {
    // The kotlinx Mutex is not reentrant, so code already holding it must not lock it again or it
    // will suspend forever.
    private val mutex = Mutex()

    // Sealed, so each exhaustive when over a stop plan fails to compile until it handles any newly
    // added case.
    sealed class StopPlan {
        data class CancelWatch(
            val command: ThreeEndSu3CommandAdapter.Command,
            val streamId: String,
            val bindingEpoch: Long
        ) : StopPlan()

        data class StopPhone(val command: ThreeEndSu3CommandAdapter.Command) : StopPlan()

        data object ReconcileRequired : StopPlan()

        data object Stale : StopPlan()
    }

    // Sealed like StopPlan, so callers matching a release must handle Duplicate and Stale as well
    // as Released.
    sealed class WatchReleaseResult {
        data object Released : WatchReleaseResult()

        data object Duplicate : WatchReleaseResult()

        data object Stale : WatchReleaseResult()
    }
}
