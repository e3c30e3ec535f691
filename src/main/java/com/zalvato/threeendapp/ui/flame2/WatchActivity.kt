/*
 * Shows the watch's energy face: a ViewFlipper holding the local flame view and the preposed group
 * page, plus a loading panel, a page-dot line with a link arrow, a feedback bell and a panel menu.
 * onCreate builds the views and starts load(). load() runs both exports on one background thread
 * and posts the result back to the main Handler. There the frames are published to
 * WatchFlameLiveStore, the group page is shown and render() runs. While the activity is resumed, a
 * ticker calls render() every second; render() redraws from OfflineFlame2Snapshot and starts a new
 * load once the exported frames run out. Touches reach a fling detector before any view, and the
 * detector turns the pages.
 */
package com.zalvato.threeendapp.ui.flame2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import com.zalvato.threeendapp.BuildConfig
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.core.ThreeEndFeedback
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import com.zalvato.threeendapp.core.isExpired
import com.zalvato.threeendapp.core.watch.OfflineCompanionBluetoothDiscoveryPolicy
import com.zalvato.threeendapp.core.watch.ThreeEndWatchDisplayBridge
import com.zalvato.threeendapp.core.watch.ThreeEndWatchFlameExport
import com.zalvato.threeendapp.core.watch.ThreeEndWatchPolicy
import com.zalvato.threeendapp.ui.AccountActivity
import com.zalvato.threeendapp.ui.Flame2DialogStyle
import com.zalvato.threeendapp.ui.feedback.ThreeEndFeedbackDialog
import com.zalvato.threeendapp.ui.navigation.ThreeEndNavigation
import com.zalvato.threeendapp.ui.navigation.ThreeEndTopPage
import com.zalvato.threeendapp.ui.watchface.PanelMenuLayout
import com.zalvato.threeendapp.ui.watchface.WatchBellOverlay
import com.zalvato.threeendapp.ui.watchface.WatchLeadChoice
import com.zalvato.threeendapp.ui.watchface.WatchLoadingPolicy
import com.zalvato.threeendapp.ui.watchface.offlineflame.OfflineFlame2Snapshot
import com.zalvato.threeendapp.ui.watchface.offlineflame.OfflineFlameScaleHost
import com.zalvato.threeendapp.ui.watchface.offlineflame.OfflineFlameView
import com.zalvato.threeendapp.ui.watchface.offlineflame.WatchFlameLiveStore
import com.zalvato.threeendapp.ui.watchface.offlineflame.WatchSettings
import com.zalvato.threeendapp.ui.watchface.offlinegroup.CompanionPreposedGroupView
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import org.json.JSONObject

/**
 * 手表上的能量页：在手表上代替手机能量页。火焰帧由本机火焰时间线导出，
 * 左右滑动在火焰面与前置小字群之间切换，菜单页放账号、信息、地点与提醒设置。
 */
class WatchActivity : Activity() {
    /**
     * Main-thread handler; every field below is read and written on the main thread, and worker
     * results come back through it.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * A single thread runs at most one export at a time; the daemon flag keeps it from holding the
     * process open, and onDestroy shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "watch-face-load").apply { isDaemon = true }
    }
    private lateinit var flipper: ViewFlipper
    private lateinit var dots: TextView
    private lateinit var trueSolar: TextView
    private lateinit var location: TextView
    private lateinit var status: TextView
    private lateinit var flame: OfflineFlameView
    private lateinit var groupHost: FrameLayout
    private lateinit var setupPage: View
    private lateinit var loadingPanel: View
    private lateinit var loadingText: TextView
    private lateinit var loadingRetry: Button
    private lateinit var lockMask: View
    private lateinit var bell: WatchBellOverlay
    /**
     * Null until the first group arrives; later groups update this view in place.
     */
    private var groupView: CompanionPreposedGroupView? = null
    /**
     * Mirrors the group view's lock callback; while true, installFlip's detector refuses to turn
     * pages.
     */
    private var groupLocked = false
    private var flipDetector: GestureDetector? = null
    /**
     * Set from the startup extras and put above the snapshot status; a blank notice is filtered
     * out in render().
     */
    private var notice = ""
    /**
     * Last classified load failure, or SERVER from the startup extra; render() passes it to
     * WatchLoadingPolicy.state.
     */
    private var lastFailure: WatchLoadingPolicy.Reason? = null
    /**
     * True from the start of load() until its result is handled on the main thread; load() returns
     * early while it is set.
     */
    private var loading = false
    /**
     * Reset on each render that has data, so the wait passed to WatchLoadingPolicy counts from
     * when data was last seen.
     */
    private var waitStartedAt = SystemClock.elapsedRealtime()
    /**
     * Set when a load starts; render() uses it to allow at most one reload per RELOAD_MILLIS.
     */
    private var lastLoadAt = 0L
    /**
     * Set first in onDestroy so that worker results posted later are dropped and no new load
     * starts.
     */
    private var destroyed = false

