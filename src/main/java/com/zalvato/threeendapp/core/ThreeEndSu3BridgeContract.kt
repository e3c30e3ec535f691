/*
 * Pins a versioned request/response contract for a bound service that decides whether the phone or
 * a watch carries out an alert command. parse checks a RawResponse against the command id and
 * event key the caller expects, then turns it into Phone, Watch, Stopping, Stopped or Malformed;
 * only the watch case builds a Decision. userIdHash and eventKey produce the identifiers that
 * parse later compares against. ContinuousAckWindow tracks which Status sequences of one stream
 * are acknowledged, and can be saved to JSON and restored. The object fails to initialize unless
 * the contract text hashes to the pinned hash.
 */
package com.zalvato.threeendapp.core

import java.security.MessageDigest
import java.util.Locale
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONObject

object ThreeEndSu3BridgeContract {
    const val PROTOCOL_VERSION = 4
    const val ACTION_BIND = "com.sydetec.wenziliuniangua.action.BIND_THREE_END_WATCH_HANDOFF"
    const val REQUEST_SOURCE = "THREE_END_NETWORK"
    /**
     * Stored as lowercase hex, which is the form sha256 produces, so the init check can compare
     * strings directly.
     */
    const val CANDIDATE_CONTRACT_HASH = "ed046d34fa1c4c07924d7a113e0e04c3d0e18c0961685ec7effc7e8410b8832b"
    /**
     * This is the exact text fed to sha256 in init. Any edit to it, even whitespace, changes the
     * digest, and the object then fails to load until CANDIDATE_CONTRACT_HASH is updated to match.
     */
    val canonicalContract = "threeend-watch-handoff-aidl-v4|" +
        "request:protocolVersion:int,contractHash:string,commandId:string,userIdHash:string,source:string,sourceVersion:string,issuedAtEpochMillis:long,expiresAtEpochMillis:long,effectEndEpochMillis:long,contentHash:string,title:string,body:string,sound:boolean,vibration:boolean,notification:boolean,wakeScreen:boolean,nonce:string|" +
        "response:protocolVersion:int,contractHash:string,result:string,terminal:boolean,errorCode:string,commandId:string,takeoverMode:string,deviceId:string,eventKey:string,revision:string,requestId:string,leaseGeneration:long,bindingEpoch:long,takeoverLeaseUntilEpochMillis:long,decision:string,wearState:string,alertState:string,activeChannels:string[],transport:string,decidedAtEpochMillis:long,detail:string|" +
        "cancel:protocolVersion:int,contractHash:string,commandId:string,userIdHash:string,contentHash:string,expiresAtEpochMillis:long,nonce:string|callback:onResult|service:execute,cancel"

