/*
 * Calls the shared ThreeEndApiClient from ThreeEndTestHost directly, with no screens, through a
 * full account lifecycle and its failures. Each failure must arrive as a ThreeEndApiException
 * whose statusCode is the HTTP status and whose message is the server's error code. standIn posts
 * change the account on the server between calls, expiring its tokens or disabling it.
 */
package com.zalvato.threeendapp.api

import com.zalvato.threeendapp.ThreeEndTestHost
import com.zalvato.threeendapp.ThreeEndTestHost.api
import com.zalvato.threeendapp.core.ThreeEndApiException
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThreeEndApiClientAccountTest {

    @Before
    fun setUp() = ThreeEndTestHost.prepare()

    @Test
    fun registerLoginStatusLogout() {
        val loginId = "acc-" + UUID.randomUUID().toString().take(8)
        val registered = api.register(loginId, "secret-pass")
        val session = api.login(loginId, "secret-pass")
        assertEquals(registered.userId, session.userId)
        assertEquals("https://api.threeend.example", session.baseUrl)
        assertEquals("user", session.role)

        val status = api.status(session.token)
        assertEquals("active", status.userStatus)
        // A new account has no access application and has not saved the current profile schema.
        assertNull(status.accessApplication)
        assertFalse(status.profileSetup.currentSchemaSaved)
        // The access application is approved at once and shows up in the next status call.
        assertEquals("approved", api.applyAccess(session.token).state)
        assertEquals("approved", api.status(session.token).accessApplication?.state)

        api.logout(session.token)
        // After logout the same token gets 401 authentication_required.
        assertApiError(401, "authentication_required") { api.status(session.token) }
    }

    @Test
    fun errorsCarryTheServerCodes() {
        val loginId = "err-" + UUID.randomUUID().toString().take(8)
        api.register(loginId, "secret-pass")
        assertApiError(409, "login_id_taken") { api.register(loginId, "other-pass") }
        assertApiError(401, "invalid_credentials") { api.login(loginId, "wrong-pass") }

        val session = api.login(loginId, "secret-pass")
        // Expiring the tokens refuses the existing session, while a new login below still
        // succeeds.
        standIn("/standin/accounts/$loginId/expire-tokens")
        assertApiError(401, "authentication_required") { api.status(session.token) }

        val fresh = api.login(loginId, "secret-pass")
        standIn("/standin/accounts/$loginId/disable")
        // A disabled account's token still answers status, reporting "disabled", but a new login
        // is refused with 403.
        assertEquals("disabled", api.status(fresh.token).userStatus)
        assertApiError(403, "account_disabled") { api.login(loginId, "secret-pass") }
    }

    /**
     * fail() throws AssertionError, not ThreeEndApiException, so a call that does not throw
     * escapes the catch and fails the test.
     */
    private fun assertApiError(status: Int, code: String, call: () -> Unit) {
        try {
            call()
            fail("expected $status $code")
        } catch (error: ThreeEndApiException) {
            assertEquals(status, error.statusCode)
            assertEquals(code, error.message)
        }
    }

    private fun standIn(path: String) {
        ThreeEndTestHost.standIn("POST", path)
    }
}
