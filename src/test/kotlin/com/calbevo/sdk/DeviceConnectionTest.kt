/*
 * Covers the connection lifecycle. A scanned device connects, exposes four metadata strings, has
 * the current time written to it and reports its battery. An empty firmware revision is reported
 * as an error and ends in an app disconnect. A doubled disconnect is reported once, and link-loss
 * statuses are mapped to DisconnectReason values. Every test waits on DeviceEvents lines through
 * waitUntil, which is what lets the background Bluetooth work and the main-looper callbacks
 * finish.
 */
package com.calbevo.sdk

import android.bluetooth.BluetoothAdapter
import com.calbevo.sdk.stubs.SimulatedWearable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceConnectionTest {
    private val events = DeviceEvents()

    @Test
    fun discoveredDeviceConnectsReadsMetadataSetsTimeAndReportsBattery() {
        bluetoothReady()
        val found = ManagerEvents()
        val manager = CalbevoManager(application, found)
        val wearable = SimulatedWearable(firmwareRevision = "4.1.2", hardwareRevision = "B", serialNumber = "SN42", manufacturerName = "Maker")
        manager.scan()
        waitUntil("the scan") { shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        wearable.advertise()
        waitUntil("didDiscover") { found.devices.isNotEmpty() }
        manager.stopScan()
        val device = found.devices[0]
        // Taken in seconds before connecting. The time written to the wearable must fall within
        // five seconds after this.
        val before = System.currentTimeMillis() / 1000

        device.connect(events)
        waitUntil("didConnect") { events.has("connected") }
        assertEquals(listOf("4.1.2", "B", "SN42", "Maker"),
            listOf(device.firmwareRevision, device.hardwareRevision, device.serialNumber, device.manufacturerName))
        waitUntil("the time") { wearable.writes.any { it.first == SimulatedWearable.CURRENT_TIME } }
        val time = wearable.writes.first { it.first == SimulatedWearable.CURRENT_TIME }.second
        assertEquals(4, time.size)
        // The four bytes are read as a little-endian count of seconds.
        val seconds = ByteBuffer.wrap(time).order(ByteOrder.LITTLE_ENDIAN).int.toLong()
        assertTrue("$seconds vs $before", seconds in before..before + 5)

        wearable.sendBattery(87)
        waitUntil("the battery level") { events.has("Battery") }
        // The time write produces no delegate event, so only the connection and battery lines are
        // expected.
        assertEquals(listOf("connected", "Battery 87"), events.events)
    }

    @Test
    fun missingFirmwareRevisionIsAnErrorAndDisconnects() {
        bluetoothReady()
        // An empty firmware string counts as missing metadata.
        val device = CalbevoManager(application, ManagerEvents()).createDevice(SimulatedWearable(firmwareRevision = "").address)
        device.connect(events)
        waitUntil("didDisconnect") { events.has("disconnected") }
        // didConnect never fires. The error comes first and is followed by an app disconnect.
        assertEquals(listOf("error SDK Missing device metadata: firmware", "disconnected APP_DISCONNECTED"), events.events)
    }

    @Test
    fun disconnectIsReportedOnce() {
        val device = connect(SimulatedWearable(), events)
        device.disconnect()
        // The second call must not produce a second didDisconnect.
        device.disconnect()
        waitUntil("didDisconnect") { events.has("disconnected") }
        // Gives any late duplicate callback time to arrive before the list is checked.
        Thread.sleep(50)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertEquals(listOf("connected", "disconnected APP_DISCONNECTED"), events.events)
    }

    @Test
    fun linkLossIsMappedToAReason() {
        // Status 8 must map to TIMEOUT and status 19 to DEVICE_DISCONNECTED.
        for ((status, reason) in listOf(8 to DisconnectReason.TIMEOUT, 19 to DisconnectReason.DEVICE_DISCONNECTED)) {
            val events = DeviceEvents()
            // The address is formatted from the status, so each iteration uses its own wearable.
            val wearable = SimulatedWearable(address = "C0:FF:EE:00:01:%02d".format(status))
            connect(wearable, events)
            wearable.dropLink(status)
            waitUntil("didDisconnect") { events.has("disconnected") }
            assertEquals("disconnected $reason", events.events.last())
            // A link loss also produces an SDK error whose message starts with Disconnected.
            assertTrue(events.events.toString(), events.has("error SDK Disconnected"))
        }
    }
}
