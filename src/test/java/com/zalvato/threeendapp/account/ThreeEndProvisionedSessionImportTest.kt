/*
 * Writes a provisioning JSON file into filesDir under INPUT_NAME, runs
 * ThreeEndProvisionedSessionImport.run, then checks that the file is gone and what the session
 * store holds. A session issued by a real registration is stored as issued, except that its login
 * id becomes DEFAULT_LOGIN_ID. A session that has already expired leaves the store empty, and the
 * file is deleted in both cases.
 */
package com.zalvato.threeendapp.account

import com.zalvato.threeendapp.ThreeEndTestHost
import com.zalvato.threeendapp.controlled.ThreeEndProvisionedSessionImport
import com.zalvato.threeendapp.core.ThreeEndGatewayProvider
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import java.io.File
import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The provisioned-session import that the controlled application runs after its install check. */
@RunWith(RobolectricTestRunner::class)
class ThreeEndProvisionedSessionImportTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds the File afresh from filesDir and the fixed input name.
     */
    private val input get() = File(app.filesDir, ThreeEndProvisionedSessionImport.INPUT_NAME)

    @Before
    fun setUp() = ThreeEndTestHost.prepare()

    @Test
    fun importsAProvisionedSessionAndConsumesTheFile() {
        // A real registration supplies a token, user id and expiry that the server accepts.
        val issued = ThreeEndGatewayProvider.create(app).account
            .register(ORIGIN, "d40-" + UUID.randomUUID().toString().take(8), "secret-pass")
        provision(issued.token, issued.userId, issued.expiresAt)
        ThreeEndProvisionedSessionImport.run(app)
        assertFalse(input.exists())
        // copy() changes only the login id, so every other field of the stored session must equal
        // the issued one.
        assertEquals(issued.copy(loginId = ThreeEndProvisionedSessionImport.DEFAULT_LOGIN_ID), ThreeEndSessionStore(app).load())
    }

    @Test
    fun rejectsAnExpiredSessionAndStillConsumesTheFile() {
        // OffsetDateTime.toString gives ISO-8601 with an offset, here one minute in the past.
        provision("token", "u_expired", OffsetDateTime.now().minusMinutes(1).toString())
        ThreeEndProvisionedSessionImport.run(app)
        assertFalse(input.exists())
        assertNull(ThreeEndSessionStore(app).load())
    }

    /**
     * Writes the fields the import reads: format, token, userId, role "user", origin and
     * expiresAt.
     */
    private fun provision(token: String, userId: String, expiresAt: String) {
        input.writeText(
            JSONObject()
                .put("format", ThreeEndProvisionedSessionImport.FORMAT)
                .put("token", token)
                .put("userId", userId)
                .put("role", "user")
                .put("origin", ORIGIN)
                .put("expiresAt", expiresAt)
                .toString(),
        )
    }
}
