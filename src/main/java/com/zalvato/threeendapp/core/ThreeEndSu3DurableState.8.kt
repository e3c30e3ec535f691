package com.zalvato.threeendapp.core

import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

object ThreeEndSu3DurableState {
    internal enum class DispatchPhase {
        PREPARED,
        IN_FLIGHT,
        PHONE_SELECTED,
        PHONE_ACTIVE,
        WATCH_ACTIVE,
        STOPPING,
        WATCH_RELEASED,
        TERMINAL,
    }

    internal enum class FallbackReason {
        BRIDGE_UNAVAILABLE,
        REMOTE_PHONE_CONFIRMED,
        TIMEOUT,
        BINDER_DIED,
        INVALID_DECISION,
        PROCESS_RECOVERY,
    }

    internal class Ledger {
        class Entry(
            val command: ThreeEndSu3CommandAdapter.Command,
            var state: ThreeEndSu3CommandAdapter.ReceiptState,
            var lastSequence: Long,
            var dispatchPhase: DispatchPhase,
            var bridgeAttemptId: String? = null,
            var bridgePreparedAt: OffsetDateTime? = null,
            var bridgeDecisionDeadlineAt: OffsetDateTime? = null,
            var fallbackReason: FallbackReason? = null,
            var bridgeLossObserved: Boolean = false,
            var executor: ThreeEndSu3CommandAdapter.Executor? = null,
            var takeoverMode: ThreeEndSu3CommandAdapter.TakeoverMode? = null,
            var takeoverEvidence: ThreeEndSu3CommandAdapter.TakeoverEvidence? = null,
            var streamId: String? = null,
            var bindingEpoch: Long? = null,
            var takeoverLeaseUntilEpochMillis: Long? = null,
            var requestedTerminalState: ThreeEndSu3CommandAdapter.ReceiptState? = null,
            val pending: LinkedHashMap<String, ThreeEndSu3CommandAdapter.Receipt> = LinkedHashMap(),
        ) {
            /**
             * Null fields are written as JSONObject.NULL rather than omitted, so every key is
             * always present in the stored object. Pending receipts are written in insertion
             * order.
             */
            fun json(): JSONObject = JSONObject()
                .put("command", commandJson(command))
                .put("state", state.name)
                .put("lastSequence", lastSequence)
                .put("dispatchPhase", dispatchPhase.name)
                .put("bridgeAttemptId", bridgeAttemptId ?: JSONObject.NULL)
                .put("bridgePreparedAt", bridgePreparedAt?.toString() ?: JSONObject.NULL)
                .put("bridgeDecisionDeadlineAt", bridgeDecisionDeadlineAt?.toString() ?: JSONObject.NULL)
                .put("fallbackReason", fallbackReason?.name ?: JSONObject.NULL)
                .put("bridgeLossObserved", bridgeLossObserved)
                .put("executor", executor?.name ?: JSONObject.NULL)
                .put("takeoverMode", takeoverMode?.name ?: JSONObject.NULL)
                .put("takeoverEvidence", takeoverEvidence?.networkBody() ?: JSONObject.NULL)
                .put("streamId", streamId ?: JSONObject.NULL)
                .put("bindingEpoch", bindingEpoch ?: JSONObject.NULL)
                .put("takeoverLeaseUntilEpochMillis", takeoverLeaseUntilEpochMillis ?: JSONObject.NULL)
                .put("requestedTerminalState", requestedTerminalState?.name ?: JSONObject.NULL)
                .put("pending", JSONArray().apply { pending.values.forEach { put(it.networkBody()) } })

            /**
             * No token exists until a bridge attempt id has been assigned.
             */
            fun token(): BridgeToken? = bridgeAttemptId?.let { BridgeToken(command.commandId, command.contentHash, it) }
            /**
             * All three must hold: a WATCH executor, a recorded fallback reason, and a stream id
             * starting with "netwatch:". A WATCH entry without a fallback reason does not count.
             */
            val isNetworkWatch: Boolean get() = executor == ThreeEndSu3CommandAdapter.Executor.WATCH &&
                    fallbackReason != null && streamId?.startsWith("netwatch:") == true
        }

        companion object {
            private val TAKEOVER_EVIDENCE_FIELDS = setOf(
                "deviceId",
                "eventKey",
                "revision",
                "requestId",
                "leaseGeneration",
                "decision",
                "wearState",
                "alertState",
                "activeChannels",
            )

            // Evidence must carry exactly the expected fields and distinct channels.
            private fun optionalTakeoverEvidence(value: JSONObject, key: String): ThreeEndSu3CommandAdapter.TakeoverEvidence? {
                // A missing key and an explicit JSON null both mean "no evidence".
                if (!value.has(key) || value.isNull(key)) return null
                val raw = value.getJSONObject(key)
                // The key set must match exactly, in any order. One extra or one missing key
                // rejects the whole record.
                require(raw.keys().asSequence().toSet() == TAKEOVER_EVIDENCE_FIELDS) { "su3_takeover_evidence_fields_invalid" }
                val lanes = raw.getJSONArray("activeChannels")
                val values = List(lanes.length(), lanes::getString)
                // Duplicates are checked before toSet collapses them. For example, ["a","a"] has
                // size 2 but its set has size 1, so it is rejected.
                require(values.size == values.toSet().size) { "su3_takeover_channels_invalid" }
                // An unknown wearState name makes valueOf throw, which rejects the record.
                return ThreeEndSu3CommandAdapter.TakeoverEvidence(
                    deviceId = raw.getString("deviceId"),
                    eventKey = raw.getString("eventKey"),
                    revision = raw.getString("revision"),
                    requestId = raw.getString("requestId"),
                    leaseGeneration = raw.getLong("leaseGeneration"),
                    decision = raw.getString("decision"),
                    wearState = ThreeEndSu3CommandAdapter.WearState.valueOf(raw.getString("wearState")),
                    alertState = raw.getString("alertState"),
                    activeChannels = values.toSet(),
                )
            }

            /**
             * parse runs only when optionalString returns a value. Any exception thrown by parse
             * propagates to the caller.
             */
            private fun <T> optionalEnum(value: JSONObject, key: String, parse: (String) -> T): T? =
                optionalString(value, key)?.let(parse)
        }
    }

}
