/*
 * Decides at launch where the app goes. With no unexpired session and no retained user it shows a
 * sign-in button. Otherwise it opens the energy screen at once and works out the real destination
 * on a single background thread. A retained user without a bearer only has local flame2 proofs
 * read. A valid session has its account status fetched with retries, and the result replaces the
 * task with the account, profile or energy screen, or falls back to offline packages if the call
 * fails. Every background result carries a generation number and an arbiter route ticket and is
 * dropped on the UI thread unless both are still current.
 */
package com.zalvato.threeendapp.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.core.ThreeEndAccountStatus
import com.zalvato.threeendapp.core.ThreeEndApiException
import com.zalvato.threeendapp.core.ThreeEndEstablishedReminderRuntime
import com.zalvato.threeendapp.core.ThreeEndGatewayProvider
import com.zalvato.threeendapp.core.isExpired
import com.zalvato.threeendapp.core.ThreeEndOfflineExecutionGate
import com.zalvato.threeendapp.core.ThreeEndOfflinePackageAvailability
import com.zalvato.threeendapp.core.ThreeEndOfflinePackageAvailabilityReader
import com.zalvato.threeendapp.core.ThreeEndReminderWatch
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import com.zalvato.threeendapp.core.ThreeEndStartupStatusRetry
import com.zalvato.threeendapp.core.ThreeEndStartupTrace
import com.zalvato.threeendapp.core.ThreeEndStrongReminderCard
import com.zalvato.threeendapp.ui.flame2.AwakeFlame2Activity
import com.zalvato.threeendapp.ui.flame2.WatchActivity

import java.util.concurrent.Executors

