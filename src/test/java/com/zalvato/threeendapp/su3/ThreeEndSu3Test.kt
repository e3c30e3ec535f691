/*
 * Robolectric tests for strong (su3) commands, simulation commands, the su3 directory screen and
 * the chong glyph list. Most tests post data to the server through `standIn()`, which adds the
 * user's login id, then run `contact()` so the app pulls it in. They check the app's response in
 * three places: the posted notifications, the first ledger entry kept in SharedPreferences, and
 * the receipts the server records, ordered by sequence. The ledger and simulation tests call
 * `ThreeEndSu3DurableState` and `ThreeEndSimulationState` directly, without the network, to check
 * rules on acknowledgements, phone channels, deadlines and concurrent writes.
 */
package com.zalvato.threeendapp.su3

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.ThreeEndTestHost
import com.zalvato.threeendapp.ThreeEndTestHost.await
import com.zalvato.threeendapp.ThreeEndTestHost.idle
import com.zalvato.threeendapp.core.NetworkAccountGateway
import com.zalvato.threeendapp.core.ThreeEndChongGlyphDisplay
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.core.ThreeEndSimulationCommandAdapter
import com.zalvato.threeendapp.core.ThreeEndSimulationKeyValueStore
import com.zalvato.threeendapp.core.ThreeEndSimulationPresenter
import com.zalvato.threeendapp.core.ThreeEndSimulationState
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter
import com.zalvato.threeendapp.core.ThreeEndSu3DurableState
import com.zalvato.threeendapp.ui.ThreeEndSu3DirectoryActivity
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Strong (su3) and simulation reminders, from the status contact to the acknowledged upload; the
 * su3 directory screen; the chong glyph list and its receipt.
 */
@RunWith(RobolectricTestRunner::class)
class ThreeEndSu3Test {
    /**
     * The application context; it gives access to the notification service, SharedPreferences and
     * the stored glyph records.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the NotificationManager again.
     */
    private val notifications get() = context.getSystemService(NotificationManager::class.java)
    private lateinit var session: ThreeEndSession

    @Before
    fun setUp() {
        // Must run before permissions, quiet hours and sign-in are set.
        ThreeEndTestHost.prepare()
        // The user has allowed notifications.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Its quiet hours (22:00-08:00 by default) lie away from now, whatever the hour of the run.
        ThreeEndTestHost.quietHours(Duration.ofHours(6))
        // The random 8-character suffix keeps each test's commands and receipts apart on the
        // server.
        session = ThreeEndTestHost.signIn("su3-" + UUID.randomUUID().toString().take(8))
    }

    @Test
    fun statusContactRingsThePhoneAndRecordsReceivedThenRinging() {
        // The returned command JSON holds the server-assigned `commandId` and `contentHash` used
        // in later checks.
        val command = standIn("/standin/su3/commands", JSONObject().put("title", "冲").put("body", "停一下"))
        contact()
        val ringing = await("the phone rings") { strongNotification() }
        assertEquals("冲", ringing.extras.getString(Notification.EXTRA_TITLE))
        // The action order is part of the check: the stop action comes first.
        assertEquals(listOf("停止", "确认"), ringing.actions.map { it.title.toString() })
        await("RINGING is in the ledger") { ledgerEntry()?.takeIf { it.getString("state") == "RINGING" } }
        // The second contact uploads the receipts recorded since the first one.
        contact()
        // Receipts are sorted by sequence, so RECEIVED must have been recorded before RINGING.
        assertEquals(listOf("RECEIVED", "RINGING"), serverStates("receipts"))
        assertEquals(command.getString("commandId"), serverReceipts("receipts").getJSONObject(0).getString("commandId"))
    }

    @Test
    fun stopActionRecordsStoppedAndTheUploadIsAcknowledged() {
        val command = standIn("/standin/su3/commands", JSONObject().put("title", "冲").put("body", "停一下"))
        contact()
        val ringing = await("the phone rings") { strongNotification() }
        await("RINGING is in the ledger") { ledgerEntry()?.takeIf { it.getString("state") == "RINGING" } }
        // Sends the stop action's PendingIntent, as tapping it would.
        ringing.actions.first { it.title.toString() == "停止" }.actionIntent.send()
        idle()
        // An empty `pending` array means the server acknowledged every receipt of the entry.
        await("STOPPED is acknowledged") {
            ledgerEntry()?.takeIf { it.getString("state") == "STOPPED" && it.getJSONArray("pending").length() == 0 }
        }
        assertTrue("STOPPED" in serverStates("receipts"))
        assertNull(strongNotification())
        // After STOPPED the command no longer counts as active for its id and content hash.
        assertNull(ThreeEndSu3DurableState.active(context, command.getString("commandId"), command.getString("contentHash")))
    }

