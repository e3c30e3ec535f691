/*
 * Robolectric tests that run the established-reminder flow end to end: reminders are placed on the
 * server for a freshly signed-in user, pulled down by `refresh()`, and checked through the active
 * snapshot and the scheduled alarms. The bucket alarm found by `bucketAlarm()` is fired by
 * `fire()` after advancing the device clock past the target. Robolectric does not run started
 * services by itself, so tests take the recorded start intent with `awaitStartedService()` and
 * drive the service by hand to read its foreground card. `setUp()` must register the tone's media
 * info and set quiet hours six hours off before any test fires an alarm.
 */
package com.zalvato.threeendapp.reminders

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.ThreeEndTestHost
import com.zalvato.threeendapp.ThreeEndTestHost.await
import com.zalvato.threeendapp.ThreeEndTestHost.idle
import com.zalvato.threeendapp.ThreeEndTestHost.placeReminders
import com.zalvato.threeendapp.ThreeEndTestHost.quietHours
import com.zalvato.threeendapp.ThreeEndTestHost.reminderReceipts
import com.zalvato.threeendapp.ThreeEndTestHost.signInWithApprovedProfile
import com.zalvato.threeendapp.ThreeEndTestHost.until
import com.zalvato.threeendapp.action
import com.zalvato.threeendapp.core.ThreeEndA1AlertService
import com.zalvato.threeendapp.core.NetworkAccountGateway
import com.zalvato.threeendapp.core.ThreeEndA1ToneSettings
import com.zalvato.threeendapp.core.ThreeEndActiveReminderSource
import com.zalvato.threeendapp.core.ThreeEndChongGlyphDisplay
import com.zalvato.threeendapp.core.ThreeEndEstablishedReminderReceiver
import com.zalvato.threeendapp.core.ThreeEndGatewayProvider
import com.zalvato.threeendapp.core.ThreeEndReminderDevicePreferences
import com.zalvato.threeendapp.core.ThreeEndReminderSeriesStore
import com.zalvato.threeendapp.core.ThreeEndReminderWatch
import com.zalvato.threeendapp.core.ThreeEndReminderWatchService
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import com.zalvato.threeendapp.core.ThreeEndSyncState
import com.zalvato.threeendapp.core.quiet.A1744QuietHoursNotice
import com.zalvato.threeendapp.core.quiet.ThreeEndQuietSkipLog
import com.zalvato.threeendapp.ui.MyActivity
import java.io.File
import java.io.IOException
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.util.DataSource

