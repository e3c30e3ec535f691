/*
 * Keeps damaged reminder data aside instead of losing it or crashing. parseTolerant drops each row
 * whose parse throws and reports it to onBad. recordLedgerRow appends a bad row to a JSON-lines
 * file in the quarantine directory, keyed by payload hash to avoid duplicates and capped in size.
 * migrateDirectTerminalResidue moves older residue files into that same directory.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

internal object ThreeEndReminderResidueQuarantine {
    const val DIRECTORY = "three_end/reminder_residue_quarantine_v1"
    const val LEDGER_ROWS_FILE = "ledger_rows_v1.jsonl"
    /**
     * Once the ledger file holds this many lines, new rows are refused.
     */
    private const val MAX_LEDGER_ROWS = 500
    const val LOG_TAG = "ThreeEndReminder"

    fun directory(context: Context): File {
        val base = File(context.applicationContext.filesDir, DIRECTORY)
        base.mkdirs()
        return base
    }

    fun <R, E> parseTolerant(
        rows: List<R>,
        parse: (R) -> E,
        onBad: (R, Throwable) -> Unit
    ): List<E> =
        rows.mapNotNull { raw ->
            try {
                parse(raw)
            } catch (error: Exception) {
                // Wrapped so that a failing callback cannot stop the remaining rows from being
                // parsed.
                runCatching { onBad(raw, error) }
                null
            }
        }

    fun recordLedgerRow(context: Context, identity: String, state: String, payload: String, error: Throwable): Boolean =
        runCatching {
            val file = File(directory(context), LEDGER_ROWS_FILE)
            val digest = sha256(payload)
            val existing = if (file.exists()) file.readLines() else emptyList()
            // Skip payloads already quarantined and stop once the ledger is full.
            if (existing.any { """"payloadSha256":"$digest"""" in it } || existing.size >= MAX_LEDGER_ROWS) {
                return false
            }
            val record = JSONObject()
                .put("quarantinedAtMillis", System.currentTimeMillis())
                .put("identity", identity)
                .put("state", state)
                .put("code", ThreeEndLoginBindingCleanup.safeCode(error))
                .put("payloadSha256", digest)
                .put("payload", payload)
                .toString()
            file.appendText(record + "\n")
            Log.w(LOG_TAG, "ledger_row_quarantined code=${ThreeEndLoginBindingCleanup.safeCode(error)} state=$state")
            true
        }.getOrDefault(false)

    fun migrateDirectTerminalResidue(context: Context) {
        runCatching {
            val old = File(context.applicationContext.filesDir, "three_end/reminder_series_quarantine_v1")
            // Only regular files prefixed direct_terminal_ are moved. If the old directory is
            // missing, listFiles returns null and nothing happens.
            old.listFiles { file -> file.isFile && file.name.startsWith("direct_terminal_") }?.forEach { file ->
                file.renameTo(File(directory(context), file.name))
            }
        }
    }

    /**
     * Lowercase hex, two characters per byte, so always 64 characters.
     */
    fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
