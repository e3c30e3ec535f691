/*
 * Runs a foreground service that polls the account status on a repeating tick while reminder
 * watching is enabled and a valid session exists. The main-thread handler posts the tick runnable,
 * and each tick hands one poll to a single daemon background thread. Two flags prevent duplicate
 * work: ticking keeps one tick chain posted, and polling keeps one poll in flight. When any start
 * check fails, or when a background poll finds no usable session or watching disabled, control
 * goes to shutdown on the main thread. Shutdown stops the tick, releases the partial wake lock,
 * leaves the foreground, refreshes the quiet-hours notice and stops the service.
 */
package com.zalvato.threeendapp.core

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import com.zalvato.threeendapp.core.quiet.A1744QuietHoursNotice

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 后台・锁屏 tick 用的前台服务：开启且 session 有效时按 residentTickMs 周期 poll；
 * 否则停前台、刷新锁屏 notice 并自停。
 */
class ThreeEndReminderWatchService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "three-end-reminder-watch").apply { isDaemon = true }
    }
    private val polling = AtomicBoolean(false)
    private var ticking = false
    private var wakeLock: PowerManager.WakeLock? = null
    private val gateway by lazy { ThreeEndGatewayProvider.create(applicationContext) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Entering the foreground is attempted first, and if it throws, the service shuts down
        // instead of starting to tick.
        val entered = runCatching { enterForeground() }.isSuccess
        if (!entered || !ThreeEndReminderWatch.isEnabled(this) ||
            !ThreeEndReminderWatch.hasValidSession(this) ||
            ThreeEndReminderWatch.timedWakeActive(this)
        ) {
            shutdown()
            return START_NOT_STICKY
        }
        acquireWakeLock()
        runCatching { ThreeEndWatchDndGuard.clearManualDndOnce(this) }
        // Repeated start commands arrive while the service is already running, so this guard stops
        // a second tick chain that would double the poll rate.
        if (!ticking) {
            ticking = true
            handler.post(tick)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        ticking = false
        releaseWakeLock()
        executor.shutdownNow()
        super.onDestroy()
    }

    private val tick = object : Runnable {
        override fun run() {
            poll()
            // The delay is reread on every tick, so a changed resident interval takes effect from
            // the next cycle.
            handler.postDelayed(this, ThreeEndReminderWatch.residentTickMs(this@ThreeEndReminderWatchService))
        }
    }

    private fun poll() {
        // If the previous poll is still running on the executor, this tick skips it rather than
        // queueing another.
        if (!polling.compareAndSet(false, true)) return
        val app = applicationContext
        try {
            executor.execute {
                try {
                    val session = ThreeEndSessionStore(app).load()?.takeUnless { it.isExpired() }
                    if (session == null || !ThreeEndReminderWatch.isEnabled(app)) {
                        // Shutdown touches handler callbacks and service state, so it is posted
                        // back to the main thread.
                        handler.post { shutdown() }
                        return@execute
                    }
                    // A failed status call is ignored, and the prefetch still runs afterward.
                    runCatching { gateway.account.status(session) }
                    ThreeEndBackgroundPackagePrefetch.afterContact(gateway)
                } finally {
                    // The flag is cleared here even on early return or exception, otherwise every
                    // later tick would skip polling.
                    polling.set(false)
                }
            }
        } catch (_: Throwable) {
            // execute throws after shutdownNow has run, and resetting the flag keeps the state
            // consistent.
            polling.set(false)
        }
    }

    private fun shutdown() {
        handler.removeCallbacks(tick)
        ticking = false
        releaseWakeLock()
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        runCatching { A1744QuietHoursNotice.refreshWithoutResident(applicationContext) }
        stopSelf()
    }

    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        wakeLock = runCatching {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "threeend:reminderWatch").apply {
                // With no reference counting, one release always drops the lock.
                setReferenceCounted(false)
                acquire()
            }
        }.getOrNull()
    }

    private fun releaseWakeLock() {
        try { wakeLock?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}
        // Clearing the field lets the next acquireWakeLock create a fresh lock.
        wakeLock = null
    }

    private fun enterForeground() {
        val notification = ThreeEndReminderWatch.buildResidentNotification(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // SPECIAL_USE = 0x40000000。
            startForeground(
                20823,
                notification,
                0x40000000,
            )
        } else {
            startForeground(20823, notification)
        }
        // 进入前台后撤掉锁屏 notice。
        runCatching { A1744QuietHoursNotice.cancelOwn(this) }
    }
}