/**
 * The reminder jobs against the API stand-in: reminders placed on the stand-in come down in the
 * gateway's refresh and are activated; the bucket alarm fires into the receiver, which posts the
 * strong card and starts the alert service; STOP silences it and uploads the acknowledged receipt.
 */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    /**
     * A getter, so every use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The shadow's `scheduledAlarms` lists every alarm set through this AlarmManager, which is how
     * tests find and fire the reminder alarms.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * ShadowMediaPlayer matches registered media info and exceptions by DataSource, so this
     * resource URI for the selected tone is the key both `setUp()` and the unplayable-tone test
     * register against.
     */
    private val tone get() = DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/${ThreeEndA1ToneSettings.selectedChoice(app).rawResourceId}"))
    /**
     * Assigned fresh in each `setUp()`; every helper that talks to the server uses it.
     */
    private lateinit var session: ThreeEndSession

    @Before
    fun setUp() {
        // Must run first: the steps below depend on the host being prepared.
        ThreeEndTestHost.prepare()
        // The device's part: a boot count, automatic time, the exact-alarm grant and the tone's media.
        ThreeEndTestHost.prepareReminderDevice()
        // Gives the tone a 4,000 ms duration and zero preparation delay, so the shadow player can
        // load and play it when the alert service starts.
        ShadowMediaPlayer.addMediaInfo(tone, ShadowMediaPlayer.MediaInfo(4_000, 0))
        // The random 12-character suffix gives each test its own login, so server-side reminders
        // and receipts from one test never show up in another.
        session = signInWithApprovedProfile("h7-" + UUID.randomUUID().toString().take(12))
        // Quiet hours away from now, unless a test moves them.
        quietHours(fromNow = Duration.ofHours(6))
    }

    /**
     * Covers the whole ring path: placement, refresh, alarm, alert service, STOP, receipt upload
     * and the move to the next reminder.
     */
    @Test
    fun activatedPackageRingsAtItsAlarmAndStopUploadsTheAcknowledgedReceipt() {
        // Reminders go in at now+3 min and now+7 min; the returned `first` is the earlier target
        // time.
        val first = placeReminders(session, Duration.ofMinutes(3), Duration.ofMinutes(7))
        assertEquals("联网：已同步", refresh().notice)
        // `requireNotNull` fails the test here if refresh did not store a valid snapshot.
        val active = requireNotNull(ThreeEndActiveReminderSource.loadValidSnapshot(app, session.userId))
        val reminders = active.representative.raw.getJSONObject("payload").getJSONArray("establishedReminders")
        assertEquals(2, reminders.length())
        val alarm = bucketAlarm()
        // The alarm clock is set for the first reminder, measured on the server clock.
        assertTrue(Math.abs(alarm.triggerAtTime - first.toInstant().toEpochMilli()) < 120_000)

        fire(alarm, until = first)
        val started = awaitStartedService(ThreeEndA1AlertService::class.java.name)
        // Flags 0 and start id 1 mimic a first start; `create()` and `startCommand()` run onCreate
        // and onStartCommand with the recorded intent.
        val service = Robolectric.buildService(ThreeEndA1AlertService::class.java, started).create().startCommand(0, 1)
        val card = requireNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertEquals(R.layout.notification_strong_reminder, card.contentView.layoutId)
        assertTrue(card.extras.getString(Notification.EXTRA_TITLE).orEmpty().contains("日干："))
        // A non-blank owner key marks the alert as ringing; the test waits for it to become empty
        // after STOP.
        assertTrue(ThreeEndA1AlertService.runningOwnerKey.isNotBlank())

        // The card's stop icon sends STOP: the tone ends and the acknowledged receipt uploads.
        clickStopIcon(card)
        until { ThreeEndA1AlertService.runningOwnerKey.isEmpty() }
        until { reminderReceipts(session).any { it.getString("state") == "acknowledged" } }
        // The first reminder's lifecycle went up in order: scheduled, triggered (the tone played), acknowledged.
        val firstEvent = reminders.getJSONObject(0).getString("eventId")
        // Filtering by event id keeps only the first reminder's receipts, and the list order must
        // match the upload order.
        assertEquals(listOf("scheduled", "triggered", "acknowledged"), reminderReceipts(session).filter { it.getString("eventId") == firstEvent }.map { it.getString("state") })
        // The cursor moved on: the alarm now stands for the second reminder.
        until { bucketAlarm().triggerAtTime > alarm.triggerAtTime }
    }

    @Test
    fun aToneThatWillNotPlayEndsTheAlertAlsoWhenItVibrates() {
        // Vibration is on so the test shows a failed tone still ends the alert instead of leaving
        // it to vibrate alone.
        ThreeEndReminderDevicePreferences(app).setVibrationEnabled(true)
        // Registered against the same DataSource as the tone, so the shadow player raises this
        // IOException when the alert tries to load it.
        ShadowMediaPlayer.addException(tone, IOException("unplayable"))
        val first = placeReminders(session, Duration.ofMinutes(3))
        refresh()
        fire(bucketAlarm(), until = first)
        val started = awaitStartedService(ThreeEndA1AlertService::class.java.name)
        val service = Robolectric.buildService(ThreeEndA1AlertService::class.java, started).create().startCommand(0, 1)
        // Lets the playback failure reach the service before the checks.
        idle()
        assertTrue(ThreeEndA1AlertService.runningOwnerKey.isEmpty())
        // `isStoppedBySelf` is true only if the service called stopSelf on its own.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun storedSeriesStillReadsAfterSwitchingToALocaleWithOtherDigits() {
        // The series is written under the default locale, then read back after the default
        // switches to Arabic.
        placeReminders(session, Duration.ofMinutes(3), Duration.ofMinutes(7))
        refresh()
        assertTrue(ThreeEndReminderSeriesStore(app).loadValidSnapshot(session.userId) != null)
        val before = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("ar"))
        try {
            assertTrue(ThreeEndReminderSeriesStore(app).loadValidSnapshot(session.userId) != null)
        } finally {
            // Restoring the locale in `finally` keeps other tests from running under Arabic even
            // when the assertion fails.
            Locale.setDefault(before)
        }
    }

    @Test
    fun signingOutOverAnUnreadableLedgerStillClearsTheNotifications() {
        placeReminders(session, Duration.ofMinutes(3))
        refresh()
        // Replaces every file under a `buckets` folder of the ledger with `{}`, so the stored
        // ledger can no longer be read while the files still exist.
        File(app.filesDir, "three_end/reminder_ledger_v3").walk().filter { it.path.contains("/buckets/") && it.isFile }.forEach { it.writeText("{}") }
        val notifications = app.getSystemService(NotificationManager::class.java)
        notifications.notify(1, Notification.Builder(app, "test").setSmallIcon(app.applicationInfo.icon).build())
        // `clear()` is expected to throw; `runCatching` keeps the failure so the test can check
        // both its message and the notifications.
        val failure = runCatching { ThreeEndSessionStore(app).clear() }.exceptionOrNull()
        assertEquals("established_reminder_ledger_unreadable", failure?.message)
        // Notifications must be gone even though `clear()` threw.
        assertTrue(notifications.activeNotifications.isEmpty())
    }

    @Test
    fun chongGlyphTiedToAReminderShowsOnceItRings() {
        val first = placeReminders(session, Duration.ofMinutes(3), Duration.ofMinutes(7))
        refresh()
        val reminder = requireNotNull(ThreeEndActiveReminderSource.loadValidSnapshot(app, session.userId))
            .representative.raw.getJSONObject("payload").getJSONArray("establishedReminders").getJSONObject(0)
        val target = OffsetDateTime.parse(reminder.getString("targetAt"))
        val item = JSONObject().put("eventId", reminder.getString("eventId")).put("glyph", "子")
            .put("targetLocal", target.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime().toString())
        ThreeEndTestHost.standIn("POST", "/standin/su3/chong-glyphs", JSONObject().put("loginId", session.loginId).put("items", JSONArray().put(item)))
        // The status contact downloads the glyph list posted just before.
        NetworkAccountGateway(app).status(session)
        // Waits until the server has a glyph receipt, which shows the device took the list.
        await("the glyph list") { ThreeEndTestHost.standIn("GET", "/standin/su3/state/${session.loginId}").getJSONArray("glyphReceipts").optJSONObject(0) }
        // The glyph at the item's time over the ledger marks (glyphAt shows a target still ahead of the clock as delivered).
        val glyph = { ThreeEndChongGlyphDisplay.records(app).selectGlyphAt(session.userId, target.toInstant().toEpochMilli()) }
        // No glyph yet, because the reminder has not rung.
        assertEquals("", glyph())
        fire(bucketAlarm(), until = first)
        until { glyph() == "子" }
    }

    @Test
    fun reminderInsideQuietHoursIsSkippedAndLogged() {
        val first = placeReminders(session, Duration.ofMinutes(3), Duration.ofMinutes(7))
        refresh()
        // Moves quiet hours to have begun an hour ago, so the alarm fired next lands inside them.
        quietHours(fromNow = Duration.ofMinutes(-60))
        fire(bucketAlarm(), until = first)
        until { ThreeEndQuietSkipLog.hasUnseen(app) }
        // Peeking without removing confirms that no service start was recorded, so the alert never
        // started.
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun bootRestoreReArmsTheBucketAndQuietBoundaryAlarms() {
        placeReminders(session, Duration.ofMinutes(3), Duration.ofMinutes(7))
        refresh()
        // The alarm time before the reboot, used to check the restored alarm.
        val armed = bucketAlarm()
        // A reboot clears every alarm and starts a new boot count.
        app.getSystemService(AlarmManager::class.java).cancelAll()
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 2)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // `until` polls, because the restore after the boot broadcast may finish after the
        // broadcast returns.
        until { alarms.scheduledAlarms.any { it.action() == ThreeEndEstablishedReminderReceiver.ACTION_DELIVER_BUCKET } }
        // The restored bucket alarm must fall within two minutes of the original.
        assertTrue(Math.abs(bucketAlarm().triggerAtTime - armed.triggerAtTime) < 120_000)
        until { alarms.scheduledAlarms.any { it.action() == A1744QuietHoursNotice.ACTION } }
    }

    @Test
    fun expiredPackageIsRefused() {
        // With `validHours = 0` the package is already expired when refresh checks it.
        placeReminders(session, Duration.ofMinutes(3), Duration.ofMinutes(7), validHours = 0)
        assertTrue(refresh().notice.contains("数据包校验未通过"))
        assertNull(ThreeEndActiveReminderSource.loadValidSnapshot(app, session.userId))
        // A refused package must not leave a bucket alarm set.
        assertTrue(alarms.scheduledAlarms.none { it.action() == ThreeEndEstablishedReminderReceiver.ACTION_DELIVER_BUCKET })
    }

    @Test
    fun keepAliveDutyStartsItsServiceContactsOnTheWatchdogAndStopsOnItsAction() {
        // The "my" screen ensures the duty for a signed-in user.
        Robolectric.buildActivity(MyActivity::class.java).setup()
        awaitStartedService(ThreeEndReminderWatchService::class.java.name)
        val watchdog = alarms.scheduledAlarms.first { it.action() == ThreeEndReminderWatch.ACTION_WATCHDOG }
        // Firing the watchdog alarm runs the duty's server contact.
        alarms.fireAlarm(watchdog)
        // The watchdog's contact ensures the duty again before and after it reaches the server.
        repeat(2) { awaitStartedService(ThreeEndReminderWatchService::class.java.name) }
        // Built with no intent, only to get the foreground notification and its stop action.
        val duty = Robolectric.buildService(ThreeEndReminderWatchService::class.java).create().startCommand(0, 1)
        val notice = requireNotNull(shadowOf(duty.get()).lastForegroundNotification)
        send(notice.actions.first { it.title == "关闭值守" }.actionIntent)
        // The action turns the duty off and cancels the watchdog alarm.
        assertFalse(ThreeEndReminderWatch.isEnabled(app))
        assertTrue(alarms.scheduledAlarms.none { it.action() == ThreeEndReminderWatch.ACTION_WATCHDOG })
        duty.destroy()
    }

    /**
     * Builds a new gateway for each refresh, and returns the sync state whose `notice` tests
     * check.
     */
    private fun refresh(): ThreeEndSyncState = ThreeEndGatewayProvider.create(app).account.refresh()

    /**
     * Only alarm-clock alarms carry `alarmClockInfo`, so this picks the alarm-clock entry among
     * deliver-bucket alarms; `first` throws if none is set.
     */
    private fun bucketAlarm(): ShadowAlarmManager.ScheduledAlarm =
        alarms.scheduledAlarms.first { it.alarmClockInfo != null && it.action() == ThreeEndEstablishedReminderReceiver.ACTION_DELIVER_BUCKET }

    /** Moves the device clock past [until] (the server time anchors on elapsedRealtime) and fires [alarm]. */
    private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm, until: OffsetDateTime) {
        // The clock moves to 30 s past the target; for a target 3 min ahead that is 3 min 30 s. A
        // target already passed gives a negative wait, and the clock is left alone.
        val wait = Duration.between(OffsetDateTime.now(), until).plusSeconds(30)
        if (!wait.isNegative) ShadowSystemClock.advanceBy(wait)
        // Sends the alarm's PendingIntent, as the system would at trigger time.
        alarms.fireAlarm(alarm)
        idle()
    }

    private fun send(intent: PendingIntent) {
        // Sends the PendingIntent, then idles so its receiver or service work completes before the
        // caller checks the result.
        intent.send()
        idle()
    }

    /** Taps the card's stop icon as the notification shade would. */
    private fun clickStopIcon(card: Notification) {
        // Inflates the card's RemoteViews into a throwaway FrameLayout and clicks the stop button,
        // which fires the PendingIntent bound to it.
        card.contentView.apply(app, FrameLayout(app)).findViewById<View>(R.id.btnStrongReminderStop).performClick()
        idle()
    }

    /**
     * `nextStartedService` removes the intent from the queue, so a start of another class is
     * consumed and lost, and repeated calls each wait for a new start.
     */
    private fun awaitStartedService(className: String): Intent =
        await { shadowOf(app).nextStartedService?.takeIf { it.component?.className == className } }
}
