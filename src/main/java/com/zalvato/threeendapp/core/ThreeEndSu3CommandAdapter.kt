/*
 * Models the su3 execution contract as plain values, with no state of its own. A server command
 * enters through command(), which reads it with the ledger's own parser and then checks the owner,
 * the hash and the expiry. receipt() builds each receipt from the checked command, with a fresh
 * requestId and a UTC timestamp, and Receipt.networkBody() turns it into the upload body.
 * canTransition() holds the allowed receipt order, but receipt() does not call it. receiptAck()
 * only reads the server's answer into a ReceiptAck.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The chonghe3 (su3) execution contract: the commands the server has decided, and the receipts
 * (RECEIVED, RINGING, STOPPED, CONFIRMED) the phone reports back for them. A receipt is both the
 * stored form in the durable ledger and the upload body.
 */
class ThreeEndSu3CommandAdapter {
    /**
     * A server-decided instruction. command() accepts one only when its expiresAt is strictly
     * after its issuedAt and its contentHash is 64 lowercase hex digits.
     */
    data class Command(
        val commandId: String,
        val userId: String,
        val source: String,
        val version: String,
        val issuedAt: OffsetDateTime,
        val expiresAt: OffsetDateTime,
        val contentHash: String,
        val title: String,
        val body: String,
        val sound: Boolean,
        val vibration: Boolean,
        val notification: Boolean,
        val wakeScreen: Boolean,
    )

    enum class ReceiptState { RECEIVED, RINGING, STOPPED, CONFIRMED }

    enum class Executor { PHONE, WATCH }

    enum class TakeoverMode { MANUAL, SENSOR }

    enum class WearState { UNKNOWN, WORN }

    /**
     * Sent nested in a receipt. wearState goes out as its enum name, and activeChannels as a JSON
     * array in the set's iteration order.
     */
    data class TakeoverEvidence(
        val deviceId: String,
        val eventKey: String,
        val revision: String,
        val requestId: String,
        val leaseGeneration: Long,
        val decision: String,
        val wearState: WearState,
        val alertState: String,
        val activeChannels: Set<String>,
    ) {
        fun networkBody(): JSONObject = JSONObject()
            .put("deviceId", deviceId)
            .put("eventKey", eventKey)
            .put("revision", revision)
            .put("requestId", requestId)
            .put("leaseGeneration", leaseGeneration)
            .put("decision", decision)
            .put("wearState", wearState.name)
            .put("alertState", alertState)
            .put("activeChannels", JSONArray(activeChannels.toList()))
    }

    /**
     * commandId and contentHash are copied from the command. requestId is new for every receipt
     * that receipt() builds, so two receipts with equal state and sequence still differ.
     */
    data class Receipt(
        val contractVersion: String,
        val commandId: String,
        val contentHash: String,
        val statusId: String,
        val sequence: Long,
        val requestId: String,
        val state: ReceiptState,
        val executor: Executor?,
        val takeoverMode: TakeoverMode?,
        val takeoverEvidence: TakeoverEvidence?,
        val streamId: String?,
        val bindingEpoch: Long?,
        val occurredAt: String,
    ) {
        /** Every key is written; absent values go out as JSON null. */
        fun networkBody(): JSONObject = JSONObject()
            .put("contractVersion", contractVersion)
            .put("commandId", commandId)
            .put("contentHash", contentHash)
            .put("statusId", statusId)
            .put("sequence", sequence)
            .put("requestId", requestId)
            .put("state", state.name)
            .put("executor", executor?.name ?: JSONObject.NULL)
            .put("takeoverMode", takeoverMode?.name ?: JSONObject.NULL)
            .put("takeoverEvidence", takeoverEvidence?.networkBody() ?: JSONObject.NULL)
            .put("streamId", streamId ?: JSONObject.NULL)
            .put("bindingEpoch", bindingEpoch ?: JSONObject.NULL)
            .put("occurredAt", occurredAt)
    }

