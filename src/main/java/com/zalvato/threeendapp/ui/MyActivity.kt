/*
 * Builds the "My" hub screen, which shows the login state and links to the account,
 * info-directory, location-settings and reminder-watch features. onCreate binds the views, reads
 * the profile-setup flag from the launching intent, styles the screen, wires the click handlers,
 * attaches the bottom navigation and renders. renderLocalState runs on every create and resume: it
 * reloads the stored session, treats an expired one as absent, and switches the texts and the info
 * button's enablement. The status TextView holds one message at a time, and each show call or
 * render overwrites it.
 */
package com.zalvato.threeendapp.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.core.ThreeEndReminderWatch
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import com.zalvato.threeendapp.core.isExpired
import com.zalvato.threeendapp.core.location.ThreeEndLocationHooks
import com.zalvato.threeendapp.ui.navigation.ThreeEndNavigation
import com.zalvato.threeendapp.ui.navigation.ThreeEndTopPage
import com.zalvato.threeendapp.ui.tip.ThreeEndTipHeart
import com.zalvato.threeendapp.ui.watchpages.WatchPageCompact

class MyActivity : Activity() {
    /**
     * Assigned in onCreate, as are all the lateinit views, before renderLocalState can read them.
     */
    private lateinit var sessions: ThreeEndSessionStore
    private lateinit var loginAccount: TextView
    private lateinit var accountSummary: TextView
    private lateinit var status: TextView
    private lateinit var loginButton: Button
    private lateinit var personalInfoButton: Button
    private lateinit var reminderWatchButton: Button
    /**
     * Set once in onCreate from the launching intent; it changes the info button's text, the
     * status message and the accent styling.
     */
    private var profileSetupRequired = false

    companion object {
        /**
         * Intent extra key; if a caller leaves it out, the flag reads as false.
         */
        const val EXTRA_PROFILE_SETUP_REQUIRED = "profileSetupRequired"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThreeEndTipHeart.install(this)
        setContentView(R.layout.activity_my)
        sessions = ThreeEndSessionStore(applicationContext)

        loginAccount = findViewById(R.id.tvMyLoginAccount)
        accountSummary = findViewById(R.id.tvMyAccountSummary)
        status = findViewById(R.id.tvMyHubStatus)
        loginButton = findViewById(R.id.btnMyLogin)
        personalInfoButton = findViewById(R.id.btnMyArchive)
        reminderWatchButton = findViewById(R.id.btnMyReminderWatch)
        // Must come before applyTheme, which reads this flag to decide on the accent style.
        profileSetupRequired = intent.getBooleanExtra(EXTRA_PROFILE_SETUP_REQUIRED, false)
        applyTheme()

        loginButton.setOnClickListener { open(AccountActivity::class.java) }

        personalInfoButton.setOnClickListener { openPersonalInfoDirectory() }
        reminderWatchButton.setOnClickListener { toggleReminderWatch() }

        // This button has no field, so it is styled here; applyTheme only styles the three button
        // fields.
        findViewById<Button>(R.id.btnMyLocationSettings).apply {
            styleButton(this)
            setOnClickListener { ThreeEndLocationHooks.openSettings(this@MyActivity) }
        }

        ThreeEndNavigation.attach(
            findViewById<ViewGroup>(R.id.threeEndBottomNavHost),
            this,
            ThreeEndTopPage.MY,
            true,
        )
        // On first launch this and onResume both render, which only repeats the text updates and
        // the ensure call.
        renderLocalState()

        WatchPageCompact.install(this)
    }

    override fun onResume() {
        super.onResume()
        // Re-rendering on resume picks up logins, logouts or expiry that happened in another
        // screen.
        renderLocalState()
    }

    /**
     * Uses the same rule as renderLocalState: a stored but expired session counts as no session.
     */
    private fun validSession(): Boolean {
        val session = sessions.load()
        return session != null && !session.isExpired()
    }

    private fun renderLocalState() {
        val session = sessions.load()?.takeIf { !it.isExpired() }
        // Runs before the branch, so the watch button text updates whether or not anyone is logged
        // in.
        renderReminderWatch(session != null)
        if (session == null) {
            loginAccount.text = "账号：尚未登录"
            accountSummary.text = "登录状态：尚未登录\n登录后可录入信息和接收能量数据。"
            loginButton.text = "登录 / 注册"
            personalInfoButton.text = "信息（目录 / 新建 / 资料录入，登录后使用）"
            setEnabled(personalInfoButton, false)
            show("请先登录账号。信息目录尚未启用。")
        } else {
            // A blank loginId is shown as a placeholder instead of an empty account name.
            val account = session.loginId.ifBlank { "重新登录后显示" }
            loginAccount.text = "账号：$account"
            accountSummary.text = "登录状态：已登录"
            loginButton.text = "账号管理 / 切换账号"
            personalInfoButton.text = if (profileSetupRequired) {
                "信息（请从目录新建并完成资料录入）"
            } else {
                "信息（目录 / 新建 / 资料录入）"
            }
            setEnabled(personalInfoButton, true)
            // This replaces whatever message was shown before, including one from requireLogin.
            show(if (profileSetupRequired) "请完成资料并保存；保存时会同时提交开通。" else "信息目录已可使用。")
        }
    }