class MainActivity : Activity() {
    private lateinit var sessions: ThreeEndSessionStore
    private lateinit var startupRoot: View
    private lateinit var status: TextView
    private lateinit var action: Button
    /**
     * Set first in onDestroy and read from the worker thread, so retries, network waits and the
     * offline fallback stop once the activity is gone.
     */
    @Volatile private var destroyed = false
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Bumped by every route start, every replaceTask and onDestroy. A background result whose
     * captured value no longer equals it is discarded, and only the owner of the latest value
     * clears busy.
     */
    @Volatile private var generation = 0
    /**
     * True while the energy screen was launched over this activity before routing finished.
     * replaceTask and showAction use it to choose between keeping that screen and bringing this
     * one back.
     */
    private var energyShownFirst = false
    /**
     * Stops onResume from starting a second route while a background request is still in flight.
     */
    private var busy = false
    /**
     * Set by showAction when it relaunches this activity over the energy screen, so the resulting
     * onResume keeps the button instead of routing again.
     */
    private var skipNextResumeRoute = false
    /**
     * False after showEnergyFirst means another activity, the energy screen, covers this one.
     */
    private var resumedNow = false
    /**
     * Ticket of the latest route call, compared with the captured ticket so an older route's
     * result cannot commit.
     */
    @Volatile private var activeRouteTicket = 0L
    /**
     * Created on first use, which happens on the worker thread inside statusWithTransientRetry.
     */
    private val gateway by lazy {
        ThreeEndGatewayProvider.create(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.rgb(8, 15, 28)
        window.navigationBarColor = Color.rgb(5, 10, 19)
        setContentView(R.layout.activity_main)
        sessions = ThreeEndSessionStore(applicationContext)
        startupRoot = findViewById(R.id.startupRoot)
        status = findViewById(R.id.tvStartupStatus)
        action = findViewById(R.id.btnStartupAction)
        // The single button either restarts routing or opens account onboarding, depending on its
        // current label.
        action.setOnClickListener { handleAction() }
    }

    override fun onResume() {
        super.onResume()
        resumedNow = true
        // Coming back here after the energy screen was opened first, so the startup views that
        // showEnergyFirst hid are revealed again.
        if (energyShownFirst) {
            energyShownFirst = false
            startupRoot.visibility = View.VISIBLE
        }
        ThreeEndReminderWatch.ensure(this)
        ThreeEndStrongReminderCard.markViewed(this)
        // This resume comes from showAction's own relaunch, which already set the visible state,
        // and routing now would start over.
        if (skipNextResumeRoute) {
            skipNextResumeRoute = false
            return
        }
        if (!busy) route()
    }

    override fun onPause() {
        resumedNow = false
        super.onPause()
    }

    // Opens the energy screen immediately while the startup route is still being resolved.
    private fun showEnergyFirst(reason: String): Boolean {
        val destination = energyDestination()
        // INVISIBLE rather than GONE keeps the layout in place for when showAction or onResume
        // reveals it.
        startupRoot.visibility = View.INVISIBLE
        energyShownFirst = true
        Log.i("ThreeEndRoute", "main_energy_first:$reason")
        startActivity(
            Intent(this, destination)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        )
        overridePendingTransition(0, 0)
        // Callers branch on this value to choose between showing the status text and hiding it.
        return true
    }

    private fun route() {
        // A fresh ticket from the arbiter makes any earlier route's pending result stale.
        val routeTicket = ThreeEndStartupRouteArbiter.begin()
        activeRouteTicket = routeTicket
        val storedSession = sessions.load()
        // An expired session is handled the same as having no session at all.
        val loaded = storedSession?.takeUnless { it.isExpired() }
        if (loaded == null) {
            if (storedSession != null) {
                // Removes the stored session only if it is still the one just loaded, so a login
                // written meanwhile survives.
                sessions.clearSessionIfMatches(storedSession)
            }
            // A user id can stay bound locally without a usable bearer. With none bound, sign-in
            // is the only option.
            val retainedUserId = sessions.authorityBinding()?.userId
            if (retainedUserId == null) {
                showAction("", "登录 / 注册")
                return
            }
            busy = true
            action.visibility = View.GONE
            val retainedEnergyShown = showEnergyFirst("retained_without_bearer")
            if (!retainedEnergyShown) {
                status.visibility = View.VISIBLE
                status.text = "正在读取本地数据……"
            } else {
                status.visibility = View.GONE
            }
            // Captured for the staleness check when the worker's result reaches the UI thread.
            val request = ++generation
            worker.execute {
                // Reading local flame2 proofs touches storage, so it runs on the worker rather
                // than the UI thread.
                val proofs = ThreeEndOfflinePackageAvailabilityReader
                    .readFlame2(applicationContext, retainedUserId)
                val availability = ThreeEndOfflinePackageAvailability(flame2 = proofs)
                runOnUiThread {
                    if (!isCurrent(request, routeTicket)) {
                        // When generation has moved on, a newer route owns busy, so only the
                        // latest request may clear it.
                        if (request == generation) busy = false
                        return@runOnUiThread
                    }
                    busy = false
                    if (availability.flame2.usable) {
                        // Usable proofs let the energy screen run offline. The gate is told the
                        // server is unavailable before the screen is committed with a notice that
                        // the credential expired and new packages are paused.
                        ThreeEndOfflineExecutionGate.markServerUnavailable(
                            availability
                        )
                        replaceTask(
                            energyDestination(),
                            Intent().putExtra(
                                "serverUnavailableNotice",
                                "登录凭证已到期，新包暂停更新；${availability.notice()}"
                            ),
                            "retained_active_without_bearer"
                        )
                    } else {
                        // Without usable proofs the retained user has to sign in again.
                        showAction("", "登录 / 注册")
                    }
                }
            }
            return
        }
        busy = true
        action.visibility = View.GONE
        val validEnergyShown = showEnergyFirst("valid_session")
        if (!validEnergyShown) {
            status.visibility = View.VISIBLE
            status.text = "正在确认账号信息……"
        } else {
            status.visibility = View.GONE
        }
        // Same capture as the retained path. Here the result is checked against both this number
        // and the session loaded above.
        val request = ++generation
        worker.execute {
            ThreeEndStartupTrace.stage("main_status_begin")
            // Errors left after the retries land in onFailure. onSuccess and onFailure both run on
            // the worker thread.
            runCatching { statusWithTransientRetry(loaded) }
                .onSuccess { account ->
                    ThreeEndStartupTrace.stage("main_status_done")
                    // Flame2 counts as usable only for an enabled account that is either not
                    // approved or lacks the current profile schema, and only when local proofs are
                    // usable. For example, approved with the schema saved gives false without
                    // reading storage, because && stops early.
                    val flame2Usable = account.userStatus != "disabled" && (
                        account.accessApplication?.state != "approved" ||
                            !account.profileSetup.currentSchemaSaved
                    ) && ThreeEndOfflinePackageAvailabilityReader
                        .readFlame2(applicationContext, loaded.userId)
                        .usable
                    runOnUiThread {
                        // The stored session must still be unexpired with the same baseUrl, userId
                        // and token. A logout or re-login while the request ran discards this
                        // result. A disabled account's session was already revoked by status().
                        if (!isCurrent(request, routeTicket) ||
                            account.userStatus != "disabled" && !isCurrent(request, loaded, routeTicket)
                        ) {
                            if (request == generation) busy = false
                            return@runOnUiThread
                        }
                        if (account.userStatus == "disabled") {
                            sessions.revokeDisabledAccountIfMatches(loaded)
                            busy = false
                            showAction(
                                "账号已停用，请联系管理员。",
                                "账号登录"
                            )
                            return@runOnUiThread
                        }
                        busy = false
                        // ThreeEndStartupRoutePolicy picks one of three destinations from the
                        // flame2 flag, approval and saved schema. Each branch replaces the whole
                        // task.
                        when (ThreeEndStartupRoutePolicy.decide(
                            flame2Usable,
                            account.accessApplication
                                ?.state == "approved",
                            account.profileSetup.currentSchemaSaved
                        )) {
                            ThreeEndStartupDestination.ACCOUNT -> replaceTask(
                                AccountActivity::class.java,
                                Intent().putExtra("onboarding", true),
                                "account_onboarding_required"
                            )
                            ThreeEndStartupDestination.PROFILE -> replaceTask(
                                MyActivity::class.java,
                                Intent().putExtra(
                                    "profileSetupRequired",
                                    true
                                ),
                                "profile_setup_required"
                            )
                            // The named reason argument lets extras keep its empty default.
                            ThreeEndStartupDestination.ENERGY -> replaceTask(
                                energyDestination(),
                                reason = "valid_active_or_profile"
                            )
                        }
                    }
                }
                .onFailure { error ->
                    if (error is ThreeEndApiException && error.statusCode == 401) {
                        // A 401 means the server rejected the token, so the matching stored
                        // session is cleared and sign-in is offered.
                        runOnUiThread {
                            if (!isCurrent(request, loaded, routeTicket)) {
                                if (request == generation) busy = false
                                return@runOnUiThread
                            }
                            busy = false
                            sessions.clearSessionIfMatches(loaded)
                            showAction("登录已失效，请重新登录。", "登录 / 注册")
                        }
                    } else if (error.message == "account_disabled") {
                        // A failure whose message is account_disabled is handled like a disabled
                        // status in the success path.
                        runOnUiThread {
                            if (!isCurrent(request, loaded, routeTicket)) {
                                if (request == generation) busy = false
                                return@runOnUiThread
                            }
                            busy = false
                            sessions.revokeDisabledAccountIfMatches(loaded)
                            showAction("账号已停用，请联系管理员。", "账号登录")
                        }
                    } else {
                        // Every other failure while the activity is alive is treated as the server
                        // being unavailable. Usable flame2 proofs are preferred, and otherwise the
                        // full package read is used.
                        if (destroyed) return@onFailure
                        // These reads and the gate update run on the worker before the UI-thread
                        // check, so they take effect even if the result is later discarded.
                        val flame2Available = ThreeEndOfflinePackageAvailabilityReader
                            .readFlame2(applicationContext, loaded.userId)
                        val availability = if (flame2Available.usable) {
                            ThreeEndOfflinePackageAvailability(flame2Available)
                        } else {
                            ThreeEndOfflinePackageAvailabilityReader.read(
                                applicationContext,
                                loaded.userId
                            )
                        }
                        ThreeEndOfflineExecutionGate.markServerUnavailable(availability)
                        // With nothing usable offline, pending reminders are cancelled, and errors
                        // from that cancellation are ignored.
                        if (!availability.usable) runCatching {
                            ThreeEndEstablishedReminderRuntime.cancelPendingAndRetainTerminal(applicationContext)
                        }
                        runOnUiThread {
                            if (!isCurrent(request, loaded, routeTicket)) {
                                if (request == generation) busy = false
                                return@runOnUiThread
                            }
                            busy = false
                            if (availability.usable) {
                                // Besides the notice, a boolean extra tells the destination this
                                // start came from the server-unavailable path.
                                replaceTask(
                                    energyDestination(),
                                    Intent()
                                        .putExtra(
                                            "serverUnavailableNotice",
                                            availability.notice()
                                        )
                                        .putExtra(
                                            "com.zalvato.threeendapp.extra.WATCH_STARTUP_SERVER_UNAVAILABLE",
                                            true
                                        ),
                                    reason = "retained_active_server_unavailable"
                                )
                            } else {
                                // The label set here is the one handleAction compares against to
                                // call route again instead of opening the account screen.
                                showAction(availability.notice(), "重试")
                            }
                        }
                    }
                }
        }
    }

    // Retries the status call while the retry policy yields a delay, waiting for a network in between.
    private fun statusWithTransientRetry(session: ThreeEndSession): ThreeEndAccountStatus {
        // Elapsed time is measured from the first attempt, so the retry policy sees both the
        // failure count and the total time spent.
        val startedAt = SystemClock.elapsedRealtime()
        var failed = 0
        while (true) {
            try {
                return gateway.account.status(session)
            } catch (error: Exception) {
                // Counts attempts made so far, reaching 1 on the first exception.
                failed++
                val elapsed = SystemClock.elapsedRealtime() - startedAt
                val delay = ThreeEndStartupStatusRetry.nextDelayMs(failed, elapsed, error)
                // No delay means the policy gave up, and the last error is rethrown to route's
                // onFailure.
                if (delay == null || destroyed) {
                    throw error
                }
                Log.i(
                    "ThreeEndRoute",
                    "main_status_retry:$failed:${error.javaClass.simpleName}:${error.message}"
                )
                // shutdownNow in onDestroy interrupts this sleep, which throws
                // InterruptedException out of the method. Route's failure path then stops because
                // destroyed is already set.
                Thread.sleep(delay)
                // After the delay, waits up to five seconds for a connected network before the
                // next attempt.
                awaitDefaultNetwork(5000L)
                if (destroyed) {
                    throw error
                }
            }
        }
    }

    /**
     * Polls every 250 ms until the active network reports internet capability, the deadline passes
     * or the activity is destroyed. With maxMs 5000 that is about 20 polls. It returns at once if
     * no ConnectivityManager is available.
     */
    private fun awaitDefaultNetwork(maxMs: Long) {
        val connectivity = getSystemService(ConnectivityManager::class.java) ?: return
        val deadline = SystemClock.elapsedRealtime() + maxMs
        while (!destroyed && SystemClock.elapsedRealtime() < deadline) {
            // A failing capability query counts as ready, so the caller moves on to its next
            // attempt rather than waiting out the deadline.
            val ready = runCatching {
                val network = connectivity.activeNetwork
                network != null &&
                    connectivity.getNetworkCapabilities(network)
                        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ==
                    true
            }.getOrDefault(true)
            if (ready) return
            Thread.sleep(250)
        }
    }

    private fun handleAction() {
        // Compares the visible label, so the retry path depends on the exact text showAction set.
        if (action.text.toString() == "重试") route()
        else replaceTask(
            AccountActivity::class.java,
            Intent().putExtra("onboarding", true),
            "user_requested_account"
        )
    }

    private fun showAction(message: String, label: String) {
        // If the energy screen was opened over this activity, relaunching with CLEAR_TOP and
        // SINGLE_TOP removes the screen above and reuses this instance. skipNextResumeRoute keeps
        // the following onResume from routing.
        if (energyShownFirst) {
            energyShownFirst = false
            skipNextResumeRoute = true
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_NO_ANIMATION
                    )
            )
            overridePendingTransition(0, 0)
        }
        startupRoot.visibility = View.VISIBLE
        status.text = message
        // Empty messages, as in the sign-in cases, hide the status line.
        status.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        action.text = label
        action.visibility = View.VISIBLE
    }

    /**
     * A result is current only if the activity is alive, no newer request or route has started
     * here, and the arbiter still holds this ticket.
     */
    private fun isCurrent(request: Int, routeTicket: Long) =
        !destroyed &&
            request == generation &&
            activeRouteTicket == routeTicket &&
            ThreeEndStartupRouteArbiter.isCurrent(routeTicket)

    /**
     * Also requires the stored, unexpired session to match the one the request used in baseUrl,
     * userId and token.
     */
    private fun isCurrent(request: Int, session: ThreeEndSession, routeTicket: Long) =
        isCurrent(request, routeTicket) && run {
            val current = sessions.load()?.takeUnless { it.isExpired() }
            current != null &&
                current.baseUrl == session.baseUrl &&
                current.userId == session.userId &&
                current.token == session.token
        }

    /**
     * Decided anew on each call, so replaceTask compares against the choice made at commit time.
     */
    private fun energyDestination(): Class<out Activity> =
        if (WatchActivity.shouldUse(applicationContext)) WatchActivity::class.java
        else AwakeFlame2Activity::class.java

    private fun replaceTask(
        destination: Class<out Activity>,
        extras: Intent = Intent(),
        reason: String = "startup_route"
    ) {
        // Bumping generation first makes any result still in flight stale once the task is being
        // replaced.
        generation++
        // The energy screen is already on top: only re-deliver it when there are extras to pass.
        if (energyShownFirst && destination == energyDestination() && !resumedNow) {
            energyShownFirst = false
            Log.i("ThreeEndRoute", "main_commit_keep:${destination.simpleName}:$reason")
            // CLEAR_TOP with SINGLE_TOP hands the extras to the energy instance already on top
            // instead of creating a new one.
            val bundle = extras.extras
            if (bundle != null && !bundle.isEmpty) {
                startActivity(
                    extras.setClass(this, destination)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_NO_ANIMATION
                        )
                )
                overridePendingTransition(0, 0)
            }
            // This activity finishes either way, leaving the energy screen as the visible one.
            finish()
            overridePendingTransition(0, 0)
            return
        }
        energyShownFirst = false
        Log.i("ThreeEndRoute", "main_commit:${destination.simpleName}:$reason")
        // NEW_TASK with CLEAR_TASK drops every activity in the task, including an energy screen
        // opened first, before starting the destination.
        startActivity(
            extras.setClass(this, destination)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
        )
        finish()
    }

    override fun onDestroy() {
        // destroyed is set before shutdownNow interrupts the worker, so the interrupted code sees
        // it and stops. The generation bump makes results already queued on the UI thread stale.
        destroyed = true
        generation++
        worker.shutdownNow()
        super.onDestroy()
    }
}
