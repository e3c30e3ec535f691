package com.zalvato.threeendapp

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import com.zalvato.threeendapp.core.ThreeEndApiClient
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import com.zalvato.threeendapp.core.quiet.AwakeStrongReminderQuietHours
import com.zalvato.threeendapp.standin.StandInAndroidKeyStore
import com.zalvato.threeendapp.standin.ThreeEndStandInServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The host's part for every test: a fresh AndroidKeyStore and the running API stand-in; and the tests' shared steps. */
object ThreeEndTestHost {
    const val ORIGIN = "https://api.threeend.example"
    val api = ThreeEndApiClient(ORIGIN)

    @JvmStatic
    fun prepare() {
        StandInAndroidKeyStore.install()
        ThreeEndStandInServer.ensureStarted()
    }

    /** Registers [loginId] through the API client (then logs in, with [logInAfterRegistering]) and keeps the session as the signed-in one. */
    fun signIn(loginId: String, logInAfterRegistering: Boolean = false): ThreeEndSession {
        var session = api.register(loginId, "secret-pass")
        if (logInAfterRegistering) session = api.login(loginId, "secret-pass")
        ThreeEndSessionStore(RuntimeEnvironment.getApplication()).save(session)
        return session
    }

    /** A profile's content: gregorian birth time and a Beijing birthplace. */
    fun gregorianProfile(name: String = "张三", time: String = "1984-02-10 10:30"): JSONObject = JSONObject()
        .put("姓名", name).put("性别", "男").put("时间主源", "公历时间").put("公历时间", time).put("出生地", "北京市·北京市·东城区")

    /** Signs [loginId] in and saves and submits its primary profile, which the stand-in approves at once. */
    fun signInWithApprovedProfile(loginId: String): ThreeEndSession = signIn(loginId).also { session ->
        api.saveAndSubmitMyInfo(session.token, "", gregorianProfile(), UUID.randomUUID().toString(), 0, "", 0, "", "", "primary", null)
    }

    /** The device's part for reminders: a boot count, automatic time and the exact-alarm grant. */
    fun prepareReminderDevice() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /** The user's quiet hours: two hours from now + [fromNow]. */
    fun quietHours(fromNow: Duration) {
        val start = LocalTime.now().plus(fromNow)
        AwakeStrongReminderQuietHours.save(RuntimeEnvironment.getApplication(), start, start.plusHours(2))
    }

    /** Places reminders at now + [offsets] on the stand-in; returns the first one's time. */
    fun placeReminders(session: ThreeEndSession, vararg offsets: Duration, validHours: Int = 72): OffsetDateTime {
        val now = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES)
        val times = offsets.map { now.plus(it) }
        api.post("/standin/reminders/${session.loginId}", session.token, JSONObject().put("at", JSONArray(times.map { it.toString() })).put("validHours", validHours))
        return times.first()
    }

    /** The reminder execution receipts the app uploaded to the stand-in. */
    fun reminderReceipts(session: ThreeEndSession): List<JSONObject> =
        api.get("/standin/reminders/${session.loginId}/receipts", session.token).getJSONArray("receipts").let { list ->
            (0 until list.length()).map { list.getJSONObject(it) }
        }

    /** A stand-in call over plain HTTPS (with [token] as its bearer where given); the answer of its 200. */
    fun standIn(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = URL("$ORIGIN$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        assertEquals(200, connection.responseCode)
        return JSONObject(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
    }

    /** The view and every view under it, depth first. */
    fun descendants(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper (the app's work runs on its own threads) until [probe] gives a value; fails after a minute. */
    fun <T : Any> await(what: String = "the app", probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            idle()
            probe()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Runs the main looper (and, with [advance], its clock) until [condition] holds; fails after a minute. */
    fun until(advance: Boolean = false, condition: () -> Boolean) {
        await {
            if (advance) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            condition().takeIf { it }
        }
    }
}

/** The action of the intent an alarm fires. */
fun ShadowAlarmManager.ScheduledAlarm.action(): String? = operation?.let { shadowOf(it).savedIntent.action }