    /**
     * Re-posts itself after every render; onResume removes any pending copy before posting, so
     * only one chain runs.
     */
    private val ticker = object : Runnable {
        override fun run() {
            render()
            ui.postDelayed(this, TICK_MILLIS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch)
        flipper = findViewById(R.id.watchFaceFlipper)
        dots = findViewById(R.id.tvWatchFaceDots)
        trueSolar = findViewById(R.id.tvWatchTrueSolar)
        location = findViewById(R.id.tvWatchLocation)
        status = findViewById(R.id.tvWatchStatus)
        groupHost = findViewById(R.id.watchOfflineGroupHost)
        setupPage = findViewById(R.id.watchSetupPage)
        loadingPanel = findViewById(R.id.watchLoadingPanel)
        loadingText = findViewById(R.id.tvWatchLoading)
        loadingRetry = findViewById(R.id.btnWatchLoadingRetry)
        lockMask = findViewById(R.id.watchUiLockMask)
        // The flame view is built in code and placed inside the scale host from the layout.
        flame = OfflineFlameView(this)
        findViewById<OfflineFlameScaleHost>(R.id.watchOfflineFlameHost).addView(flame)
        // A bell tap opens the feedback dialog with the unread flag the bell holds at that moment.
        bell = WatchBellOverlay(this).apply { onTap = Runnable { ThreeEndFeedbackDialog.show(this@WatchActivity, feedbackUnread) } }
        val density = resources.displayMetrics.density
        val pages = findViewById<ViewGroup>(R.id.watchPages)
        // The bell's placeholder art, centred bellRightInsetDp from the right edge, under the overlay's unread dot.
        val bellArtSize = (24 * density).toInt()
        pages.addView(
            TextView(this).apply {
                text = "铃"
                gravity = Gravity.CENTER
                setTextColor(Color.rgb(8, 20, 39))
                setBackgroundColor(Color.rgb(255, 193, 7))
            },
            FrameLayout.LayoutParams(bellArtSize, bellArtSize, Gravity.TOP or Gravity.END).apply {
                topMargin = (8 * density).toInt()
                // Puts the art's centre bellRightInsetDp from the right edge. Example: density 2
                // gives a 48 px art; a 30 dp inset gives 60 px − 24 px = 36 px margin, so the art
                // spans 36–84 px and is centred at 60 px.
                marginEnd = (WatchSettings.bellRightInsetDp() * density).toInt() - bellArtSize / 2
            },
        )
        // Added after the art, so the overlay draws above it and receives the taps; its hit box
        // comes from the overlay's own dp constants.
        pages.addView(
            bell,
            FrameLayout.LayoutParams(
                (WatchBellOverlay.HIT_WIDTH_DP * density).toInt(),
                (WatchBellOverlay.HIT_HEIGHT_DP * density).toInt(),
                Gravity.TOP or Gravity.END,
            ).apply { topMargin = (WatchBellOverlay.HIT_TOP_DP * density).toInt() },
        )
        installPanelMenu()
        installFlip()
        loadingRetry.setOnClickListener { load() }
        // Extras are read before the first load, so the notice and the startup failure are already
        // set for the first render.
        readStartupExtras(intent)
        load()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of the activity's intent see the new extras.
        setIntent(intent)
        readStartupExtras(intent)
        // Renders at once so a new notice shows without waiting for the next tick.
        render()
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume; if the check throws, the bell shows no unread mark.
        bell.feedbackUnread = runCatching { ThreeEndFeedback.hasUnread(this) }.getOrDefault(false)
        ui.removeCallbacks(ticker)
        ui.post(ticker)
    }

    override fun onPause() {
        ui.removeCallbacks(ticker)
        super.onPause()
    }

    /**
     * The order matters: the flag goes up first, then all queued ticks and posted results are
     * dropped, then the worker is interrupted.
     */
    override fun onDestroy() {
        destroyed = true
        ui.removeCallbacksAndMessages(null)
        worker.shutdownNow()
        super.onDestroy()
    }

    /** The notice goes to the status line; a server found unavailable at startup is the failure shown. */
    private fun readStartupExtras(intent: Intent?) {
        // The notice changes only when the extra is present; an intent without it keeps the
        // earlier notice.
        intent?.getStringExtra(EXTRA_SERVER_UNAVAILABLE_NOTICE)?.let { notice = it }
        if (intent?.getBooleanExtra(EXTRA_STARTUP_SERVER_UNAVAILABLE, false) == true) {
            lastFailure = WatchLoadingPolicy.Reason.SERVER
        }
    }

    /** Exports the local flame frames and the preposed group off the main thread. */
    private fun load() {
        // Calls from retry, refresh and render() collapse into one load while one is running.
        if (loading || destroyed) return
        loading = true
        // The time is taken when the load starts, not when it ends, so a slow export still counts
        // toward the one-minute gap.
        lastLoadAt = SystemClock.elapsedRealtime()
        val app = applicationContext
        worker.execute {
            // Any exception from either export becomes a failure that is classified on the main
            // thread.
            val result = runCatching {
                val now = System.currentTimeMillis()
                val frames = ThreeEndWatchFlameExport.minuteFrames(app, now, ThreeEndWatchPolicy.FLAME_FRAMES)
                // The group JSON may be null; then the group page is left as it is.
                val group = PhoneGanzhiGroupScreen.groupJson(AwakeFlame2DataBridge.readAt(app, now))
                frames to group
            }
            ui.post {
                // After destroy the result is dropped and loading stays true, so no further load
                // starts.
                if (destroyed) return@post
                loading = false
                result.onSuccess { (frames, group) ->
                    if (frames.isNotEmpty()) WatchFlameLiveStore.publish(frames)
                    group?.let(::showGroup)
                }.onFailure { lastFailure = WatchLoadingPolicy.classify(it) }
                render()
            }
        }
    }

    /**
     * Only the first group creates the view and wires its lock callback; later snapshots go to the
     * same view, so its state is kept.
     */
    private fun showGroup(json: JSONObject) {
        groupView?.let { it.updateSnapshot(json); return }
        groupView = CompanionPreposedGroupView(this, json, true).also { view ->
            view.onLockStateChanged = { groupLocked = it }
            groupHost.addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
        }
    }

    private fun render() {
        val now = System.currentTimeMillis()
        // Read again on every tick; the snapshot drives the flame view and the text lines below.
        val snapshot = OfflineFlame2Snapshot.read(this)
        flame.snapshot = snapshot
        // Data counts only when the snapshot is ready and not marked as no-data.
        val hasData = !snapshot.isNoData && snapshot.ready
        trueSolar.text = snapshot.getLiveTrueSolarTimeText(now)
        location.text = listOf(snapshot.locationText, snapshot.locationCoordinateText)
            .filter { it.isNotBlank() }.joinToString("  ")
        // Blank parts are dropped. Example: an empty notice and status "X" give just "X", with no
        // leading newline.
        status.text = listOf(notice, snapshot.statusText).filter { it.isNotBlank() }.joinToString("\n")
        if (hasData) waitStartedAt = SystemClock.elapsedRealtime()
        // Signed in means a stored session exists and is not expired; any exception counts as
        // signed out.
        val signedIn = runCatching {
            ThreeEndSessionStore(this).load()?.takeUnless { it.isExpired() } != null
        }.getOrDefault(false)
        val state = WatchLoadingPolicy.state(
            hasData,
            SystemClock.elapsedRealtime() - waitStartedAt,
            signedIn,
            lastFailure,
            loading,
        )
        loadingPanel.visibility = if (state.visible) View.VISIBLE else View.GONE
        // The failure text comes first; otherwise the text shows updating or loading, as the
        // policy state says.
        loadingText.text = state.failure?.text
            ?: if (state.updating) WatchLoadingPolicy.UPDATING_TEXT else WatchLoadingPolicy.LOADING_TEXT
        // Retry is offered only while a failure is shown.
        loadingRetry.visibility = if (state.failure != null) View.VISIBLE else View.GONE
        // One dot per page, filled for the page shown. Example: two pages with page 1 shown gives
        // "○ ●".
        dots.text = List(flipper.childCount) { if (it == flipper.displayedChild) "●" else "○" }.joinToString(" ")
        // The bound Bluetooth watch's link arrow, with a dot while the link is degraded.
        val link = ThreeEndWatchDisplayBridge.presentation(this)
        if (link.visible) {
            dots.append(SpannableString(if (link.degradedDot) "  ⇄·" else "  ⇄").apply {
                // The colour span covers the whole appended string, including the leading spaces
                // and the degraded dot.
                setSpan(ForegroundColorSpan(link.arrowColor), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            })
        }
        // Once the last exported frame has been reached, a new train is exported, at most once a minute.
        if (WatchFlameLiveStore.lastFrameAtEpochMillis() <= now &&
            SystemClock.elapsedRealtime() - lastLoadAt >= RELOAD_MILLIS
        ) load()
    }

    /**
     * Sizes the seven menu buttons to share the screen height and wires their actions; setupPage
     * is the menu overlay.
     */
    private fun installPanelMenu() {
        val items = listOf(
            R.id.btnWatchAccount, R.id.btnWatchInformation, R.id.btnWatchLocation,
            R.id.btnWatchReminderSettings, R.id.btnWatchRefresh, R.id.btnWatchUiLock, R.id.btnWatchReturn,
        ).map { findViewById<Button>(it) }
        val metrics = resources.displayMetrics
        // The height goes in as dp. Example: 454 px at density 2 is 227 dp, shared among 7 items;
        // the returned dp is converted back to pixels.
        val itemHeight = PanelMenuLayout.itemHeightDp(metrics.heightPixels / metrics.density, items.size)
        items.forEach { it.layoutParams.height = (itemHeight * metrics.density).toInt() }
        val reminderSettings = findViewById<Button>(R.id.btnWatchReminderSettings)
        reminderSettings.text = WatchSettings.prewarningLabel()
        findViewById<View>(R.id.btnWatchPanelMenu).setOnClickListener { setupPage.visibility = View.VISIBLE }
        findViewById<View>(R.id.btnWatchReturn).setOnClickListener { setupPage.visibility = View.GONE }
        findViewById<View>(R.id.btnWatchAccount).setOnClickListener {
            startActivity(Intent(this, AccountActivity::class.java))
        }
        findViewById<View>(R.id.btnWatchInformation).setOnClickListener {
            ThreeEndNavigation.open(this, ThreeEndTopPage.MY)
        }
        findViewById<View>(R.id.btnWatchLocation).setOnClickListener {
            ThreeEndNavigation.open(this, ThreeEndTopPage.GEOGRAPHY)
        }
        reminderSettings.setOnClickListener {
            // The picker shows WatchLeadChoice's labels; an index with no minutes changes nothing,
            // and the button label is read again after each pick.
            Flame2DialogStyle.show(
                Flame2DialogStyle.builder(this)
                    .setTitle("前置提醒")
                    .setItems(WatchLeadChoice.labels()) { _, index ->
                        WatchLeadChoice.minutesAt(index)?.let(WatchSettings::updatePrewarningLeadMinutes)
                        reminderSettings.text = WatchSettings.prewarningLabel()
                    }
                    .create(),
            )
        }
        // Refresh closes the menu and starts a load, which is ignored if one is already running.
        findViewById<View>(R.id.btnWatchRefresh).setOnClickListener {
            setupPage.visibility = View.GONE
            load()
        }
        findViewById<View>(R.id.btnWatchUiLock).setOnClickListener {
            setupPage.visibility = View.GONE
            // The visible mask is the locked state; only its long press hides it again.
            lockMask.visibility = View.VISIBLE
        }
        // A long press on the mask lifts the lock again.
        lockMask.setOnLongClickListener {
            lockMask.visibility = View.GONE
            true
        }
    }

    /** Horizontal flings turn the face pages unless the group view is locked. */
    private fun installFlip() {
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                val start = e1 ?: return false
                val dx = e2.x - start.x
                // A fling is rejected when the group is locked, when it is shorter than 48 dp, or
                // when it is not more horizontal than vertical. Example at density 2: the
                // threshold is 96 px; dx −120 with dy 30 turns the page.
                if (groupLocked || abs(dx) < FLIP_MIN_DP * resources.displayMetrics.density ||
                    abs(dx) <= abs(e2.y - start.y)
                ) return false
                // A leftward fling (dx < 0) shows the next page, a rightward one the previous
                // page.
                if (dx < 0) flipper.showNext() else flipper.showPrevious()
                // Renders at once so the page dots follow the flip.
                render()
                return true
            }
        })
        flipDetector = detector
    }

    /** The flip detector sees the whole gesture before the views; the view that had a fling's touch gets a cancel. */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (flipDetector?.onTouchEvent(event) != true) return super.dispatchTouchEvent(event)
        // The cancel goes out on a copy, so the event the detector saw is not changed.
        super.dispatchTouchEvent(MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL })
        return true
    }

    /**
     * Read from the bell, so the dialog gets the unread state that onResume last set.
     */
    private val feedbackUnread: Boolean get() = bell.feedbackUnread

    companion object {
        const val EXTRA_SERVER_UNAVAILABLE_NOTICE = "serverUnavailableNotice"
        const val EXTRA_STARTUP_SERVER_UNAVAILABLE =
            "com.zalvato.threeendapp.extra.WATCH_STARTUP_SERVER_UNAVAILABLE"
        /**
         * Render and tick period: once a second.
         */
        private const val TICK_MILLIS = 1_000L
        /**
         * Minimum gap between loads started by render().
         */
        private const val RELOAD_MILLIS = 60_000L
        /**
         * Shortest horizontal fling, in dp, that turns a page.
         */
        private const val FLIP_MIN_DP = 48f

        /**
         * A device is the watch when its model, device, brand or manufacturer carries one of the
         * watch markers the Bluetooth discovery knows ("表", "watch", "xtq", "s100").
         */
        @JvmStatic
        fun isXtqWatchIdentity(model: String, device: String, brand: String, manufacturer: String): Boolean =
            listOf(model, device, brand, manufacturer).any {
                // Detection follows the Bluetooth discovery's name ranking; a value ranked as the
                // watch on any one of the four fields is enough.
                OfflineCompanionBluetoothDiscoveryPolicy.namePriority(it) ==
                    OfflineCompanionBluetoothDiscoveryPolicy.PRIORITY_WATCH
            }

        /**
         * The watch screens apply on the watch itself and, with the emulator switch on, on an
         * emulator configured as a watch.
         */
        @JvmStatic
        fun shouldUse(context: Context): Boolean {
            // Null Build fields are passed as empty strings.
            if (isXtqWatchIdentity(
                    Build.MODEL.orEmpty(),
                    Build.DEVICE.orEmpty(),
                    Build.BRAND.orEmpty(),
                    Build.MANUFACTURER.orEmpty(),
                )
            ) return true
            // With the switch on, the uiMode type bits are masked out and compared to the watch
            // type; infix and binds tighter than ==, so the mask applies first.
            return BuildConfig.WATCH_EMULATOR_SWITCH &&
                context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK ==
                Configuration.UI_MODE_TYPE_WATCH
        }
    }
}
