/*
 * Starts MainActivity directly and checks where it sends the user for each session state. With no
 * session it offers "登录 / 注册", which opens AccountActivity in onboarding mode. With a registered
 * but unapproved session it opens AwakeFlame2Activity at once and then AccountActivity. An
 * approved account gets its flame2 data ready from the launcher alone. Sessions come from
 * signedIn, which registers through the gateway and saves the result. standIn calls change that
 * account on the server before MainActivity starts, so its check meets an expired token or a
 * disabled account and must clear the session.
 */
package com.zalvato.threeendapp.account

import android.widget.Button
import android.widget.TextView
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.ThreeEndTestHost
import com.zalvato.threeendapp.core.ThreeEndGatewayProvider
import com.zalvato.threeendapp.core.ThreeEndReminderWatch
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import com.zalvato.threeendapp.ui.AccountActivity
import com.zalvato.threeendapp.ui.MainActivity
import com.zalvato.threeendapp.ui.flame2.AwakeFlame2Activity
import com.zalvato.threeendapp.ui.flame2.AwakeFlame2DataBridge
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher's startup route (behind the controlled-install check: the test starts MainActivity). */
@RunWith(RobolectricTestRunner::class)
class ThreeEndStartupRouteTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sessions get() = ThreeEndSessionStore(app)

    @Before
    fun setUp() = ThreeEndTestHost.prepare()

    @Test
    fun withoutSessionOffersLoginThatOpensAccountOnboarding() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val action = main.findViewById<Button>(R.id.btnStartupAction)
        assertEquals("登录 / 注册", action.text.toString())
        action.performClick()
        // The shadow application hands back the intent the click started.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("onboarding", false))
        // The launcher finishes itself once it hands off to the account screen.
        assertTrue(main.isFinishing)
    }

    @Test
    fun validSessionOpensEnergyFirstThenRoutesByStatus() {
        signedIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // AwakeFlame2Activity is started during setup(), before any status check has come back.
        assertEquals(AwakeFlame2Activity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // Waits for the launcher to finish; because the energy intent was taken at the line above,
        // the next recorded intent is the route chosen by status.
        settleUntil("the startup route", { main.findViewById<TextView>(R.id.tvStartupStatus).text.toString() }) { main.isFinishing }
        // Not yet approved: the account screen, for the access application.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("onboarding", false))
    }

    @Test
    fun approvedAccountGetsItsEnergyDataFromTheLauncherAlone() {
        ThreeEndReminderWatch.setEnabled(app, false)
        ThreeEndTestHost.signInWithApprovedProfile("start-" + UUID.randomUUID().toString().take(8))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Only MainActivity was launched, so the bridge can become ready only through the
        // launcher's own loading; until polls until it does.
        ThreeEndTestHost.until { AwakeFlame2DataBridge.read(app).ready }
    }

    @Test
    fun refusedSessionIsDroppedWithTheLoginAgainNotice() {
        // signedIn returns the login id, which names the account in the standIn path.
        standIn("/standin/accounts/${signedIn()}/expire-tokens")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = main.findViewById<TextView>(R.id.tvStartupStatus)
        // Waits for the exact notice shown when the stored token is refused with 401.
        settleUntil("the 401 notice", { status.text.toString() }) { status.text.toString() == "登录已失效，请重新登录。" }
        assertEquals("登录 / 注册", main.findViewById<Button>(R.id.btnStartupAction).text.toString())
        assertNull(sessions.load())
    }

    @Test
    fun disabledAccountIsRevokedWithItsNotice() {
        standIn("/standin/accounts/${signedIn()}/disable")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = main.findViewById<TextView>(R.id.tvStartupStatus)
        settleUntil("the disabled notice", { status.text.toString() }) { status.text.toString() == "账号已停用，请联系管理员。" }
        // A disabled account gets a different button label from the expired-token case.
        assertEquals("账号登录", main.findViewById<Button>(R.id.btnStartupAction).text.toString())
        assertNull(sessions.load())
        // Besides the session, the last user id is cleared to an empty string.
        assertEquals("", sessions.lastUserId())
    }

    /**
     * Saves the session returned by registration and returns the login id, not the session.
     */
    private fun signedIn(): String {
        val loginId = "start-" + UUID.randomUUID().toString().take(8)
        sessions.save(ThreeEndGatewayProvider.create(app).account.register(ORIGIN, loginId, "secret-pass"))
        return loginId
    }
}
