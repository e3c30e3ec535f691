/*
 * Reports the device location to a server while the process has a started activity, and keeps
 * location settings in step between local storage and the server. An activity-lifecycle tracker
 * counts started activities. The first start runs a foreground check, arms a main-thread tick
 * aligned to minute boundaries and, at higher precision levels, a movement listener; the last stop
 * removes both. Ticks, foreground entry and other fix() callers obtain one location that goes to
 * accept(), while movement updates and manual fixes go straight to accept(). accept() stores the
 * fix in shared preferences and queues one POST on a single background thread, so install() must
 * run before any tick fires because the tick reads the application set there.
 */
package com.zalvato.threeendapp.core.location

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.zalvato.threeendapp.core.ThreeEndApiClient
import com.zalvato.threeendapp.core.ThreeEndApiException
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import com.zalvato.threeendapp.core.isExpired
import com.zalvato.threeendapp.ui.location.ThreeEndLocationSettingsActivity
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Geo2 controller: app-process singleton for client location reports.
 *
 * Foreground-scoped: a started-activity counter drives a tick runnable
 * aligned to real minute boundaries.
 *
 * Lifecycle:
 *  - install: register Tracker, wire [ThreeEndLocationHooks] (manual fix +
 *    open settings), reconcile the travel service.
 *  - foreground enter / minute tick → fix(); movement / manual fix → accept().
 *  - accept(): at most one fix per minute; each accepted fix is one POST.
 *  - Precision level 3+ while foreground → LocationManager listener
 *    (60 s / 100 m).
 *
 * Debug file: filesDir/geo2_location.log.
 */
object ThreeEndLocationAutomation {
    // -- Lifecycle / plumbing ------------------------------------------------

    private const val TAG = "C483Geo2"
    /**
     * Preference file holding the fix state, the 429 backoff deadline and the reported count;
     * state(), updateState() and report() all read it.
     */
    private const val STATE_PREFS = "three_end_client_location_state_v1"
    /**
     * The log file is cut to this many most recent lines on every write.
     */
    private const val LOG_LINES = 300
    private const val FIX_TIMEOUT_MS = 30_000L
    /**
     * After a 429 response, reports are dropped until this many milliseconds have passed.
     */
    private const val RATE_LIMIT_BACKOFF_MS = 30_000L
    /**
     * Minimum gap between non-forced settings pulls, measured on the elapsed-realtime clock.
     */
    private const val SETTINGS_PULL_SPACING_MS = 60_000L

