/*
 * Drives AccountActivity through its real views under Robolectric, typing into fields and clicking
 * buttons, then checks the status line, the stored session and the next activity the shadow
 * application recorded. Registration, login and logout run off the main thread, so each step waits
 * in settleUntil until the status text or the finishing flag shows the result. Each test builds a
 * new login id from a random UUID, so registrations never reuse an id that is already taken. The
 * last test writes a login-history layout straight into preferences and reads it back through
 * AccountLoginHistoryStore.
 */
package com.zalvato.threeendapp.account

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.ThreeEndTestHost
import com.zalvato.threeendapp.core.AccountLoginHistoryStore
import com.zalvato.threeendapp.core.ThreeEndApiClient
import com.zalvato.threeendapp.core.ThreeEndApiException
import com.zalvato.threeendapp.core.ThreeEndGatewayProvider
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import com.zalvato.threeendapp.ui.AccountActivity
import com.zalvato.threeendapp.ui.MyActivity
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Login, registration, logout and the access application, through AccountActivity's views. */
@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use builds a new ThreeEndSessionStore and load() reads what the activity
     * has persisted by then.
     */
    private val sessions get() = ThreeEndSessionStore(app)

    @Before
    fun setUp() = ThreeEndTestHost.prepare()

    @Test
    fun registerChecksTheConfirmationThenOnboardsThroughTheAccessApplication() {
        // take(8) keeps the first eight characters of the UUID, giving ids such as "reg-1a2b3c4d".
        val loginId = "reg-" + UUID.randomUUID().toString().take(8)
        val account = open(Intent().putExtra("onboarding", true))
        // With the onboarding extra set, the server field must already hold ORIGIN.
        assertEquals(ORIGIN, account.text(R.id.etServerUrl))
        account.click(R.id.tvTabRegister)
        account.type(R.id.etLoginId, loginId)
        account.type(R.id.etPassword, "secret-pass")
        // The confirmation differs from the password only in its last letter, so the activity must
        // refuse it itself and save no session.
        account.type(R.id.etPasswordConfirm, "secret-pasz")
        account.click(R.id.btnRegisterAccount)
        assertEquals("两次输入的密码不一致。", account.text(R.id.tvAccountStatus))
        assertNull(sessions.load())

        // Only the confirmation is retyped; the id and password fields keep their earlier text.
        account.type(R.id.etPasswordConfirm, "secret-pass")
        account.click(R.id.btnRegisterAccount)
        // Registration is done once the status line starts with "已登录"; the shown lambda puts the
        // current status into the timeout message.
        settleUntil("the registration", { account.text(R.id.tvAccountStatus) }) { account.text(R.id.tvAccountStatus).startsWith("已登录") }
        // Not approved yet, so onboarding stays here.
        assertEquals("已登录：$loginId\n开通状态：未提交", account.text(R.id.tvAccountStatus))
        assertEquals(loginId, sessions.load()?.loginId)

        // Approved at once, with no saved profile: onward to the profile setup.
        account.click(R.id.btnApplyAccess)
        // Finishing the activity marks that the onboarding route has started the next screen.
        settleUntil("the onboarding route", { account.text(R.id.tvAccountStatus) }) { account.isFinishing }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MyActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra(MyActivity.EXTRA_PROFILE_SETUP_REQUIRED, false))
        // The recorded intent is built into a real MyActivity, so the hub must read the same
        // session and show the setup prompt.
        val hub = Robolectric.buildActivity(MyActivity::class.java, next).setup().get()
        assertEquals("账号：$loginId", hub.text(R.id.tvMyLoginAccount))
        assertEquals("请完成资料并保存；保存时会同时提交开通。", hub.text(R.id.tvMyHubStatus))
    }

    @Test
    fun loginRefusesAWrongPasswordThenLogsInAndOut() {
        val loginId = "login-" + UUID.randomUUID().toString().take(8)
        // The account is registered through the gateway rather than the screen, so the activity
        // starts with no session of its own and the login path is tested on its own.
        ThreeEndGatewayProvider.create(app).account.register(ORIGIN, loginId, "secret-pass")
        val account = open(Intent())
        account.type(R.id.etLoginId, loginId)
        account.type(R.id.etPassword, "wrong-pass")
        account.click(R.id.btnLoginAccount)
        settleUntil("the refusal", { account.text(R.id.tvAccountStatus) }) { account.text(R.id.tvAccountStatus) == "账号或密码不正确。" }
        assertNull(sessions.load())

        account.type(R.id.etPassword, "secret-pass")
        account.click(R.id.btnLoginAccount)
        settleUntil("the login", { account.text(R.id.tvAccountStatus) }) { account.text(R.id.tvAccountStatus).startsWith("已登录：$loginId") }
        // The token is kept so that after logout the server itself can be asked whether it still
        // accepts it.
        val session = sessions.load()!!
        // The login history offers the id again.
        account.type(R.id.etLoginId, "")
        account.click(R.id.btnLoginHistory)
        // The id that just logged in must be the first item in the history dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(loginId, account.text(R.id.etLoginId))

        account.click(R.id.btnLogoutAccount)
        settleUntil("the logout") { account.text(R.id.tvAccountStatus) == "已退出登录。" }
        assertNull(sessions.load())
        // Logout must also revoke the token on the server: a direct status call with the old token
        // has to fail with 401.
        try {
            ThreeEndApiClient(ORIGIN).status(session.token)
            fail("the server still takes the token")
        } catch (error: ThreeEndApiException) {
            assertEquals(401, error.statusCode)
        }
    }

    @Test
    fun legacyHistoryUnderTwoSpellingsOfTheOriginKeepsItsFirstEight() {
        val first = (1..8).map { "legacy-$it" }
        // commit() writes at once, so the store sees this JSON, which maps ORIGIN to legacy-1 …
        // legacy-8 and ORIGIN with a trailing slash to legacy-9.
        app.getSharedPreferences("three_end_login_history_v1", 0).edit().putString(
            "accounts_by_server",
            JSONObject().put(ORIGIN, JSONArray(first)).put("$ORIGIN/", JSONArray(listOf("legacy-9"))).toString(),
        ).commit()
        // The two spellings count as one origin, and of the nine ids only the first eight come
        // back, in order.
        assertEquals(first, AccountLoginHistoryStore(app).list(ORIGIN))
    }

    /**
     * setClass aims the bare intent at AccountActivity; setup() runs it through create, start and
     * resume.
     */
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(AccountActivity::class.java, intent.setClass(app, AccountActivity::class.java)).setup().get()

    private fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    private fun Activity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    /**
     * Looked up as TextView so the same helper clicks both buttons and plain text tabs.
     */
    private fun Activity.click(id: Int) {
        findViewById<TextView>(id).performClick()
    }
}
