package com.zalvato.threeendapp.core

/**
 * All limits are read-only vals, so they stay fixed for the life of an instance.
 */
class ThreeEndSu3DurableState(
    val tokenTtlMs: Long = TOKEN_TTL_MS,
    val tokenIssueWindowMs: Long = TOKEN_ISSUE_WINDOW_MS,
    val maxTokenIssuesPerWindow: Int = MAX_TOKEN_ISSUES_PER_WINDOW,
    val tokenRetryHoldMs: Long = TOKEN_RETRY_HOLD_MS,
    val maxUnmatchedStopTokens: Int = MAX_UNMATCHED_STOP_TOKENS
) {
    /**
     * Every limit is checked once at construction, and a failing require throws
     * IllegalArgumentException. So no instance ever holds a non-positive TTL, window, issue cap or
     * stop-token cap.
     */
    init {
        require(tokenTtlMs > 0)
        require(tokenIssueWindowMs > 0)
        require(maxTokenIssuesPerWindow > 0)
        // Zero is accepted here, unlike the other limits, which must be strictly positive.
        require(tokenRetryHoldMs >= 0)
        require(maxUnmatchedStopTokens > 0)
    }

    enum class FallbackReason {
        BRIDGE_UNAVAILABLE,
        REMOTE_PHONE_CONFIRMED,
        TIMEOUT,
        BINDER_DIED,
        INVALID_DECISION,
        PROCESS_RECOVERY
    }

    sealed class PhoneSelectionResult {
        data object Selected : PhoneSelectionResult()
        data object AlreadySelected : PhoneSelectionResult()
        data object AlreadyActive : PhoneSelectionResult()
        data object Stale : PhoneSelectionResult()
        data object Expired : PhoneSelectionResult()
        data object ReconcileRequired : PhoneSelectionResult()
    }

    sealed class StopCompletion {
        data class Completed(val receipt: ThreeEndSu3CommandAdapter.Receipt) : StopCompletion()
        data object Stale : StopCompletion()
        data object Duplicate : StopCompletion()
    }

    sealed class RecoveryAction {
        data class ResumePhone(val command: ThreeEndSu3CommandAdapter.Command) : RecoveryAction()
        data class ResumeNetworkWatch(val command: ThreeEndSu3CommandAdapter.Command) : RecoveryAction()
        data class RebindWatch(
            val command: ThreeEndSu3CommandAdapter.Command,
            val token: BridgeToken,
            val streamId: String,
            val bindingEpoch: Long
        ) : RecoveryAction()
        data class StartPhone(
            val command: ThreeEndSu3CommandAdapter.Command,
            val token: BridgeToken,
            val reason: FallbackReason
        ) : RecoveryAction()
        data class ReconcileRequired(
            val command: ThreeEndSu3CommandAdapter.Command,
            val token: BridgeToken
        ) : RecoveryAction()
        data class HoldReleased(
            val command: ThreeEndSu3CommandAdapter.Command,
            val streamId: String,
            val bindingEpoch: Long
        ) : RecoveryAction()
    }

    companion object {
        /**
         * Defaults for the constructor parameters. The issue-window default (60_000 ms) is twice
         * the TTL default (30_000 ms).
         */
        const val TOKEN_TTL_MS = 30_000L
        const val TOKEN_ISSUE_WINDOW_MS = 60_000L
        const val MAX_TOKEN_ISSUES_PER_WINDOW = 2
        const val TOKEN_RETRY_HOLD_MS = 60_000L
        const val MAX_UNMATCHED_STOP_TOKENS = 64
    }
}