    @Test
    fun anExpiredCommandIsNotRung() {
        // The command was issued 20 minutes ago and expired 10 minutes ago, so it has already
        // expired when the phone receives it.
        val now = OffsetDateTime.now(ZoneOffset.UTC)
        standIn(
            "/standin/su3/commands",
            JSONObject().put("title", "冲").put("body", "过期")
                .put("issuedAt", now.minusMinutes(20).toString()).put("expiresAt", now.minusMinutes(10).toString()),
        )
        contact()
        idle()
        assertNull(strongNotification())
        assertNull(ledgerEntry())
        // Not even RECEIVED is uploaded for an expired command.
        assertEquals(emptyList<String>(), serverStates("receipts"))
    }

    @Test
    fun simulationCommandShowsItsNotificationAndConfirmRecordsConfirmed() {
        // An empty body still becomes a POST, and `standIn` adds the login id to it.
        standIn("/standin/su3/simulations", JSONObject())
        contact()
        val shown = await("the simulation notification") {
            notifications.activeNotifications.map { it.notification }
                .firstOrNull { it.channelId == ThreeEndSimulationPresenter.CHANNEL }
        }
        assertEquals("模拟提醒（测试）", shown.extras.getString(Notification.EXTRA_TITLE))
        await("RINGING is uploaded") { serverStates("simulationReceipts").takeIf { "RINGING" in it } }
        shown.actions.single { it.title.toString() == "确认（模拟）" }.actionIntent.send()
        idle()
        await("CONFIRMED is uploaded") { serverStates("simulationReceipts").takeIf { "CONFIRMED" in it } }
        // The full upload history, in sequence order, ends with CONFIRMED.
        assertEquals(listOf("RECEIVED", "RINGING", "CONFIRMED"), serverStates("simulationReceipts"))
    }

    @Test
    fun simulationStepsTakenAtOnceOnTwoThreadsAreBothKept() {
        // Both the store and the latch are captured by the object below, so tests can switch
        // waiting on after registration.
        var stored: String? = null
        var readers: CountDownLatch? = null
        // Each read waits a moment for a second reader, as two threads that load at once would.
        val store = object : ThreeEndSimulationKeyValueStore {
            // While `readers` is null, reads return at once. With a latch of 2, each read counts
            // down and waits up to 1 s, so both threads read the same value before either writes.
            override fun read(): String? = stored.also { readers?.run { countDown(); await(1, TimeUnit.SECONDS) } }
            // Writes always report success, so a lost step can only come from one write
            // overwriting the other.
            override fun write(value: String): Boolean { stored = value; return true }
        }
        val now = OffsetDateTime.now(ZoneOffset.UTC)
        val commands = listOf("sim-a", "sim-b").map {
            // Two commands in the same run with ids `sim-a` and `sim-b`, a 64-character string of
            // repeated "ab", and times of now and an hour later.
            ThreeEndSimulationCommandAdapter.Command("run-1", it, "ab".repeat(32), now, now.plusHours(1))
        }
        // Registration happens before the latch exists, so these reads do not wait.
        commands.forEach { ThreeEndSimulationState(store).register(it) }
        readers = CountDownLatch(2)
        // As the program does, each step goes through a state object of its own.
        commands.map { Thread { ThreeEndSimulationState(store).advance(it.commandId, ThreeEndSu3CommandAdapter.ReceiptState.RECEIVED) }.apply { start() } }
            .forEach { it.join() }
        // Both RECEIVED steps must remain pending; if one write overwrote the other, only one
        // would be left.
        assertEquals(2, ThreeEndSimulationState(store).pending().size)
    }

