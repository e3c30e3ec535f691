package com.zalvato.threeendapp.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.core.AccountLoginHistoryStore
import com.zalvato.threeendapp.core.ThreeEndAccountStatus
import com.zalvato.threeendapp.core.ThreeEndGatewayProvider
import com.zalvato.threeendapp.core.ThreeEndOfflinePackageAvailabilityReader
import com.zalvato.threeendapp.core.ThreeEndOfflineRetry
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import com.zalvato.threeendapp.core.ThreeEndStatusWording
import com.zalvato.threeendapp.core.isExpired
import com.zalvato.threeendapp.core.threeEndErrorText
import com.zalvato.threeendapp.ui.flame2.AwakeFlame2Activity
import com.zalvato.threeendapp.ui.flame2.WatchActivity
import java.util.concurrent.Executors

/**
 * Login, registration, logout and the access application. With the onboarding extra, a login that
 * leaves the account usable routes onward as MainActivity does.
 */
class AccountActivity : Activity() {
    private lateinit var sessions: ThreeEndSessionStore
    private lateinit var history: AccountLoginHistoryStore
    private lateinit var serverUrl: EditText
    private lateinit var loginId: EditText
    private lateinit var password: EditText
    private lateinit var passwordConfirm: EditText
    private lateinit var loginTab: TextView
    private lateinit var registerTab: TextView
    private lateinit var loginButton: Button
    private lateinit var registerButton: Button
    private lateinit var status: TextView
    private val worker = Executors.newSingleThreadExecutor()
    @Volatile private var destroyed = false
    /**
     * Touched only on the UI thread; set while a request runs so a second tap starts nothing.
     */
    private var busy = false
    private val gateway by lazy {
        ThreeEndGatewayProvider.create(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.rgb(8, 15, 28)
        window.navigationBarColor = Color.rgb(5, 10, 19)
        setContentView(R.layout.activity_account)
        sessions = ThreeEndSessionStore(applicationContext)
        history = AccountLoginHistoryStore(applicationContext)
        serverUrl = findViewById(R.id.etServerUrl)
        loginId = findViewById(R.id.etLoginId)
        password = findViewById(R.id.etPassword)
        passwordConfirm = findViewById(R.id.etPasswordConfirm)
        loginTab = findViewById(R.id.tvTabLogin)
        registerTab = findViewById(R.id.tvTabRegister)
        loginButton = findViewById(R.id.btnLoginAccount)
        registerButton = findViewById(R.id.btnRegisterAccount)
        status = findViewById(R.id.tvAccountStatus)
        serverUrl.setText(sessions.lastBaseUrl().ifBlank { gateway.account.defaultBaseUrl })
        loginTab.setOnClickListener { selectTab(register = false) }
        registerTab.setOnClickListener { selectTab(register = true) }
        loginButton.setOnClickListener { authenticate(register = false) }
        registerButton.setOnClickListener { authenticate(register = true) }
        findViewById<Button>(R.id.btnLogoutAccount).setOnClickListener { logout() }
        findViewById<Button>(R.id.btnApplyAccess).setOnClickListener { applyAccess() }
        findViewById<Button>(R.id.btnLoginHistory).setOnClickListener { showLoginHistory() }
        selectTab(register = false)
        val session = currentSession()
        status.text = if (session == null) "尚未登录。" else "已登录：${session.loginId}"
    }

    override fun onResume() {
        super.onResume()
        ThreeEndOfflineRetry.onForeground(this)
    }

    private fun selectTab(register: Boolean) {
        passwordConfirm.visibility = if (register) View.VISIBLE else View.GONE
        registerButton.visibility = if (register) View.VISIBLE else View.GONE
        loginButton.visibility = if (register) View.GONE else View.VISIBLE
        registerTab.setTextColor(if (register) Color.rgb(255, 164, 69) else Color.rgb(142, 163, 188))
        loginTab.setTextColor(if (register) Color.rgb(142, 163, 188) else Color.rgb(255, 164, 69))
    }

    private fun currentSession(): ThreeEndSession? = sessions.load()?.takeUnless { it.isExpired() }

    private fun authenticate(register: Boolean) {
        val baseUrl = serverUrl.text.toString().trim()
        val id = loginId.text.toString().trim()
        val secret = password.text.toString()
        if (id.isEmpty() || secret.isEmpty()) {
            show("请输入账号和密码。")
            return
        }
        if (register && secret != passwordConfirm.text.toString()) {
            show("两次输入的密码不一致。")
            return
        }
        runRequest(if (register) "正在注册……" else "正在登录……", {
            val session = if (register) {
                gateway.account.register(baseUrl, id, secret)
            } else {
                gateway.account.login(baseUrl, id, secret)
            }
            sessions.save(session)
            history.remember(session.baseUrl, id)
            onward(session)
        }) { next ->
            password.setText("")
            passwordConfirm.setText("")
            next()
        }
    }

    private fun logout() {
        val session = currentSession()
        if (session == null) {
            show("尚未登录。")
            return
        }
        runRequest("正在退出登录……", {
            // The local account state is cleared even when the server cannot be told.
            runCatching { gateway.account.logout(session) }
            sessions.clear()
        }) { show("已退出登录。") }
    }

    private fun applyAccess() {
        val session = currentSession()
        if (session == null) {
            show("请先登录账号。")
            return
        }
        runRequest("正在申请开通……", {
            val application = try {
                gateway.account.applyAccess(session)
            } catch (error: Exception) {
                ThreeEndOfflineRetry.recordAccessReviewIfOffline(applicationContext, session.userId, error)
                throw error
            }
            ThreeEndOfflineRetry.clearAfterSuccess(applicationContext, ThreeEndOfflineRetry.Kind.ACCESS_REVIEW)
            val wording = ThreeEndStatusWording.withReason(application.state, application.note)
            if (application.state == "approved") onward(session) else ({ show(wording) })
        }) { next -> next() }
    }

    /**
     * Runs on the worker: reads the account status and returns the UI step that shows it or,
     * with the onboarding extra, opens the screen ThreeEndStartupRoutePolicy picks.
     */
    private fun onward(session: ThreeEndSession): () -> Unit {
        val account = runCatching { gateway.account.status(session) }
            .getOrElse { error -> return { show("已登录：${session.loginId}\n${error.threeEndErrorText()}") } }
        val approved = account.accessApplication?.state == "approved"
        val flame2Usable = account.userStatus != "disabled" && (!approved || !account.profileSetup.currentSchemaSaved) &&
            ThreeEndOfflinePackageAvailabilityReader.readFlame2(applicationContext, session.userId).usable
        val destination = ThreeEndStartupRoutePolicy.decide(flame2Usable, approved, account.profileSetup.currentSchemaSaved)
        return {
            if (!intent.getBooleanExtra("onboarding", false) || destination == ThreeEndStartupDestination.ACCOUNT) {
                show(describe(session, account))
            } else if (destination == ThreeEndStartupDestination.PROFILE) {
                replaceTask(MyActivity::class.java, Intent().putExtra(MyActivity.EXTRA_PROFILE_SETUP_REQUIRED, true))
            } else {
                replaceTask(if (WatchActivity.shouldUse(applicationContext)) WatchActivity::class.java else AwakeFlame2Activity::class.java)
            }
        }
    }

    private fun describe(session: ThreeEndSession, account: ThreeEndAccountStatus): String =
        "已登录：${session.loginId}\n开通状态：" +
            ThreeEndStatusWording.withReason(account.accessApplication?.state, account.accessApplication?.note)

    private fun showLoginHistory() {
        val ids = runCatching { history.list(serverUrl.text.toString().trim()) }.getOrDefault(emptyList())
        if (ids.isEmpty()) {
            show("暂无登录记录。")
            return
        }
        Flame2DialogStyle.show(
            Flame2DialogStyle.builder(this)
                .setTitle("登录记录")
                .setItems(ids.toTypedArray()) { _, which -> loginId.setText(ids[which]) }
                .create()
        )
    }

    private fun <T> runRequest(progress: String, work: () -> T, done: (T) -> Unit) {
        if (busy) return
        busy = true
        show(progress)
        worker.execute {
            val result = runCatching(work)
            runOnUiThread {
                if (destroyed) return@runOnUiThread
                busy = false
                result.onSuccess(done).onFailure { show(it.threeEndErrorText()) }
            }
        }
    }

    private fun replaceTask(destination: Class<out Activity>, extras: Intent = Intent()) {
        startActivity(
            extras.setClass(this, destination)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    private fun show(message: String) {
        status.text = message
    }

    override fun onDestroy() {
        destroyed = true
        worker.shutdownNow()
        super.onDestroy()
    }
}