    private fun toggleReminderWatch() {
        // Flips the stored flag that isEnabled reads back.
        val next = !ThreeEndReminderWatch.isEnabled(this)
        ThreeEndReminderWatch.setEnabled(this, next)
        // Rendering before show matters: renderLocalState writes its own status message, so
        // reversing the order would hide the toggle message.
        renderLocalState()
        show(
            if (next) {
                "提醒值守已开启：通知栏常驻一条「提醒值守中」，锁屏时也会按时接收提醒。"
            } else {
                "提醒值守已关闭：只有打开 App 时才会接收提醒。"
            },
        )
    }

    private fun renderReminderWatch(loggedIn: Boolean) {
        val enabled = ThreeEndReminderWatch.isEnabled(this)
        reminderWatchButton.text = if (enabled) {
            "提醒值守：已开（点此关闭）"
        } else {
            "提醒值守：已关（点此开启）"
        }
        // The watch service is only kept running while a valid session exists.
        if (enabled && loggedIn) {
            // Called on each create and resume while both conditions hold, not only when the
            // setting is toggled.
            ThreeEndReminderWatch.ensure(this)
        }
    }

    /**
     * The message is overwritten when this screen resumes and renders again.
     */
    private fun requireLogin(action: String) {
        show("$action：请先登录账号。")
        open(AccountActivity::class.java)
    }

    private fun openPersonalInfoDirectory() {
        // The session is checked again on click because it can expire after the last render left
        // the button enabled.
        if (!validSession()) {
            requireLogin("查看信息")
            return
        }
        startActivity(Intent(this, MyInfoActivity::class.java))
    }

    private fun open(destination: Class<out Activity>) {
        startActivity(Intent(this, destination))
    }

    private fun show(message: String) {
        status.text = message
    }

    private fun setEnabled(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        // Disabled buttons stay visible but are dimmed to 0.52 alpha.
        button.alpha = if (enabled) 1.0f else 0.52f
    }

    private fun applyTheme() {
        window.statusBarColor = Color.rgb(8, 15, 28)
        window.navigationBarColor = Color.rgb(5, 10, 19)
        findViewById<View>(R.id.myHubRoot).background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.rgb(13, 28, 52), Color.rgb(8, 20, 39), Color.rgb(7, 17, 33)),
        )
        findViewById<View>(R.id.layoutMyHubHero).background = panel(Color.rgb(14, 31, 53), Color.rgb(45, 71, 101))
        findViewById<View>(R.id.layoutMyAccountCard).background = panel(Color.rgb(10, 24, 43), Color.rgb(38, 63, 91))
        findViewById<View>(R.id.layoutMyOptionCard).background = panel(Color.rgb(10, 24, 43), Color.rgb(38, 63, 91))
        status.background = panel(Color.rgb(13, 30, 51), Color.rgb(42, 67, 96))
        listOf(loginButton, personalInfoButton, reminderWatchButton).forEach { styleButton(it) }
        // Runs after the common styling so the accent colours replace the defaults.
        if (profileSetupRequired) {
            styleButton(personalInfoButton, accent = true)
        }
    }

    private fun styleButton(button: Button, accent: Boolean = false) {
        button.isAllCaps = false
        button.minHeight = dp(44)
        button.textSize = 14f
        button.letterSpacing = 0.01f
        button.setTextColor(if (accent) Color.rgb(255, 177, 88) else Color.rgb(222, 232, 244))
        button.background = panel(Color.rgb(18, 38, 63), if (accent) Color.rgb(184, 111, 42) else Color.rgb(50, 78, 108), radius = 13)
    }

    /**
     * The radius and the 1 dp stroke are converted to pixels for the current screen density.
     */
    private fun panel(fill: Int, stroke: Int, radius: Int = 18): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fill)
            cornerRadius = dp(radius).toFloat()
            setStroke(dp(1), stroke)
        }
    }

    /**
     * Rounds to the nearest pixel; for example, at density 2.75, dp(44) = 44 × 2.75 + 0.5 = 121.5,
     * which truncates to 121.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
