/*
 * Runs a foreground location service for a timed travel mode. While the window is open, a location
 * listener feeds movement into the automation, and a 30-second loop asks the trigger policy
 * whether an interval fix is due. The companion's turnOn and turnOff write the travel settings and
 * a per-device ownership flag kept in private preferences, and reconcile reads both to start or
 * stop the service. onStartCommand re-checks the same conditions itself, so a stale start tears
 * itself down. A partial wake lock, bounded by the auto-off time, is held while running, and the
 * notification's stop action routes back through autoOff.
 */
package com.zalvato.threeendapp.core.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import com.zalvato.threeendapp.ui.location.ThreeEndLocationSettingsActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 出行模式（精细）：前台服务常驻，开启期间持续采点，每 [CHECK_MS] 判一次是否到了出行间隔定位。
 *
 * [turnOn]/[turnOff] 写开关与 [ownedHere] 标记；[reconcile] 按「本机开启 且 出行窗口内 且 有后台定位权限」
 * 起服务，否则停服务。
 */
class ThreeEndTravelModeService : Service() {
  private val handler = Handler(Looper.getMainLooper())
  private var listener: LocationListener? = null
  private var wakeLock: PowerManager.WakeLock? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Foreground is entered before any early return, so a start made through
    // startForegroundService still calls startForeground even when the service stops at once.
    enterForeground()
    // START_NOT_STICKY keeps the system from restarting a service that was asked to stop.
    if (intent?.action == ACTION_STOP) { autoOff(this, "notification_stop"); return START_NOT_STICKY }
    val s = ThreeEndLocationAutomation.settings(this)
    val now = System.currentTimeMillis()
    // These are the same three conditions reconcile uses for shouldRun; if any fails, the
    // listener, wake lock and notification are all torn down.
    if (!s.travelActive(now) || !ThreeEndOneShotLocation.hasBackgroundPermission(this) || !ownedHere(this)) {
      stopSelfClean(); return START_NOT_STICKY
    }
    acquireWakeLock(s.travelAutoOffAtMs)
    startListening()
    // Removing the pending runnable first keeps repeated start commands from stacking several
    // check loops.
    handler.removeCallbacks(intervalRunnable)
    handler.post(intervalRunnable)
    ThreeEndLocationAutomation.log(this, "travel_running until=${s.travelAutoOffAtMs?.let { ThreeEndLocationSettings.iso(it) }}")
    // After a kill, a sticky restart arrives with a null intent, which skips the stop branch and
    // re-checks every condition above.
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    handler.removeCallbacksAndMessages(null)
    stopListening()
    releaseWakeLock()
    super.onDestroy()
  }

  /**
   * The loop re-reads the settings on each run. Once the window has closed, it calls autoOff and
   * does not repost, which ends the loop.
   */
  private val intervalRunnable = object : Runnable {
    override fun run() {
      val s = ThreeEndLocationAutomation.settings(this@ThreeEndTravelModeService)
      val now = System.currentTimeMillis()
      if (!s.travelActive(now)) { autoOff(this@ThreeEndTravelModeService, "expired"); return }
      if (ThreeEndLocationTriggerPolicy.travelIntervalDue(s, ThreeEndLocationAutomation.state(this@ThreeEndTravelModeService), now)) {
        ThreeEndLocationAutomation.fix(this@ThreeEndTravelModeService, setOf(ThreeEndLocationTriggerPolicy.Reason.TRAVEL_INTERVAL))
      }
      handler.postDelayed(this, CHECK_MS)
    }
  }

  private fun startListening() {
    stopListening()
    // With no location manager or provider, the method returns and listener stays null; the
    // interval loop keeps running without movement updates.
    val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
    val provider = ThreeEndOneShotLocation.preferredProvider(lm) ?: return
    val l = object : LocationListener {
      override fun onLocationChanged(location: Location) {
        ThreeEndLocationAutomation.onMovement(this@ThreeEndTravelModeService, location, false)
      }

      @Deprecated("Deprecated in Java")
      override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
      override fun onProviderEnabled(provider: String) = Unit
      override fun onProviderDisabled(provider: String) = Unit
    }
    runCatching {
      // Updates come at most every 30 s and only after about 200 m of movement, delivered on the
      // main looper. The listener is stored only if registration succeeds, so stopListening never
      // removes one that was never registered.
      lm.requestLocationUpdates(provider, CHECK_MS, 200f, l, Looper.getMainLooper())
    }.onSuccess { listener = l }
  }

  private fun stopListening() {
    val l = listener ?: return
    // Clearing the field before removal makes a second call a no-op.
    listener = null
    (getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.let { m ->
      runCatching { m.removeUpdates(l) }
    }
  }

  private fun acquireWakeLock(deadlineMs: Long?) {
    releaseWakeLock()
    val now = System.currentTimeMillis()
    // With no deadline, the horizon is four hours ahead. A deadline 30 s away is raised to one
    // minute.
    val horizon = (deadlineMs ?: (now + 4 * 60 * 60_000L)).coerceAtLeast(now + 60_000L)
    // A deadline 20 hours away is capped at a 12-hour timeout, so the lock lapses on its own even
    // if onDestroy never runs.
    val timeout = (horizon - now).coerceAtMost(12 * 60 * 60_000L)
    wakeLock = runCatching {
      (getSystemService(Context.POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "threeend:travelMode").apply {
          // Without reference counting, a single release frees the lock however often acquire ran.
          setReferenceCounted(false)
          acquire(timeout)
        }
    }.getOrNull()
  }

  private fun releaseWakeLock() {
    // The timeout may already have released the lock, hence the isHeld check.
    runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
    wakeLock = null
  }

  private fun enterForeground() {
    val notification = buildNotification(this)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From Q on, the location type is declared with the foreground start.
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  private fun stopSelfClean() {
    handler.removeCallbacksAndMessages(null)
    stopListening()
    releaseWakeLock()
    // STOP_FOREGROUND_REMOVE also dismisses the ongoing notification.
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  companion object {
    private const val ACTION_STOP = "com.zalvato.threeendapp.TRAVEL_MODE_STOP"
    private const val CHANNEL = "three_end_travel_mode"
    const val NOTIFICATION_ID = 4732640
    private const val CHECK_MS = 30_000L
    private const val PREFS = "three_end_travel_mode_v1"

    /** 本机自己开启的出行模式才由本机起服务。 */
    private const val KEY_OWNED_HERE = "ownedHere"
    /**
     * The flag defaults to false, so no service starts here until turnOn has run on this device.
     */
    fun ownedHere(context: Context): Boolean =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_OWNED_HERE, false)
    private fun setOwnedHere(context: Context, value: Boolean) {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_OWNED_HERE, value).apply()
    }

    /**
     * 开启出行模式，持续 [durationMinutes] 分钟。
     * 缺后台定位权限返回 false，不开启。
     */
    fun turnOn(context: Context, durationMinutes: Int): Boolean {
      val app = context.applicationContext
      if (!ThreeEndOneShotLocation.hasBackgroundPermission(app)) return false
      val now = System.currentTimeMillis()
      val s = ThreeEndLocationAutomation.settings(app)
      setOwnedHere(app, true)
      // The auto-off time is in milliseconds; for example, 90 minutes gives now + 5,400,000.
      // Multiplying by the Long literal keeps large durations from overflowing Int.
      ThreeEndLocationAutomation.saveSettings(app, s.copy(
        precisionLevel = 4,
        travelEnabled = true,
        travelAutoOffAtMs = now + durationMinutes * 60_000L,
        travelDurationMinutes = durationMinutes,
      ))
      ThreeEndLocationAutomation.log(app, "travel_on ${durationMinutes}min")
      return true
    }

    /** 关闭出行模式并清除本机归属标记；开关本已关闭时直接 [reconcile]。 */
    fun turnOff(context: Context, why: String) {
      val app = context.applicationContext
      val s = ThreeEndLocationAutomation.settings(app)
      // Ownership is cleared even when the switch is already off.
      setOwnedHere(app, false)
      if (s.travelEnabled) {
        ThreeEndLocationAutomation.saveSettings(app, s.copy(travelEnabled = false, travelAutoOffAtMs = null))
      } else {
        // Only in this branch is the service stopped through reconcile; the enabled branch just
        // saves the settings.
        reconcile(app)
      }
      ThreeEndLocationAutomation.log(app, "travel_off $why")
    }

    /** 到期/通知关闭：关闭出行模式并停止服务。 */
    internal fun autoOff(service: ThreeEndTravelModeService, why: String) {
      turnOff(service, why)
      // turnOff alone may not stop the service, so autoOff stops it directly.
      service.stopSelfClean()
    }

    /**
     * 起落判定：本机开启 且 出行窗口内 且 有后台定位权限才运行服务，否则停服务；
     * 本机开启但窗口已到期则关闭出行模式。
     */
    fun reconcile(context: Context) {
      val app = context.applicationContext
      val s = ThreeEndLocationAutomation.settings(app)
      val now = System.currentTimeMillis()
      val owned = ownedHere(app)
      // This branch turns off the expired mode and returns without starting or stopping the
      // service.
      if (owned && s.travelEnabled && !s.travelActive(now)) { turnOff(app, "expired"); return }
      val shouldRun = owned && s.travelActive(now) && ThreeEndOneShotLocation.hasBackgroundPermission(app)
      val intent = Intent(app, ThreeEndTravelModeService::class.java)
      if (shouldRun) {
        runCatching {
          // A refused start is logged instead of thrown to the caller.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(intent) else app.startService(intent)
        }.onFailure { ThreeEndLocationAutomation.log(app, "travel_start_failed ${it.javaClass.simpleName}") }
      } else {
        runCatching { app.stopService(intent) }
      }
    }

    fun buildNotification(context: Context): Notification {
      val app = context.applicationContext
      val manager = app.getSystemService(NotificationManager::class.java)
      // The channel exists only from O on and is created only once.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager?.getNotificationChannel(CHANNEL) == null) {
        manager?.createNotificationChannel(
          NotificationChannel(CHANNEL, "出行模式（四级定位）", NotificationManager.IMPORTANCE_LOW).apply {
            description = "四级·精细出行模式开启期间常驻，提示后台正在记录路线。"
            setShowBadge(false)
          },
        )
      }
      // The text shows the auto-off clock time as HH:mm, or "--:--" when no time is set.
      val left = ThreeEndLocationAutomation.settings(app).travelAutoOffAtMs?.let { target ->
        SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(target))
      } ?: "--:--"
      val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      val open = PendingIntent.getActivity(app, 0, Intent(app, ThreeEndLocationSettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags)
      // Request codes 0 and 1 keep the two PendingIntents distinct. The stop intent re-enters
      // onStartCommand with ACTION_STOP.
      val stopIntent = PendingIntent.getService(app, 1, Intent(app, ThreeEndTravelModeService::class.java).setAction(ACTION_STOP), flags)
      val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(app, CHANNEL) else @Suppress("DEPRECATION") Notification.Builder(app)
      return builder
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle("出行模式记录路线中")
        .setContentText("四级定位，耗电明显；${left} 自动关闭")
        .setOngoing(true)
        .setShowWhen(false)
        .setContentIntent(open)
        .addAction(Notification.Action.Builder(null, "关闭出行模式", stopIntent).build())
        .build()
    }
  }
}
