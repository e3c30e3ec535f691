/*
 * Binds a StandInWatch through ThreeEndWatchDialog twice, first with a wrong code and then with
 * the watch's own code, and checks what ThreeEndWatchLink.bound reports after each attempt. Before
 * each test, setUp pairs the watch with the shadowed Bluetooth adapter at a random address and
 * registers it in StandInWatchBluetoothShadow.watches. Any socket opened to that address is then
 * served by the watch. bindThroughDialog finds the dialog's views by type and text and polls the
 * dialog's last TextView until the bind result appears. The companion's two helpers are also used
 * by WatchHandoffTest.
 */
package com.zalvato.threeendapp.watch

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zalvato.threeendapp.ThreeEndTestHost
import com.zalvato.threeendapp.ThreeEndTestHost.descendants
import com.zalvato.threeendapp.core.watch.ThreeEndWatchLink
import com.zalvato.threeendapp.standin.watch.StandInWatch
import com.zalvato.threeendapp.ui.watch.ThreeEndWatchDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInWatchBluetoothShadow::class])
class WatchBindingTest {
    /**
     * The third argument is the code this test treats as correct ("246810" succeeds below), while
     * "135790" is the wrong one.
     */
    private val watch = StandInWatch("watch-01", "483 网络手表", "246810")
    /**
     * JUnit builds a new instance for each test method, so each test gets its own address.
     */
    private val address = randomAddress()

    @Before
    fun setUp() {
        ThreeEndTestHost.prepare()
        pairStandInWatch(watch, address)
    }

    @Test
    fun bindsWithTheWatchCodeAndRefusesAWrongOne() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals("绑定失败：绑定码不对", bindThroughDialog(activity, "135790"))
        // After the refused code, bound still gives null, so a failed attempt leaves no binding
        // behind.
        assertNull(ThreeEndWatchLink.bound(activity))

        assertEquals("已绑定。正在同步提醒与火焰…", bindThroughDialog(activity, "246810"))
        val bound = ThreeEndWatchLink.bound(activity)!!
        assertEquals("watch-01", bound.deviceId)
        assertEquals("483 网络手表", bound.deviceName)
    }

    /** Opens the dialog, picks the paired watch, types the code, taps 绑定 and returns the note. */
    private fun bindThroughDialog(activity: Activity, code: String): String {
        ThreeEndWatchDialog.show(activity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val views = descendants(dialog.window!!.decorView)
        // The device button is found by the address in its text. This works only because
        // pairStandInWatch registered the device under this same address.
        views.filterIsInstance<Button>().first { it.text.contains(address) }.performClick()
        val field = views.filterIsInstance<EditText>().single()
        field.setText(code)
        views.filterIsInstance<Button>().first { it.text == "绑定" }.performClick()
        // The note is the last line of the dialog's own content.
        val content = field.parent as ViewGroup
        val note = content.getChildAt(content.childCount - 1) as TextView
        // Polls at most 200 times, with a 50 ms sleep after each miss, so the wait lasts about 10
        // s. The watch answers on its own thread, so the main looper is idled on every pass to run
        // whatever work the reply posts. A note starting with either prefix ends the wait and
        // closes the dialog. On timeout the current text is returned and the caller's assertEquals
        // fails.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (note.text.startsWith("绑定失败") || note.text.startsWith("已绑定")) return note.text.toString().also { dialog.dismiss() }
            Thread.sleep(50)
        }
        return note.text.toString()
    }

    companion object {
        /**
         * Six random bytes, each written as two upper-case hex digits and joined by colons, for
         * example "0A:FF:13:7C:00:B2". This is the colon-separated upper-case form that
         * BluetoothAdapter.getRemoteDevice accepts.
         */
        fun randomAddress(): String =
            List(6) { "%02X".format(java.util.concurrent.ThreadLocalRandom.current().nextInt(256)) }.joinToString(":")

        /** The watch is paired in the system and answers on its RFCOMM service. */
        fun pairStandInWatch(watch: StandInWatch, address: String): BluetoothDevice {
            val app = RuntimeEnvironment.getApplication()
            // The permission is granted before the adapter and device are set up, so the app's
            // Bluetooth calls run with BLUETOOTH_CONNECT held.
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
            val adapter = BluetoothAdapter.getDefaultAdapter()
            shadowOf(adapter).setEnabled(true)
            val device = adapter.getRemoteDevice(address)
            shadowOf(device).setName(watch.deviceName)
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
            // The bonded set is replaced by this one device, so it is the only bonded device the
            // adapter reports.
            shadowOf(adapter).setBondedDevices(setOf(device))
            // The watch is registered last, under the same address. The shadow reads this map on
            // every socket it creates, so no socket opened for this address is served until this
            // line has run.
            StandInWatchBluetoothShadow.watches[address] = watch
            return device
        }
    }
}
