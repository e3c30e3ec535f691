/*
 * Turns a JSON session file placed in the app's private files directory into a stored client
 * session. run first refreshes a device id hash file. It then reads the input, passes its text to
 * parse, and saves the session only on Parsed.Ok, logging any rejection or exception. The input is
 * removed afterwards in every case. parse checks fields in a fixed order and returns the first
 * failing reason.
 */
package com.zalvato.threeendapp.controlled

import android.content.Context
import android.util.Log
import com.zalvato.threeendapp.core.ThreeEndAuthorityOrigin
import com.zalvato.threeendapp.core.ThreeEndReminderExecutionReceiptDispatcher
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import java.io.File
import java.time.OffsetDateTime
import org.json.JSONObject

/**
 * One-shot import of a provisioned user session from a file in the app's private files
 * directory. The input file is consumed by every run, whether or not the import succeeds.
 */
object ThreeEndProvisionedSessionImport {
    private const val TAG = "ThreeEndD40Import"

    /**
     * Both names are resolved against filesDir, so the input and the hash file live in app-private
     * storage.
     */
    const val INPUT_NAME = "d40_provisioned_session.json"
    const val DEVICE_HASH_NAME = "d40_device_id_hash.txt"
    const val FORMAT = "d40-provisioned-session-v1"
    /**
     * Used only when loginId is absent or not a string; a present but blank loginId is kept, trims
     * to empty, and is rejected.
     */
    const val DEFAULT_LOGIN_ID = "d40-test"
    private const val CLIENT_ROLE = "user"
    private const val MAX_LOGIN_ID_LENGTH = 80

    /**
     * Outcome of parse: Ok carries a ready session, and Rejected carries a short reason code that
     * run only logs.
     */
    sealed class Parsed {
        data class Ok(val session: ThreeEndSession) : Parsed()
        data class Rejected(val reason: String) : Parsed()
    }

    fun parse(raw: String, expectedOrigin: String, now: OffsetDateTime): Parsed {
        val root = try {
            JSONObject(raw)
        } catch (e: Exception) {
            return Parsed.Rejected("json_invalid")
        }
        if (parseText(root, "format") != FORMAT) return Parsed.Rejected("format_mismatch")
        val token = parseText(root, "token")?.takeIf { it.isNotBlank() }
            ?: return Parsed.Rejected("token_missing")
        val userId = parseText(root, "userId")?.takeIf { it.isNotBlank() }
            ?: return Parsed.Rejected("user_missing")
        // Only the client role passes, and the stored session takes CLIENT_ROLE rather than the
        // input's text.
        if (parseText(root, "role") != CLIENT_ROLE) return Parsed.Rejected("role_not_client")
        val canonicalOrigin = try {
            // Both a missing origin and one that canonical throws on are rejections; the
            // comparison below uses canonical forms on both sides.
            ThreeEndAuthorityOrigin.canonical(parseText(root, "origin") ?: return Parsed.Rejected("origin_missing"))
        } catch (e: Exception) {
            return Parsed.Rejected("origin_invalid")
        }
        if (canonicalOrigin != ThreeEndAuthorityOrigin.canonical(expectedOrigin)) {
            return Parsed.Rejected("origin_mismatch")
        }
        val expiryText = parseText(root, "expiresAt") ?: return Parsed.Rejected("expiry_missing")
        val expiresAt = try {
            OffsetDateTime.parse(expiryText)
        } catch (e: Exception) {
            return Parsed.Rejected("expiry_invalid")
        }
        // An expiry equal to now counts as expired, so expiresAt 10:00 with now 10:00 is rejected.
        if (!expiresAt.isAfter(now)) return Parsed.Rejected("expired")

        // Trimming precedes the length check, so " abc " is stored as "abc"; an 80-character id
        // passes and an 81-character one fails.
        val loginId = (parseText(root, "loginId") ?: DEFAULT_LOGIN_ID).trim()
        if (loginId.isEmpty() || loginId.length > MAX_LOGIN_ID_LENGTH) {
            return Parsed.Rejected("login_id_invalid")
        }

        // The session keeps the original expiry text rather than the parsed value, and it always
        // has untilStopped false.
        return Parsed.Ok(
            ThreeEndSession(
                baseUrl = canonicalOrigin,
                userId = userId,
                role = CLIENT_ROLE,
                token = token,
                expiresAt = expiryText,
                untilStopped = false,
                loginId = loginId,
            ),
        )
    }

    /** Returns the field's value if it is present and a string, otherwise null. */
    private fun parseText(root: JSONObject, name: String): String? {
        // JSON numbers, booleans, objects and JSON null fail the String check, so they read as
        // absent.
        if (!root.has(name) || root.get(name) !is String) return null
        return root.getString(name)
    }

    /**
     * Writes this device's id hash to private storage, then imports the provisioned session
     * file if one is present and removes it.
     */
    fun run(context: Context) {
        val appContext = context.applicationContext
        try {
            // Failure here must not stop the import below.
            writeDeviceHash(appContext)
        } catch (e: Exception) {
            Log.w(TAG, "device_hash_write_failed")
        }

        val input = File(appContext.filesDir, INPUT_NAME)
        // With no file there is nothing to import or delete, but the hash write above has still
        // run.
        if (!input.isFile) return

        try {
            val raw = input.readText(Charsets.UTF_8)
            when (
                val parsed = parse(
                    raw = raw,
                    expectedOrigin = "https://api.threeend.example",
                    now = OffsetDateTime.now(),
                )
            ) {
                is Parsed.Ok -> {
                    // save is reached only on Ok, so a rejected file causes no write to the store
                    // in this run.
                    ThreeEndSessionStore(appContext).save(parsed.session)
                    Log.i(TAG, "imported user=${parsed.session.userId}")
                }
                is Parsed.Rejected -> Log.w(TAG, "rejected:${parsed.reason}")
            }
        } catch (e: Exception) {
            // This catches read failures and anything thrown by save, and it logs only the
            // exception's class name.
            Log.w(TAG, "import_failed:${e.javaClass.simpleName}")
        } finally {
            // The input is single-use: delete it, or blank it if it cannot be deleted.
            if (!input.delete()) {
                // A blanked file fails parse as json_invalid on the next run and is deleted or
                // blanked again.
                runCatching { input.writeText("") }
                Log.w(TAG, "input_delete_failed")
            }
        }
    }

    private fun writeDeviceHash(app: Context) {
        val hash = ThreeEndReminderExecutionReceiptDispatcher.deviceIdHash(app)
        val out = File(app.filesDir, DEVICE_HASH_NAME)
        // The comparison trims the stored text, so the trailing newline written below does not
        // force a rewrite on every run.
        if (!out.isFile || out.readText(Charsets.UTF_8).trim() != hash) {
            out.writeText("$hash\n", Charsets.UTF_8)
        }
    }
}
