package com.zalvato.threeendapp.watch

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.zalvato.threeendapp.standin.watch.StandInWatch
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part (test scope): Robolectric has no shadow for the insecure RFCOMM socket, so each
 * call gives a fresh socket whose streams a stand-in watch serves on its own thread.
 */
@Implements(BluetoothDevice::class)
class StandInWatchBluetoothShadow : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        val socket = ReflectionHelpers.callStaticMethod<BluetoothSocket>(
            ShadowBluetoothSocket::class.java,
            "create",
            ReflectionHelpers.ClassParameter.from(BluetoothDevice::class.java, device),
        )
        val watch = watches[device.address] ?: return socket
        val streams = Shadow.extract<ShadowBluetoothSocket>(socket)
        Thread({ watch.serve(streams.outputStreamSink, streams.inputStreamFeeder) }, "stand-in-watch").apply {
            isDaemon = true
            start()
        }
        return socket
    }

    companion object {
        val watches = ConcurrentHashMap<String, StandInWatch>()
    }
}