    @Test
    fun ledgerTakesOnlyAcksThatEchoTheReceipt() {
        val command = placedCommand()
        val now = OffsetDateTime.now(ZoneOffset.UTC)
        // `beginBridge` gets the command's own expiry as deadline and the same `now` twice; the
        // cast throws if the bridge was not accepted.
        val begun = ThreeEndSu3DurableState.beginBridge(context, command, "t1", now, command.expiresAt, now)
            as ThreeEndSu3DurableState.BridgeBegin.Accepted
        val sent = mutableListOf<ThreeEndSu3CommandAdapter.Receipt>()
        // Builds an acknowledgement that copies the receipt's version, command id, hash and status
        // id, with `through` as the sequence acknowledged up to; `statusId` can be overridden to
        // make an ack that does not match.
        fun ack(receipt: ThreeEndSu3CommandAdapter.Receipt, through: Long, statusId: String = receipt.statusId) =
            ThreeEndSu3CommandAdapter.ReceiptAck(receipt.contractVersion, receipt.commandId, receipt.contentHash, statusId, through)
        // Another status id, or a sequence the command has not reached, leaves the receipt pending.
        ThreeEndSu3DurableState.drain(context) { sent += it; ack(it, 1, statusId = "other") }
        // Acknowledging through sequence 2 is rejected while the receipt is still at 1.
        ThreeEndSu3DurableState.drain(context) { sent += it; ack(it, 2) }
        assertEquals(1, ledgerEntry()!!.getJSONArray("pending").length())
        // The ack through 1 matches the receipt, so the ledger entry clears its pending list.
        ThreeEndSu3DurableState.drain(context) { sent += it; ack(it, 1) }
        assertEquals(0, ledgerEntry()!!.getJSONArray("pending").length())
        // All three drains sent the same request id, so the rejected acks led to a resend of the
        // same receipt, not a new one.
        assertEquals(listOf(begun.receipt.requestId), sent.map { it.requestId }.distinct())
        // The phone may not ring before it was selected, nor with a channel the command did not ask for.
        val silent = setOf(ThreeEndSu3DurableState.PhoneChannel.WAKE_SCREEN)
        // Before `selectPhone`, confirming channels for the bridge token gives Stale.
        assertEquals(
            ThreeEndSu3DurableState.PhoneActivationResult.Stale,
            ThreeEndSu3DurableState.confirmPhoneChannelsStarted(context, begun.token, silent, now),
        )
        ThreeEndSu3DurableState.selectPhone(context, begun.token, ThreeEndSu3DurableState.FallbackReason.BRIDGE_UNAVAILABLE, now)
        // Once the phone is selected, a set holding only WAKE_SCREEN gives NoSuccessfulChannel.
        assertEquals(
            ThreeEndSu3DurableState.PhoneActivationResult.NoSuccessfulChannel,
            ThreeEndSu3DurableState.confirmPhoneChannelsStarted(context, begun.token, silent, now),
        )
    }

    @Test
    fun aBridgeDeadlinePastTheCommandsExpiryIsRefusedAndTheLedgerStillLoads() {
        val command = placedCommand()
        // The device clock runs 10 s ahead of the decision clock.
        val now = OffsetDateTime.now(ZoneOffset.UTC)
        // The deadline is set 5 s past the command's expiry and the decision clock 10 s behind
        // `now`; `beginBridge` must throw.
        val refused = runCatching {
            ThreeEndSu3DurableState.beginBridge(context, command, "t1", now, command.expiresAt.plusSeconds(5), now.minusSeconds(10))
        }
        assertEquals("su3_bridge_deadline_invalid", refused.exceptionOrNull()?.message)
        // The refusal leaves no active entry, and reading the ledger afterwards still works.
        assertNull(ThreeEndSu3DurableState.active(context, command.commandId, command.contentHash))
    }