    /**
     * Makes install() run once; later calls return at once.
     */
    private val installed = AtomicBoolean(false)
    /**
     * Set while a one-shot fix is in flight, so overlapping fix() calls are dropped rather than
     * queued.
     */
    private val fixing = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread, so settings syncs and reports run one at a time in submit order and
     * never keep the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "three-end-geo2").apply { isDaemon = true }
    }

    /**
     * Set by install(); tickRunnable reads it, so no tick may be scheduled before install().
     */
    private lateinit var app: Application

    /**
     * Count of started activities, changed only by Tracker; volatile so other threads read the
     * latest value.
     */
    @Volatile
    private var started = 0

    /**
     * Elapsed-realtime of the last settings pull attempt; zero lets the next non-forced pull run
     * at once.
     */
    @Volatile
    private var lastSettingsPullAt = 0L

    /** True while at least one activity of the process is started. */
    val isForeground: Boolean
        get() = started > 0

    fun install(application: Application) {
        if (!installed.compareAndSet(false, true)) return
        app = application
        // Manual fixes bypass fix() and go straight to accept(), so they still obey the
        // one-per-minute limit.
        ThreeEndLocationHooks.onManualFix = { context, location ->
            accept(context, location, setOf(ThreeEndLocationTriggerPolicy.Reason.MANUAL))
        }
        // A non-activity context has no task to start into, so NEW_TASK is added.
        ThreeEndLocationHooks.onOpenSettings = { context ->
            val intent = Intent(context, ThreeEndLocationSettingsActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        application.registerActivityLifecycleCallbacks(Tracker)
        // Posted rather than called, so the reconcile runs on the main thread after install
        // returns.
        main.post { ThreeEndTravelModeService.reconcile(application) }
    }

    // -- Settings ------------------------------------------------------------

    fun currentUserId(context: Context): String? =
        ThreeEndSessionStore(context.applicationContext).load()?.takeUnless { it.isExpired() }?.userId

    /**
     * Settings are keyed by the current user id, which is null when there is no session or it has
     * expired.
     */
    fun settings(context: Context): ThreeEndLocationSettings =
        ThreeEndLocationSettingsStore(context).load(currentUserId(context))

    /**
     * Save user edits. Local write is synchronous (UI feedback), server push
     * is async.
     */
    fun saveSettings(context: Context, value: ThreeEndLocationSettings) {
        val app = context.applicationContext
        // Written before the log line and applySettings so both see the new value; the push then
        // runs forced so the pull spacing cannot skip it.
        ThreeEndLocationSettingsStore(app).saveLocal(currentUserId(app), value)
        log(app, "settings_saved ${ThreeEndLocationSettings.toWire(settings(app))}")
        applySettings(app)
        io.execute { syncSettings(app, force = true) }
    }

    /**
     * Re-arms the tick and rebuilds the movement listener only while foreground, but always
     * reconciles the travel service; posted because the handler callbacks and the listener are
     * managed on the main thread.
     */
    fun applySettings(context: Context) {
        val app = context.applicationContext
        main.post {
            if (isForeground) {
                scheduleTick(app)
                updateMoveListener(app)
            }
            ThreeEndTravelModeService.reconcile(app)
        }
    }

    /**
     * Pushes local edits when the store reports them dirty, otherwise pulls and keeps the newer of
     * the remote and local copies.
     */
    fun syncSettings(context: Context, force: Boolean) {
        val app = context.applicationContext
        val now = SystemClock.elapsedRealtime()
        // Example: a non-forced call 20 s after the last pull returns here, while one 60 s after
        // it proceeds.
        if (!force && now - lastSettingsPullAt < SETTINGS_PULL_SPACING_MS) return
        // Stamped before the session check, so a call with no session still uses up the spacing
        // window.
        lastSettingsPullAt = now
        val session = validSession(app) ?: return
        val store = ThreeEndLocationSettingsStore(app)
        val client = ThreeEndApiClient(session.baseUrl)
        try {
            val local = store.load(session.userId)
            if (store.isDirty(session.userId)) {
                // Local edits are pending: push them.
                val body = JSONObject()
                    .put("contractVersion", "c483-client-location-settings-v1")
                    .put("settings", ThreeEndLocationSettings.toWire(local))
                val saved = ThreeEndLocationSettings.fromWire(
                    client.saveClientLocationSettings(session.token, body).optJSONObject("settings"),
                )
                // If the reply has no parsable settings, the local copy is stored as the server
                // copy instead.
                store.saveFromServer(session.userId, saved ?: local)
                log(app, "settings_pushed ok")
            } else {
                val remote = ThreeEndLocationSettings.fromWire(
                    client.fetchClientLocationSettings(session.token).optJSONObject("settings"),
                )
                if (remote == null) {
                    // No remote settings: re-save local and sync again.
                    store.saveLocal(session.userId, local, local.updatedAtMs.takeIf { it > 0 } ?: System.currentTimeMillis())
                    lastSettingsPullAt = 0L
                    return syncSettings(app, force = true)
                }
                // Ties go to the server: equal timestamps store the remote copy.
                if (remote.updatedAtMs >= local.updatedAtMs) {
                    store.saveFromServer(session.userId, remote)
                }
                log(app, "settings_pulled level=${remote.precisionLevel} freq=${remote.frequencyMinutes}")
            }
            // Reached on both the push and pull paths, so the main thread picks up a changed
            // frequency or precision.
            applySettings(app)
        } catch (error: ThreeEndApiException) {
            // Failures are only logged and no retry is scheduled; the next foreground entry or
            // save starts another sync.
            log(app, "settings_sync_failed ${error.statusCode} ${error.message}")
        } catch (error: Exception) {
            log(app, "settings_sync_failed ${error.javaClass.simpleName}")
        }
    }

    // -- Triggers ------------------------------------------------------------

    private fun onForeground(ctx: Context) {
        val now = System.currentTimeMillis()
        // Resets the tick baseline so the first tick measures from foreground entry, not from
        // before the app went to background.
        lastTickMs = now
        val settings = settings(ctx)
        val state = state(ctx)
        // The policy decides from the settings, stored state and current time which reasons, if
        // any, call for a fix on entry.
        val reasons = ThreeEndLocationTriggerPolicy.onForegroundEnter(settings, state, now, ZoneId.systemDefault())
        // Marks scheduled coverage up to now whether or not a fix is taken.
        updateState(ctx) { it.copy(scheduledCoveredUntilMs = now) }
        if (reasons.isNotEmpty()) fix(ctx, reasons)
        scheduleTick(ctx)
        updateMoveListener(ctx)
        // Non-forced, so repeated foreground entries within a minute pull settings at most once.
        io.execute { syncSettings(ctx, force = false) }
    }

    /**
     * Runs when the last started activity stops, so no tick or listener remains in background.
     */
    private fun onBackground(ctx: Context) {
        main.removeCallbacks(tickRunnable)
        stopMoveListener(ctx)
        updateState(ctx) { it.copy(scheduledCoveredUntilMs = System.currentTimeMillis()) }
    }

    private fun scheduleTick(ctx: Context) {
        // Any pending tick is removed first, so repeated calls never leave two ticks queued.
        main.removeCallbacks(tickRunnable)
        if (!isForeground || !settings(ctx).autoLocate) return
        // Align to the next real minute boundary (+2 s slack).
        val now = System.currentTimeMillis()
        // Example: 45 000 ms into the current minute gives 60 000 - 45 000 + 2 000 = 17 000 ms,
        // firing 2 s after the next minute starts.
        val delay = 60_000L - (now % 60_000L) + 2_000L
        main.postDelayed(tickRunnable, delay)
    }

    @Volatile
    private var lastTickMs = 0L

    /**
     * Uses the application saved by install rather than a captured context.
     */
    private val tickRunnable = Runnable {
        tick(app)
    }

    private fun tick(ctx: Context) {
        if (!isForeground) return
        val now = System.currentTimeMillis()
        val settings = settings(ctx)
        val state = state(ctx)
        // The policy gets the previous tick time and now, so it sees the whole span since the last
        // tick.
        val reasons = ThreeEndLocationTriggerPolicy.onForegroundTick(settings, state, lastTickMs, now, ZoneId.systemDefault())
        lastTickMs = now
        updateState(ctx) { current -> current.copy(scheduledCoveredUntilMs = now) }
        if (reasons.isNotEmpty()) fix(ctx, reasons)
        // Re-arms itself each time; the chain ends when the app leaves foreground or autoLocate is
        // off.
        scheduleTick(ctx)
    }

    // -- Foreground movement listener (60 s / 100 m) -------------------------

    private var moveListener: LocationListener? = null

    /**
     * Always removes the old listener first, so at most one is registered.
     */
    private fun updateMoveListener(ctx: Context) {
        stopMoveListener(ctx)
        val settings = settings(ctx)
        // Only autoLocate with precision level 3 or above gets a listener.
        if (!isForeground || !settings.autoLocate || settings.precisionLevel < 3) return
        // No listener while traveling.
        val now = System.currentTimeMillis()
        if (settings.travelActive(now)) return
        // A missing permission, location service or provider leaves no listener and raises no
        // error.
        if (!ThreeEndOneShotLocation.hasForegroundPermission(ctx)) return
        val manager = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val provider = ThreeEndOneShotLocation.preferredProvider(manager) ?: return
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                onMovement(ctx, location, foreground = true)
            }

            @Suppress("DEPRECATION")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        // If registration throws, moveListener stays null, so stopMoveListener has nothing to
        // remove.
        runCatching {
            // Updates arrive on the main looper no more often than every 60 s and only after 100 m
            // of movement.
            manager.requestLocationUpdates(
                provider,
                60_000L,
                100f,
                listener,
                Looper.getMainLooper(),
            )
        }.onSuccess { moveListener = listener }
    }

    private fun stopMoveListener(ctx: Context) {
        val listener = moveListener ?: return
        // Cleared before the manager lookup, so a failed lookup still forgets the listener.
        moveListener = null
        val manager = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        runCatching { manager.removeUpdates(listener) }
    }

    /**
     * Distance is measured from the last stored fix; with no stored fix it is null and the policy
     * decides without it. A null reason ends the call with no report.
     */
    fun onMovement(context: Context, location: Location, foreground: Boolean) {
        val ctx = context.applicationContext
        val now = System.currentTimeMillis()
        val state = state(ctx)
        val distance = if (state.lastFixLat != null && state.lastFixLon != null) {
            ThreeEndLocationTriggerPolicy.distanceMeters(
                state.lastFixLat, state.lastFixLon, location.latitude, location.longitude,
            )
        } else {
            null
        }
        val reason = ThreeEndLocationTriggerPolicy.movementReason(settings(ctx), state, foreground, distance, now)
            ?: return
        // The listener already hands us a fix: report it directly instead of
        // requesting a new one.
        accept(ctx, location, setOf(reason))
    }

    // -- Fix + report --------------------------------------------------------

    /** Single-shot fix, then report (one attempt, no retry). */
    fun fix(context: Context, reasons: Set<ThreeEndLocationTriggerPolicy.Reason>) {
        val app = context.applicationContext
        // Only one fix runs at a time; a call while one is pending is dropped, not queued.
        if (!fixing.compareAndSet(false, true)) return
        main.post {
            // The callback clears the flag before reporting, so a new fix may start as soon as
            // this one ends.
            val started = ThreeEndOneShotLocation.request(app, FIX_TIMEOUT_MS, { location, failure ->
                fixing.set(false)
                if (location == null) {
                    log(app, "fix_failed ${reasons.joinToString(",") { it.wire }} $failure")
                } else {
                    accept(app, location, reasons)
                }
            }, true)
            // A request that did not start releases the flag here, so later fix() calls are not
            // blocked.
            if (!started) fixing.set(false)
        }
    }

    /** Record a fix and report it; at most one fix per minute is accepted. */
    @Synchronized
    fun accept(
        context: Context,
        location: Location,
        reasons: Set<ThreeEndLocationTriggerPolicy.Reason>,
    ) {
        // Synchronized so two fixes arriving together cannot both pass the same-minute check
        // before either is stored.
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        val state = state(app)
        // The check uses the stored lastFixAtMs, so a fix that was accepted but whose report later
        // failed still blocks the rest of that minute.
        if (ThreeEndLocationTriggerPolicy.alreadyFixedThisMinute(state, now)) {
            log(app, "skip_same_minute ${reasons.joinToString(",") { it.wire }}")
            return
        }
        // State is written before the report is queued, so the next check sees this fix even while
        // the POST is pending.
        updateState(app) {
            it.copy(
                lastFixAtMs = now,
                lastFixLat = location.latitude,
                lastFixLon = location.longitude,
            )
        }
        // The body is built on the caller's thread; only the JSON is handed to the io thread.
        val body = reportBody(location, now)
        io.execute { report(app, body, reasons) }
    }

    /**
     * Example: a fix stamped eight days before nowMs falls outside the window and is reported with
     * nowMs as its time.
     */
    fun reportBody(location: Location, nowMs: Long): JSONObject {
        // Use the fix's own time unless it is older than a week or more than a
        // minute ahead of now.
        val at = if (location.time in (nowMs - 604_800_000L)..(nowMs + 60_000L)) location.time else nowMs
        val body = JSONObject()
            .put("lat", location.latitude)
            .put("lon", location.longitude)
            .put("at", Instant.ofEpochMilli(at).toString())
            .put("source", ThreeEndOneShotLocation.sourceOf(location))
        // Accuracy is sent only when the fix has one, and is clamped to 0..100000.
        if (location.hasAccuracy()) body.put("accuracy", location.accuracy.toDouble().coerceIn(0.0, 100000.0))
        return body
    }

    private fun report(
        ctx: Context,
        body: JSONObject,
        reasons: Set<ThreeEndLocationTriggerPolicy.Reason>,
    ) {
        val tag = reasons.joinToString(",") { it.wire }
        val prefs = ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The backoff deadline is wall-clock time set after a 429; until it passes, every report
        // is dropped, not deferred.
        if (now < prefs.getLong("rateLimitedUntil", 0L)) {
            log(ctx, "report_skipped_429_backoff $tag")
            return
        }
        // Reports with no unexpired session are dropped and logged.
        val session = validSession(ctx)
        if (session == null) {
            log(ctx, "report_skipped_no_session $tag")
            return
        }
        try {
            ThreeEndApiClient(session.baseUrl).submitClientLocation(session.token, body)
            // The counter rises only on a successful submit.
            prefs.edit().putInt("reportedCount", prefs.getInt("reportedCount", 0) + 1).apply()
            log(ctx, "report_ok $tag ${body.optString("source")} acc=${body.optDouble("accuracy", -1.0).toInt()}")
        } catch (error: ThreeEndApiException) {
            if (error.statusCode == 429) {
                // Only a 429 sets the backoff; other failures are logged and the report is lost.
                prefs.edit().putLong("rateLimitedUntil", now + RATE_LIMIT_BACKOFF_MS).apply()
            }
            log(ctx, "report_failed $tag ${error.statusCode} ${error.message}")
        } catch (error: Exception) {
            log(ctx, "report_failed $tag ${error.javaClass.simpleName}")
        }
    }

    private fun validSession(ctx: Context): ThreeEndSession? =
        ThreeEndSessionStore(ctx).load()?.takeIf { !it.isExpired() }

    // -- State ---------------------------------------------------------------

    fun state(ctx: Context): ThreeEndLocationTriggerPolicy.State {
        // Each field is null when its key is missing, so an absent fix is told apart from one
        // stored as zero.
        val prefs = ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
        return ThreeEndLocationTriggerPolicy.State(
            lastFixAtMs = prefs.stateLong("lastFixAtMs"),
            lastFixLat = prefs.stateDouble("lastFixLat"),
            lastFixLon = prefs.stateDouble("lastFixLon"),
            scheduledCoveredUntilMs = prefs.stateLong("scheduledCoveredUntilMs"),
        )
    }

    /**
     * contains() is needed because getLong has no null default; a stored 0 stays 0 while a missing
     * key gives null.
     */
    private fun SharedPreferences.stateLong(key: String): Long? =
        if (contains(key)) getLong(key, 0L) else null

    /**
     * Doubles are stored as strings because SharedPreferences has no double type; an unparsable
     * string reads as null.
     */
    private fun SharedPreferences.stateDouble(key: String): Double? =
        getString(key, null)?.toDoubleOrNull()

    /**
     * Read-modify-write under the object lock, the same lock accept() and log() hold, so
     * concurrent updates do not overwrite each other.
     */
    @Synchronized
    private fun updateState(
        ctx: Context,
        change: (ThreeEndLocationTriggerPolicy.State) -> ThreeEndLocationTriggerPolicy.State,
    ) {
        val next = change(state(ctx))
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // state() call already sees the change.
        ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit()
            .apply {
                // A null field removes its key, so a later state() read returns null for it.
                next.lastFixAtMs?.let { putLong("lastFixAtMs", it) } ?: remove("lastFixAtMs")
                next.lastFixLat?.let { putString("lastFixLat", it.toString()) } ?: remove("lastFixLat")
                next.lastFixLon?.let { putString("lastFixLon", it.toString()) } ?: remove("lastFixLon")
                next.scheduledCoveredUntilMs?.let { putLong("scheduledCoveredUntilMs", it) }
                    ?: remove("scheduledCoveredUntilMs")
            }
            .apply()
    }

    // -- Debug log (filesDir/geo2_location.log) ------------------------------

    @Synchronized
    fun log(ctx: Context, line: String) {
        // Each call rereads and rewrites the whole file, keeping the last LOG_LINES lines; file
        // errors are swallowed after the logcat line is written.
        Log.i(TAG, line)
        runCatching {
            val file = File(ctx.filesDir, "geo2_location.log")
            val lines = (if (file.isFile) file.readLines() else emptyList()) +
                "${ThreeEndLocationSettings.iso(System.currentTimeMillis())} $line"
            file.writeText(lines.takeLast(LOG_LINES).joinToString("\n", postfix = "\n"))
        }
    }

    // -- Foreground tracker --------------------------------------------------

    private object Tracker : Application.ActivityLifecycleCallbacks {
        /**
         * Only the step from zero to one started activity enters foreground, so switching between
         * activities does not trigger it again.
         */
        override fun onActivityStarted(activity: Activity) {
            started += 1
            if (started == 1) onForeground(activity.applicationContext)
        }

        override fun onActivityStopped(activity: Activity) {
            // Clamped at zero so an unmatched stop cannot make the count negative.
            started = (started - 1).coerceAtLeast(0)
            if (started == 0) onBackground(activity.applicationContext)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: android.os.Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: android.os.Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