    /**
     * Every field is required: receiptAck() uses getString and getLong, so a missing key or a
     * non-numeric ackThroughSequence throws.
     */
    data class ReceiptAck(
        val contractVersion: String,
        val commandId: String,
        val contentHash: String,
        val statusId: String,
        val ackThroughSequence: Long,
    )

    companion object {
        const val CONTRACT_VERSION = "chonghe3-execution-receipt-v2"

        /**
         * Lowercase only, so an otherwise valid hash in uppercase hex is refused.
         */
        private val CONTENT_HASH = Regex("^[0-9a-f]{64}$")

        /** Fixed-width UTC text, so receipt times order the same as text and as instants. */
        private val OCCURRED_AT: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'")

        /** null -> RECEIVED -> RINGING -> STOPPED or CONFIRMED; nothing else. */
        fun canTransition(from: ReceiptState?, to: ReceiptState): Boolean = when (to) {
            // Each target state has exactly one allowed predecessor. Repeats fail: RINGING after
            // RINGING is false, and so is RECEIVED once any state exists.
            ReceiptState.RECEIVED -> from == null
            ReceiptState.RINGING -> from == ReceiptState.RECEIVED
            ReceiptState.STOPPED, ReceiptState.CONFIRMED -> from == ReceiptState.RINGING
        }

        /**
         * occurredAt is moved to UTC before formatting, e.g. a now of 10:15:00.5+08:00 becomes
         * …T02:15:00.500Z. This keeps the fixed-width text comparable across receipts.
         */
        fun receipt(
            command: Command,
            statusId: String,
            sequence: Long,
            state: ReceiptState,
            executor: Executor?,
            takeoverMode: TakeoverMode?,
            takeoverEvidence: TakeoverEvidence?,
            streamId: String?,
            bindingEpoch: Long?,
            now: OffsetDateTime,
        ): Receipt = Receipt(
            contractVersion = CONTRACT_VERSION,
            commandId = command.commandId,
            contentHash = command.contentHash,
            statusId = statusId,
            sequence = sequence,
            requestId = "su3r_${UUID.randomUUID()}",
            state = state,
            executor = executor,
            takeoverMode = takeoverMode,
            takeoverEvidence = takeoverEvidence,
            streamId = streamId,
            bindingEpoch = bindingEpoch,
            occurredAt = now.withOffsetSameInstant(ZoneOffset.UTC).format(OCCURRED_AT),
        )

        /**
         * One execution instruction as the server sends it (the same keys the ledger stores). It
         * must belong to [expectedUserId], carry a 64-hex content hash and expire after it was
         * issued; anything else throws.
         */
        fun command(value: JSONObject, expectedUserId: String): Command {
            // The ledger's parser reads the fields, so incoming commands and stored ones share one
            // shape. Its parse errors propagate unchanged before the checks below run.
            val command = ThreeEndSu3DurableState.Ledger.command(value)
            require(command.userId == expectedUserId) { "su3_command_owner_mismatch" }
            require(CONTENT_HASH.matches(command.contentHash)) { "su3_command_content_hash_invalid" }
            // A commandId of only whitespace fails. An expiresAt equal to issuedAt also fails,
            // because isAfter is strict.
            require(command.commandId.isNotBlank() && command.expiresAt.isAfter(command.issuedAt)) {
                "su3_command_invalid"
            }
            return command
        }

        /**
         * Only reads the fields. contractVersion, commandId and contentHash are returned as sent
         * and are not compared with any receipt here.
         */
        fun receiptAck(value: JSONObject): ReceiptAck = ReceiptAck(
            contractVersion = value.getString("contractVersion"),
            commandId = value.getString("commandId"),
            contentHash = value.getString("contentHash"),
            statusId = value.getString("statusId"),
            ackThroughSequence = value.getLong("ackThroughSequence"),
        )
    }
}