    @Test
    fun directoryScreenListsTheCatalogAndEnablingAGroupSendsTheActivation() {
        // The returned catalog holds the `submissionId` that the screen must show.
        val catalog = standIn(
            "/standin/su3/catalogs",
            JSONObject().put("groups", JSONArray().put(JSONObject().put("groupId", "g1").put("displayText", "子午冲"))),
        )
        val activity = Robolectric.buildActivity(ThreeEndSu3DirectoryActivity::class.java).setup().get()
        // Clicking refresh loads the catalog into the list that is awaited below.
        activity.findViewById<Button>(R.id.btnSu3DirectoryRefresh).performClick()
        val list = activity.findViewById<LinearLayout>(R.id.layoutSu3Catalogs)
        val group = await("the catalog is listed") { list.children().filterIsInstance<CheckBox>().firstOrNull() }
        // The checkbox text combines the group's display text with its state.
        assertEquals("子午冲（READY）", group.text.toString())
        assertTrue(list.children().filterIsInstance<TextView>().any { catalog.getString("submissionId") in it.text })
        group.isChecked = true
        // `single` fails if there is not exactly one confirm button.
        list.children().filterIsInstance<Button>().single { it.text == "确认逐组启用与后台选择" }.performClick()
        val activation = await("the activation is recorded") {
            // The first activation the server records must have revision 1.
            serverReceipts("catalogs").getJSONObject(0).getJSONObject("activation").takeIf { it.getInt("revision") == 1 }
        }
        assertEquals("g1", activation.getJSONArray("enabledGroups").getJSONObject(0).getString("groupId"))
        // Waits until the list is redrawn with the group checked after the server confirms.
        assertTrue(await("the confirmed choice is shown") {
            list.children().filterIsInstance<CheckBox>().firstOrNull()?.takeIf { it.isChecked }
        }.isChecked)
    }

    @Test
    fun chongGlyphListIsFetchedAndItsReceiptSent() {
        // One glyph item with setting version 3; the server adds a `revision` that the receipt
        // must echo.
        val glyphs = standIn(
            "/standin/su3/chong-glyphs",
            JSONObject().put("settingVersion", 3).put(
                "items",
                JSONArray().put(
                    JSONObject().put("eventId", "e1").put("targetLocal", "2030-01-01T10:00")
                        .put("effectUntil", "2030-01-01T11:00").put("glyph", "子").put("ruleIds", JSONArray().put("r1")),
                ),
            ),
        )
        contact()
        // `optJSONObject(0)` gives null until a receipt exists, so `await` keeps polling.
        val receipt = await("the glyph receipt") { serverReceipts("glyphReceipts").optJSONObject(0) }
        assertEquals(glyphs.getString("revision"), receipt.getString("revision"))
        assertEquals(3, receipt.getInt("settingVersion"))
        // The stored records keep the setting version for this user.
        assertEquals(3, ThreeEndChongGlyphDisplay.records(context).settingVersion(session.userId))
    }

    /**
     * Lists direct children only, in layout order.
     */
    private fun ViewGroup.children(): List<View> = (0 until childCount).map(::getChildAt)

    /** A command placed on the stand-in, as the phone reads it from the status contact. */
    private fun placedCommand(): ThreeEndSu3CommandAdapter.Command = ThreeEndSu3CommandAdapter.command(
        standIn("/standin/su3/commands", JSONObject().put("title", "合").put("body", "b")),
        session.userId,
    )

    private fun contact() {
        // Runs one status contact with the server; the tests use it to pull commands, simulations
        // and glyph lists and to upload pending receipts.
        NetworkAccountGateway(context).status(session)
    }

    /**
     * Matches any channel whose id starts with the strong-reminder prefix; null when no strong
     * notification is showing.
     */
    private fun strongNotification(): Notification? = notifications.activeNotifications.map { it.notification }
        .firstOrNull { it.channelId?.startsWith("three_end_strong_reminder") == true }

    /**
     * Null when the ledger has never been written; otherwise the first entry, or null if the entry
     * list is empty.
     */
    private fun ledgerEntry(): JSONObject? =
        context.getSharedPreferences("three_end_su3_execution_v1", Context.MODE_PRIVATE).getString("ledger_v2", null)
            ?.let { JSONObject(it).getJSONArray("entries").optJSONObject(0) }

    /**
     * A null body makes `standIn` send a GET for this login's recorded state, and `kind` picks
     * which receipt array to return.
     */
    private fun serverReceipts(kind: String): JSONArray = standIn("/standin/su3/state/${session.loginId}", null).getJSONArray(kind)

    /**
     * Sorting by `sequence` gives the receipt states in the order they were recorded, whatever
     * order the server returns them in.
     */
    private fun serverStates(kind: String): List<String> = serverReceipts(kind).let { receipts ->
        (0 until receipts.length()).map { receipts.getJSONObject(it) }.sortedBy { it.getLong("sequence") }.map { it.getString("state") }
    }

    /**
     * Adds the login id to the caller's JSONObject itself before sending it as a POST; a null body
     * sends a GET instead.
     */
    private fun standIn(path: String, body: JSONObject?): JSONObject =
        ThreeEndTestHost.standIn(if (body == null) "GET" else "POST", path, body?.put("loginId", session.loginId))
}
