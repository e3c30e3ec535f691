/*
 * parse turns one server JSON instruction into Accepted or Rejected, checking owner, identifiers,
 * hash and validity window against the server time. receipt builds the report for a command in a
 * given ReceiptState, and networkBody serializes it field by field for sending. Receipts take
 * their sequence from the state.
 */
package com.zalvato.threeendapp.core

import java.security.MessageDigest
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Simulation (test) commands the server sets up for a run, and the receipts reported for them.
 * A receipt's requestId is derived from the run, command, content and state, so the same step
 * always yields the same request and is queued once.
 */
object ThreeEndSimulationCommandAdapter {
    data class Command(
        val runId: String,
        val commandId: String,
        val contentHash: String,
        val issuedAtWall: OffsetDateTime,
        val expiresAtWall: OffsetDateTime,
    ) {
        fun displayTitle(): String = "模拟提醒（测试）"

        /**
         * The expiry is shown in the device's time zone as month, day, hour and minute, without a
         * year.
         */
        fun displayBody(): String =
            "服务端模拟测试，不是真实提醒。有效至 ${expiresAtWall.atZoneSameInstant(ZoneId.systemDefault()).format(SHOWN)}"
    }

    sealed class Result {
        data class Accepted(val command: Command) : Result()
        data class Rejected(val reason: String) : Result()
    }

    data class Receipt(
        val runId: String,
        val commandId: String,
        val contentHash: String,
        val sequence: Long,
        val requestId: String,
        val state: ThreeEndSu3CommandAdapter.ReceiptState,
        val occurredAtWall: String,
    ) {
        fun networkBody(): JSONObject = JSONObject()
            .put("runId", runId)
            .put("commandId", commandId)
            .put("contentHash", contentHash)
            .put("sequence", sequence)
            .put("requestId", requestId)
            .put("state", state.name)
            .put("occurredAtWall", occurredAtWall)
    }

    private val SHOWN: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm")
    /**
     * Identifiers are 1 to 192 characters long, begin with a letter or digit, and may then use
     * dot, underscore, colon or hyphen.
     */
    private val ID = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,191}$")
    private val HASH = Regex("^[0-9a-f]{64}$")

    /** One instruction of the server's simulation run; malformed, foreign or expired ones are rejected. */
    fun parse(value: JSONObject, expectedUserId: String, serverNow: OffsetDateTime): Result = runCatching {
        // Ownership is checked first. A command for another user gets the owner reason even if its
        // other fields are malformed, but a missing userId throws and becomes invalid.
        if (value.getString("userId") != expectedUserId) return Result.Rejected("simulation_owner_mismatch")
        val command = Command(
            runId = value.getString("runId").also { require(ID.matches(it)) },
            commandId = value.getString("commandId").also { require(ID.matches(it)) },
            contentHash = value.getString("contentHash").also { require(HASH.matches(it)) },
            issuedAtWall = OffsetDateTime.parse(value.getString("issuedAtWall")),
            expiresAtWall = OffsetDateTime.parse(value.getString("expiresAtWall")),
        )
        if (!command.expiresAtWall.isAfter(command.issuedAtWall)) return Result.Rejected("simulation_command_invalid")
        // A command expiring exactly at serverNow counts as expired.
        if (!command.expiresAtWall.isAfter(serverNow)) return Result.Rejected("simulation_command_expired")
        Result.Accepted(command)
    }.getOrElse { Result.Rejected("simulation_command_invalid") }

    fun receipt(
        runId: String,
        commandId: String,
        contentHash: String,
        state: ThreeEndSu3CommandAdapter.ReceiptState,
        occurredAt: OffsetDateTime,
    ): Receipt = Receipt(
        runId = runId,
        commandId = commandId,
        contentHash = contentHash,
        sequence = state.sequence,
        requestId = "sim_" + MessageDigest.getInstance("SHA-256")
            .digest("$runId|$commandId|$contentHash|${state.name}".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.take(32),
        state = state,
        occurredAtWall = occurredAt.withOffsetSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
    )
}
