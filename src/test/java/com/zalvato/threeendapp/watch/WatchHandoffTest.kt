/*
 * Exercises the phone's side of a bound watch, with alarms fired by hand through the AlarmManager
 * shadow and results read back from what the StandInWatch recorded: lastBatch, handoffs,
 * flameFrames and its statuses. setUp has an order: the host is prepared, notifications are
 * allowed, a new account is signed in, and the watch is paired before ThreeEndWatchLink.bind.
 * Without the pairing, no socket to the address would be served. Each test polls with until or
 * await, because the watch answers on its own thread. The su3 test leaves the watch aside: it
 * installs an A483 package that isTrusted rejects and counts calls to its bridge.
 */
package com.zalvato.threeendapp.watch

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.sydetec.wenziliuniangua.bridge.IThreeEndWatchHandoffBridge
import com.sydetec.wenziliuniangua.bridge.IThreeEndWatchHandoffCallback
import com.sydetec.wenziliuniangua.bridge.ThreeEndWatchHandoffCancelRequest
import com.sydetec.wenziliuniangua.bridge.ThreeEndWatchHandoffRequest
import com.zalvato.threeendapp.ThreeEndTestHost
import com.zalvato.threeendapp.ThreeEndTestHost.api
import com.zalvato.threeendapp.ThreeEndTestHost.await
import com.zalvato.threeendapp.ThreeEndTestHost.idle
import com.zalvato.threeendapp.ThreeEndTestHost.placeReminders
import com.zalvato.threeendapp.ThreeEndTestHost.reminderReceipts
import com.zalvato.threeendapp.ThreeEndTestHost.signInWithApprovedProfile
import com.zalvato.threeendapp.ThreeEndTestHost.until
import com.zalvato.threeendapp.action
import com.zalvato.threeendapp.core.NetworkAccountGateway
import com.zalvato.threeendapp.core.ThreeEndA1AlertService
import com.zalvato.threeendapp.core.ThreeEndA483BridgeSecurity
import com.zalvato.threeendapp.core.ThreeEndEstablishedReminderReceiver
import com.zalvato.threeendapp.core.ThreeEndGatewayProvider
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.core.watch.ThreeEndWatchLink
import com.zalvato.threeendapp.core.watch.ThreeEndWatchPrearm
import com.zalvato.threeendapp.standin.watch.StandInWatch
import java.time.Duration
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock

/**
 * The phone's side of the bound watch: the prearm alarm pushes the reminder batch and the flame
 * frames, a ringing reminder the watch takes over stays silent on the phone until the watch's
 * STOPPED status acknowledges it, and su3 commands ring on the phone when no trusted A483 app is there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInWatchBluetoothShadow::class])
class WatchHandoffTest {
    /**
     * Both are getters, so each read asks RuntimeEnvironment and shadowOf again rather than
     * keeping a value from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val watch = StandInWatch("watch-02", "483 网络手表", "802468")
    /** A fresh address per test, so no link session of an earlier test is reused. */
    private val address = WatchBindingTest.randomAddress()
    /**
     * Assigned in setUp; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var session: ThreeEndSession

    @Before
    fun setUp() {
        ThreeEndTestHost.prepare()
        ThreeEndTestHost.prepareReminderDevice()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The first 12 characters of a random UUID make the login id differ on each run.
        session = signInWithApprovedProfile("h10-" + UUID.randomUUID().toString().take(12))
        ThreeEndTestHost.quietHours(Duration.ofHours(6))
        WatchBindingTest.pairStandInWatch(watch, address)
        // getOrThrow makes setUp fail if the bind returns a failure, so no test runs against an
        // unbound watch.
        ThreeEndWatchLink.bind(app, address, watch.pairingCode).getOrThrow()
    }

    @Test
    fun prearmAlarmPushesTheReminderBatchAndFlameFrames() {
        placeReminders(session, Duration.ofMinutes(3))
        ThreeEndGatewayProvider.create(app).account.refresh()
        // first throws NoSuchElementException if no scheduled alarm carries
        // ThreeEndWatchPrearm.ACTION_WAKE, so a prearm that was never scheduled fails here.
        alarms.fireAlarm(alarms.scheduledAlarms.first { it.action() == ThreeEndWatchPrearm.ACTION_WAKE })
        // Waiting for frames is enough to know the batch and handoffs have arrived, because the
        // assertions below read lastBatch and handoffs only after this.
        until { watch.flameFrames.isNotEmpty() }
        val reminders = watch.lastBatch!!.getJSONArray("reminders")
        assertEquals(1, reminders.length())
        val eventKey = reminders.getJSONObject(0).getString("eventKey")
        // The reminder is due within the lead, so the watch is asked to prewarm it.
        assertTrue(watch.handoffs.any { it.getString("action") == "PREWARM" && it.getString("eventKey") == eventKey })
        // The batch's revision must match the revision ThreeEndWatchLink records as last sent.
        assertEquals(ThreeEndWatchLink.lastSentRevision(app), watch.lastBatch!!.getString("revision"))
        assertTrue(watch.flameFrames.size > 1)
        // More than one frame must arrive, and every frame must be ready and carry its sampling
        // time.
        assertTrue(watch.flameFrames.all { it.getBoolean("ready") && it.has("sampledAtEpochMillis") })
    }

    @Test
    fun reminderTakenOverByTheWatchStaysSilentUntilItsStoppedStatusAcknowledgesIt() {
        // The returned due time is used below to move the clock past the reminder.
        val due = placeReminders(session, Duration.ofMinutes(3))
        ThreeEndGatewayProvider.create(app).account.refresh()
        // runWake is called directly here, rather than through its alarm as in the test above.
        ThreeEndWatchPrearm.runWake(app)
        // Only the DELIVER_BUCKET alarm that carries alarmClockInfo is taken. first throws if none
        // was scheduled.
        val bucket = alarms.scheduledAlarms.first {
            it.alarmClockInfo != null && it.action() == ThreeEndEstablishedReminderReceiver.ACTION_DELIVER_BUCKET
        }
        // Moves the clock to 30 s after the due time. With a reminder due 3 minutes from now, that
        // is an advance of about 3 min 30 s.
        ShadowSystemClock.advanceBy(Duration.between(OffsetDateTime.now(), due).plusSeconds(30))
        alarms.fireAlarm(bucket)
        // The eventKey is taken from the watch's QUERY handoff, so the checks below use the key
        // the phone actually sent.
        val query = await { watch.handoffs.firstOrNull { it.getString("action") == "QUERY" } }
        val eventKey = query.getString("eventKey")
        until { watch.isAlerting(eventKey) }
        idle()
        // The watch rings; the phone starts no alert and posts no card.
        assertNull(shadowOf(app).peekNextStartedService()?.takeIf { it.component?.className == ThreeEndA1AlertService::class.java.name })
        assertTrue(strongNotifications().isEmpty())

        // Stopped on the watch: the phone acknowledges the reminder and the watch's status.
        watch.stopOnWatch(eventKey)
        // Waits until the watch holds no pending status, and only then checks that it stopped
        // alerting.
        until { watch.pendingStatusCount() == 0 }
        assertFalse(watch.isAlerting(eventKey))
        // Polls the account's reminder receipts until one is in state "acknowledged".
        until { reminderReceipts(session).any { it.getString("state") == "acknowledged" } }
    }

    @Test
    fun su3CommandRingsOnThePhoneWhenTheA483AppIsNotTrusted() {
        // Counts calls to the fake bridge's execute, so the last assertion can prove the command
        // never reached the A483 app.
        val executed = AtomicInteger()
        installUntrustedA483(executed)
        // Precondition: the installed package must fail the trust check, or the test would not
        // cover the untrusted case.
        assertFalse(ThreeEndA483BridgeSecurity.isTrusted(app))
        standIn("/standin/su3/commands", JSONObject().put("title", "冲").put("body", "停一下"))
        // A single status call is made; the ringing notification is then awaited.
        NetworkAccountGateway(app).status(session)
        val ringing = await { strongNotifications().firstOrNull() }
        assertEquals("冲", ringing.extras.getString(Notification.EXTRA_TITLE))
        // Zero calls prove the command rang on the phone and was not handed to the untrusted
        // bridge.
        assertEquals(0, executed.get())
    }

    /** An app under the A483 package name and service, signed with another key than the pinned one. */
    private fun installUntrustedA483(executed: AtomicInteger) {
        val pkg = ThreeEndA483BridgeSecurity.A483_PACKAGE
        val signing = Shadow.newInstanceOf(SigningInfo::class.java)
        // A signature made from a fixed 32-byte array; the isTrusted assertion in the test shows
        // it is not the pinned one.
        shadowOf(signing).setSignatures(arrayOf(Signature(ByteArray(32) { it.toByte() })))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
            signingInfo = signing
        })
        // The service is declared exported and enabled, so it is not disabled or unexported that
        // keeps the app from using it, only the signature.
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = pkg
            name = ThreeEndA483BridgeSecurity.A483_BRIDGE_CLASS
            exported = true
            enabled = true
        })
        // Any bind to the bridge component gets this Stub. If the app did hand over the command,
        // execute would raise the counter.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ThreeEndA483BridgeSecurity.A483_BRIDGE_COMPONENT,
            object : IThreeEndWatchHandoffBridge.Stub() {
                override fun execute(request: ThreeEndWatchHandoffRequest?, callback: IThreeEndWatchHandoffCallback?) {
                    executed.incrementAndGet()
                }

                // cancel does nothing and never uses the callback.
                override fun cancel(request: ThreeEndWatchHandoffCancelRequest?, callback: IThreeEndWatchHandoffCallback?) = Unit
            },
        )
    }

    /**
     * put adds loginId to the caller's JSONObject itself, and the result of the API call is
     * returned unchanged.
     */
    private fun standIn(path: String, body: JSONObject): JSONObject =
        api.post(path, session.token, body.put("loginId", session.loginId))

    /**
     * Keeps active notifications on channels whose id starts with "three_end_strong_reminder". A
     * null channel id gives null, and the == true check leaves it out.
     */
    private fun strongNotifications(): List<Notification> =
        app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.notification }
            .filter { it.channelId?.startsWith("three_end_strong_reminder") == true }
}