    /**
     * Accepts 1 to 192 characters that start with a letter or digit; later characters may also be
     * '.', '_', ':' or '-'. Used for command, stream, status and request ids.
     */
    private val ID = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,191}$")
    private val SHA256 = Regex("^[0-9a-fA-F]{64}$")
    /**
     * Matches what eventKey returns: the literal prefix followed by 64 lowercase hex digits.
     * Uppercase digits are rejected.
     */
    private val EVENT_KEY = Regex("^THREE_END\\|[0-9a-f]{64}$")
    private const val RESULT_PHONE = "PHONE"
    private const val RESULT_WATCH = "WATCH"
    private const val RESULT_STOPPING = "STOPPING"
    private const val RESULT_STOPPED = "STOPPED"
    private const val ERROR_NONE = "NONE"
    private val ERROR_CODES = setOf(
        ERROR_NONE, "PROTOCOL_MISMATCH", "CONTRACT_MISMATCH", "INVALID_REQUEST",
        "EXPIRED", "EFFECT_WINDOW_INVALID", "REPLAYED", "COMMAND_CONFLICT", "BRIDGE_CAPACITY",
        "MANUAL_DISABLED", "NO_DEVICE", "NO_REVISION", "START_FAILED", "WATCH_UNAVAILABLE", "STOP_UNCONFIRMED",
        "STATE_UNAVAILABLE", "INTERNAL_ERROR"
    )
    private val STRONG_CHANNELS = setOf("SOUND", "VIBRATION")
    /**
     * A watch response may only list these channels, and it must include at least one strong
     * channel.
     */
    private val ALERT_CHANNELS = STRONG_CHANNELS + setOf("NOTIFICATION", "FLASH")

    /**
     * Runs the first time the object is accessed. A failed check throws IllegalStateException, and
     * on the JVM that surfaces to the caller as an initializer error.
     */
    init {
        // The canonical contract text must hash to the pinned contract hash.
        check(sha256(canonicalContract) == CANDIDATE_CONTRACT_HASH) { "su3_bridge_candidate_contract_hash_invalid" }
    }

    /**
     * Fields follow the response section of canonicalContract in the same order. parse does not
     * trust any of them until it has checked them.
     */
    data class RawResponse(
        val protocolVersion: Int, val contractHash: String, val result: String, val terminal: Boolean,
        val errorCode: String, val commandId: String, val takeoverMode: String, val deviceId: String,
        val eventKey: String, val revision: String, val requestId: String, val leaseGeneration: Long,
        val bindingEpoch: Long, val takeoverLeaseUntilEpochMillis: Long, val decision: String,
        val wearState: String, val alertState: String, val activeChannels: List<String>,
        val transport: String, val decidedAtEpochMillis: Long, val detail: String
    )

    /**
     * Sequences start at 1 because the ack window starts acknowledged through 0. A zero or
     * negative sequence is rejected here, before it can reach accept.
     */
    data class Status(val streamId: String, val bindingEpoch: Long, val statusId: String, val sequence: Long) {
        init {
            require(streamId.matches(ID) && statusId.matches(ID)) { "su3_bridge_status_identity_invalid" }
            require(bindingEpoch >= 0 && sequence > 0) { "su3_bridge_status_sequence_invalid" }
        }

        fun networkBody(): JSONObject = JSONObject()
            .put("streamId", streamId).put("bindingEpoch", bindingEpoch)
            .put("statusId", statusId).put("sequence", sequence)
    }

    sealed class AcceptResult {
        data class Accepted(val ack: Ack) : AcceptResult()
        data class Duplicate(val ack: Ack) : AcceptResult()
        data class Rejected(val reason: String, val ack: Ack) : AcceptResult()
    }

    /**
     * ackThroughSequence may be 0, meaning nothing has been acknowledged yet.
     */
    data class Ack(val streamId: String, val bindingEpoch: Long, val ackThroughSequence: Long) {
        init { require(streamId.matches(ID) && bindingEpoch >= 0 && ackThroughSequence >= 0) { "su3_bridge_ack_invalid" } }

        fun networkBody(): JSONObject = JSONObject()
            .put("streamId", streamId).put("bindingEpoch", bindingEpoch)
            .put("ackThroughSequence", ackThroughSequence)
    }

    /**
     * Keeps one stream's acknowledged prefix plus the out-of-order statuses that arrived above it.
     * Every pending key is greater than ackThroughSequence, and the window holds at most
     * MAX_PENDING entries. Both rules are enforced on construction and on restore.
     */
    class ContinuousAckWindow private constructor(
        private val streamId: String,
        private val bindingEpoch: Long,
        private var ackThroughSequence: Long,
        private val pending: TreeMap<Long, String>
    ) {
        constructor(streamId: String, bindingEpoch: Long) : this(streamId, bindingEpoch, 0, TreeMap())

        init {
            // Blocks without messages fail with Kotlin's generic requirement message.
            require(streamId.matches(ID) && bindingEpoch >= 0 && ackThroughSequence >= 0)
            require(pending.size <= MAX_PENDING && pending.keys.all { it > ackThroughSequence })
        }

        /**
         * Every outcome carries the current Ack, so the caller can always report progress. For
         * example, if the window is acknowledged through 3 with 5 pending, accepting 4 drains both
         * and returns an Ack through 5. Accepting 7 after that only stores 7 and still returns an
         * Ack through 5.
         */
        fun accept(status: Status): AcceptResult {
            // Reads ackThroughSequence at call time, so the Accepted ack reflects the advance made
            // below.
            fun ack() = Ack(streamId, bindingEpoch, ackThroughSequence)
            if (status.streamId != streamId || status.bindingEpoch != bindingEpoch) {
                return AcceptResult.Rejected("su3_bridge_status_stream_mismatch", ack())
            }
            // A sequence at or below the prefix was already consumed. Its statusId is not
            // compared, because acknowledged ids are not kept.
            if (status.sequence <= ackThroughSequence) return AcceptResult.Duplicate(ack())
            val existing = pending[status.sequence]
            if (existing != null) {
                // The same sequence with the same id is a harmless resend. A different id at that
                // sequence means two statuses are claiming one slot.
                return if (existing == status.statusId) {
                    AcceptResult.Duplicate(ack())
                } else {
                    AcceptResult.Rejected("su3_bridge_status_sequence_conflict", ack())
                }
            }
            // When the window is full, only the next contiguous sequence is admitted. That
            // sequence drains at least itself in the loop below, so pending never ends up above
            // MAX_PENDING.
            if (pending.size >= MAX_PENDING && status.sequence != ackThroughSequence + 1) return AcceptResult.Rejected("su3_bridge_status_window_full", ack())
            pending[status.sequence] = status.statusId
            // Advance the acknowledged prefix over every now-contiguous sequence.
            while (pending.containsKey(ackThroughSequence + 1)) {
                ackThroughSequence += 1
                pending.remove(ackThroughSequence)
            }
            return AcceptResult.Accepted(ack())
        }

        /**
         * Pending entries come out in ascending sequence order because the map is a TreeMap, so
         * the output is the same for equal states.
         */
        fun snapshot(): JSONObject {
            val values = JSONArray()
            for ((sequence, statusId) in pending) {
                values.put(JSONObject().put("sequence", sequence).put("statusId", statusId))
            }
            return JSONObject()
                .put("version", 1).put("streamId", streamId).put("bindingEpoch", bindingEpoch)
                .put("ackThroughSequence", ackThroughSequence).put("pending", values)
        }

        companion object {
            const val MAX_PENDING = 256
            private val SNAPSHOT_FIELDS = setOf("version", "streamId", "bindingEpoch", "ackThroughSequence", "pending")

            /**
             * Requires exactly the snapshot's five keys, and exactly two keys per pending item.
             * The stream id and binding epoch are checked by the init block once the window is
             * constructed.
             */
            fun restore(snapshot: JSONObject): ContinuousAckWindow {
                require(snapshot.keys().asSequence().toSet() == SNAPSHOT_FIELDS && snapshot.getInt("version") == 1) { "su3_bridge_ack_snapshot_invalid" }
                val ackThrough = snapshot.getLong("ackThroughSequence")
                val pending = TreeMap<Long, String>()
                val values = snapshot.getJSONArray("pending")
                require(values.length() <= MAX_PENDING) { "su3_bridge_ack_snapshot_invalid" }
                for (index in 0 until values.length()) {
                    val item = values.getJSONObject(index)
                    require(item.keys().asSequence().toSet() == setOf("sequence", "statusId")) { "su3_bridge_ack_snapshot_invalid" }
                    val sequence = item.getLong("sequence")
                    val statusId = item.getString("statusId")
                    // A put that returns non-null means the snapshot listed the same sequence
                    // twice, which makes the snapshot invalid.
                    require(sequence > ackThrough && statusId.matches(ID) && pending.put(sequence, statusId) == null) { "su3_bridge_ack_snapshot_invalid" }
                }
                return ContinuousAckWindow(snapshot.getString("streamId"), snapshot.getLong("bindingEpoch"), ackThrough, pending)
            }
        }
    }

    /**
     * With executor PHONE, every optional field must be null. With any other executor, all of them
     * are required, and streamId and bindingEpoch must be set or unset together.
     */
    data class Decision(
        val executor: ThreeEndSu3CommandAdapter.Executor,
        val takeoverMode: ThreeEndSu3CommandAdapter.TakeoverMode? = null,
        val takeoverEvidence: ThreeEndSu3CommandAdapter.TakeoverEvidence? = null,
        val streamId: String? = null,
        val bindingEpoch: Long? = null,
        val takeoverLeaseUntilEpochMillis: Long? = null
    ) {
        init {
            require((streamId == null) == (bindingEpoch == null)) { "su3_bridge_stream_invalid" }
            if (executor == ThreeEndSu3CommandAdapter.Executor.PHONE) {
                require(takeoverMode == null && takeoverEvidence == null && streamId == null &&
                    takeoverLeaseUntilEpochMillis == null) { "su3_bridge_phone_metadata_invalid" }
            } else {
                require(takeoverMode != null && takeoverEvidence != null && !streamId.isNullOrBlank() &&
                    bindingEpoch != null && bindingEpoch >= 0 &&
                    takeoverLeaseUntilEpochMillis != null && takeoverLeaseUntilEpochMillis > 0) {
                    "su3_bridge_watch_metadata_required"
                }
                // Reaching this line means takeoverEvidence is non-null, so its wear state can be
                // read. SENSOR takeovers are allowed only while the device is reported WORN.
                require(takeoverMode != ThreeEndSu3CommandAdapter.TakeoverMode.SENSOR ||
                    takeoverEvidence.wearState == ThreeEndSu3CommandAdapter.WearState.WORN) {
                    "su3_bridge_sensor_worn_required"
                }
            }
        }
    }

    sealed class ParsedResponse {
        data object Phone : ParsedResponse()
        data class Watch(val decision: Decision) : ParsedResponse()
        data class Stopping(
            val streamId: String?,
            val bindingEpoch: Long,
            val takeoverLeaseUntilEpochMillis: Long
        ) : ParsedResponse()
        data class Stopped(val streamId: String?, val bindingEpoch: Long) : ParsedResponse()
        data class Malformed(val reason: String) : ParsedResponse()
    }

    /**
     * Any failed check, including one thrown from the Decision or TakeoverEvidence constructors,
     * is caught below and returned as Malformed with that failure's message. Callers therefore
     * never see an exception from this function.
     */
    fun parse(
        raw: RawResponse,
        expectedCommandId: String,
        expectedEventKey: String,
        nowEpochMillis: Long
    ): ParsedResponse = try {
        require(raw.protocolVersion == PROTOCOL_VERSION) { "su3_bridge_protocol_invalid" }
        // The hash is compared case-insensitively here, but the command id and event key must
        // match exactly.
        require(raw.contractHash.equals(CANDIDATE_CONTRACT_HASH, ignoreCase = true)) {
            "su3_bridge_contract_hash_invalid"
        }
        require(raw.commandId == expectedCommandId && raw.commandId.matches(ID)) { "su3_bridge_command_invalid" }
        require(raw.errorCode in ERROR_CODES) { "su3_bridge_error_invalid" }
        require(raw.eventKey.matches(EVENT_KEY) && raw.eventKey == expectedEventKey) { "su3_bridge_event_invalid" }
        require(raw.decidedAtEpochMillis > 0 && raw.detail.length <= 240) { "su3_bridge_response_metadata_invalid" }
        // Duplicate channels are rejected before the set conversion below, which would otherwise
        // hide them.
        require(raw.activeChannels.size == raw.activeChannels.toSet().size) { "su3_bridge_channels_invalid" }
        when (raw.result) {
            // The only watch shape accepted is a non-terminal MANUAL takeover that is still
            // leased. The lease must end after nowEpochMillis, and at least one strong channel
            // must be active. The response's requestId becomes the Decision's streamId.
            RESULT_WATCH -> {
                val channels = raw.activeChannels.toSet()
                    require(!raw.terminal && raw.errorCode == ERROR_NONE &&
                    raw.takeoverMode == ThreeEndSu3CommandAdapter.TakeoverMode.MANUAL.name &&
                    raw.deviceId.isNotBlank() && raw.revision.isNotBlank() && raw.requestId.matches(ID) &&
                    raw.leaseGeneration > 0 && raw.bindingEpoch >= 0 && raw.takeoverLeaseUntilEpochMillis > nowEpochMillis &&
                    raw.decision == "TAKEN_OVER" &&
                    raw.wearState in setOf(ThreeEndSu3CommandAdapter.WearState.UNKNOWN.name, ThreeEndSu3CommandAdapter.WearState.WORN.name) &&
                    raw.alertState == "ACTIVE" &&
                    channels.isNotEmpty() && channels.all { it in ALERT_CHANNELS } &&
                    channels.any { it in STRONG_CHANNELS } && raw.transport.isNotBlank()) {
                    "su3_bridge_watch_shape_invalid"
                }
                ParsedResponse.Watch(
                    Decision(
                        executor = ThreeEndSu3CommandAdapter.Executor.WATCH,
                        takeoverMode = ThreeEndSu3CommandAdapter.TakeoverMode.MANUAL,
                        streamId = raw.requestId,
                        bindingEpoch = raw.bindingEpoch,
                        takeoverLeaseUntilEpochMillis = raw.takeoverLeaseUntilEpochMillis,
                        takeoverEvidence = ThreeEndSu3CommandAdapter.TakeoverEvidence(
                            deviceId = raw.deviceId,
                            eventKey = raw.eventKey,
                            revision = raw.revision,
                            requestId = raw.requestId,
                            leaseGeneration = raw.leaseGeneration,
                            decision = raw.decision,
                            wearState = ThreeEndSu3CommandAdapter.WearState.valueOf(raw.wearState),
                            alertState = raw.alertState,
                            activeChannels = channels
                        )
                    )
                )
            }
            // A phone result is terminal and must carry empty or zero values in every
            // watch-specific field.
            RESULT_PHONE -> {
                require(raw.terminal && raw.takeoverMode.isEmpty() && raw.deviceId.isEmpty() &&
                    raw.revision.isEmpty() && raw.requestId.isEmpty() && raw.leaseGeneration == 0L &&
                    raw.bindingEpoch >= 0 && raw.takeoverLeaseUntilEpochMillis == 0L &&
                    raw.decision == "PHONE" && raw.wearState == "UNKNOWN" && raw.alertState == "INACTIVE" &&
                    raw.activeChannels.isEmpty() && raw.transport.isEmpty()) {
                    "su3_bridge_phone_shape_invalid"
                }
                ParsedResponse.Phone
            }
            // A stopping response may omit requestId. An empty string becomes a null stream id,
            // and a non-empty one must still match ID.
            RESULT_STOPPING -> {
                require(!raw.terminal && raw.takeoverMode.isEmpty() && raw.bindingEpoch >= 0 &&
                    raw.leaseGeneration >= 0 && raw.takeoverLeaseUntilEpochMillis >= 0 &&
                    raw.decision == "PENDING" && raw.wearState == "UNKNOWN" &&
                    raw.alertState == "PENDING" && raw.activeChannels.isEmpty()) {
                    "su3_bridge_stopping_shape_invalid"
                }
                ParsedResponse.Stopping(
                    raw.requestId.takeIf(String::isNotEmpty)
                        ?.also { require(it.matches(ID)) },
                    raw.bindingEpoch,
                    raw.takeoverLeaseUntilEpochMillis
                )
            }
            // Stopped is the terminal counterpart of Stopping. The takeover lease value is
            // validated here but not returned.
            RESULT_STOPPED -> {
                require(raw.terminal && raw.takeoverMode.isEmpty() && raw.bindingEpoch >= 0 &&
                    raw.leaseGeneration >= 0 && raw.takeoverLeaseUntilEpochMillis >= 0 &&
                    raw.decision == "ACKNOWLEDGED" && raw.wearState == "UNKNOWN" &&
                    raw.alertState == "ACKNOWLEDGED" && raw.activeChannels.isEmpty()) {
                    "su3_bridge_stopped_shape_invalid"
                }
                ParsedResponse.Stopped(
                    raw.requestId.takeIf(String::isNotEmpty)
                        ?.also { require(it.matches(ID)) },
                    raw.bindingEpoch
                )
            }
            else -> error("su3_bridge_result_invalid")
        }
    } catch (throwable: Throwable) {
        ParsedResponse.Malformed(throwable.message ?: "su3_bridge_response_invalid")
    }

    /**
     * Blank ids are rejected. Otherwise the result is 64 lowercase hex digits, which meets the
     * SHA256 rule that eventKey applies to its inputs.
     */
    fun userIdHash(userId: String): String = userId.takeIf(String::isNotBlank)
        ?.let(::sha256) ?: throw IllegalArgumentException("su3_bridge_user_invalid")

    /**
     * Both hashes are lowercased before hashing, so inputs that differ only in hex case give the
     * same key. The result always matches EVENT_KEY, and parse expects that value back.
     */
    fun eventKey(userIdHash: String, commandId: String, contentHash: String): String {
        require(userIdHash.matches(SHA256) && commandId.matches(ID) && contentHash.matches(SHA256)) {
            "su3_bridge_event_identity_invalid"
        }
        return "THREE_END|" + sha256(
            "${userIdHash.lowercase(Locale.ROOT)}|$commandId|${contentHash.lowercase(Locale.ROOT)}"
        )
    }

    /**
     * Each byte is masked to 0 to 255 before formatting, so negative bytes print as two hex
     * digits, not as a sign-extended value.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
