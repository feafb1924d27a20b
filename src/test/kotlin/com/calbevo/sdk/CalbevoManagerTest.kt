/*
 * Checks CalbevoManager on Robolectric: Bluetooth state reads and observation, the global Logger
 * listener, the default scanner's discoveries, failure without permissions, and discovery through
 * an injected CalbevoScanner. Each test builds its own manager around a ManagerEvents recorder and
 * compares the recorded strings. clearLogger resets the global listener after every test so that
 * one test's listener cannot collect another test's messages.
 */
package com.calbevo.sdk

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.calbevo.sdk.stubs.SimulatedWearable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CalbevoManagerTest {
    /**
     * JUnit creates a new instance for each test, so every test starts with an empty recorder.
     */
    private val events = ManagerEvents()

    @After
    fun clearLogger() {
        // Logger.listener is global state shared by all tests, so it must be cleared after each
        // one.
        Logger.listener = null
    }

    /**
     * Changing the shadow adapter alone notifies no one. The broadcast reaches registered state
     * receivers, and idling the looper delivers it before the method returns.
     */
    private fun setAdapter(enabled: Boolean) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled)
        application.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, if (enabled) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun bluetoothStateIsObservedUntilCancelled() {
        val manager = CalbevoManager(application, events)
        // No permissions have been granted yet, so the state reads as UNAUTHORIZED.
        assertEquals(BluetoothState.UNAUTHORIZED, manager.bluetoothState)
        bluetoothReady()
        // The same manager now reads READY. The state is therefore read on demand, not fixed when
        // the manager was built.
        assertEquals(BluetoothState.READY, manager.bluetoothState)

        val states = mutableListOf<BluetoothState>()
        // The callback first receives the current state, READY, which is why the list reaches two
        // entries after one change.
        val subscription = manager.observeBluetoothState { states.add(it) }
        // RxAndroidBle reads the state and registers its receiver from a timer thread.
        waitUntil("the receiver") {
            shadowOf(application).registeredReceivers.any { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) }
        }
        // Sending this broadcast before the receiver is registered would be lost, which is why the
        // wait above comes first.
        setAdapter(false)
        waitUntil("the change") { states.size == 2 }
        // Sending OFF a second time must add nothing; the final list holds one POWERED_OFF.
        setAdapter(false)
        subscription.cancel()
        // This comes after cancel, so it must not add READY to the list.
        setAdapter(true)
        assertEquals(listOf(BluetoothState.READY, BluetoothState.POWERED_OFF), states)
    }

    @Test
    fun loggerListenerHearsTheSdk() {
        val messages = mutableListOf<String>()
        Logger.listener = object : Logger.Listener {
            override fun onLog(msg: String) { messages.add(msg) }
            override fun onWarning(msg: String) { messages.add("warning $msg") }
            override fun onError(msg: String, throwable: Throwable) { messages.add("error $msg") }
        }
        bluetoothReady()
        val manager = CalbevoManager(application, events)
        manager.scan()
        // The second scan only logs a message; events still holds a single "started".
        manager.scan()
        assertTrue(messages.toString(), "Scan already running" in messages)
        assertEquals(listOf("started"), events.events)
    }

    @Test
    fun defaultScannerDiscoversSupportedDevices() {
        bluetoothReady()
        val manager = CalbevoManager(application, events)
        val calbevo = SimulatedWearable(rssi = -42)
        val other = SimulatedWearable(address = "C0:FF:EE:00:00:02", name = "Other watch")
        val unnamed = SimulatedWearable(address = "C0:FF:EE:00:00:03", name = null, rssi = -70)
        manager.scan()
        // The scanner registers from another thread. Advertising before a callback exists would go
        // unseen.
        waitUntil("the scan") { shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        other.advertise()
        calbevo.advertise()
        unnamed.advertise()
        // Only two discoveries are expected: the wearable named Other watch is dropped, while the
        // unnamed one is reported with a null name.
        waitUntil("two discoveries") { events.devices.size == 2 }
        manager.stopScan()
        // A repeated stopScan must not report a second "stopped".
        manager.stopScan()
        assertEquals(listOf("started", "discovered Calbevo -42", "discovered null -70", "stopped"), events.events)
        assertEquals("C0:FF:EE:00:00:01", events.devices[0].address())
    }

    @Test
    fun scanWithoutPermissionFails() {
        // bluetoothReady is never called, so no permissions are granted and the scan fails with
        // code -1 after reporting its start.
        val manager = CalbevoManager(application, events)
        manager.scan()
        waitUntil("the failure") { events.events.size == 2 }
        assertEquals(listOf("started", "failed -1"), events.events)
    }

    @Test
    fun injectedScannerFeedsDiscovery() {
        val wearable = SimulatedWearable(name = "Calbevo 2")
        lateinit var found: (CalbevoDiscoveredDevice) -> Unit
        // This fake scanner keeps the onDevice callback, so the test can hand it a device
        // directly.
        val scanner = object : CalbevoScanner {
            override fun startScan(onDevice: (CalbevoDiscoveredDevice) -> Unit, onError: (Throwable) -> Unit) { found = onDevice }
            override fun stopScan() {}
        }
        val manager = CalbevoManager(application, events, scanner)
        manager.scan()
        // The trailing lambda builds the DevicePeripheral from the manager's RxBleClient for the
        // wearable's address.
        found(CalbevoDiscoveredDevice(wearable.address, "Calbevo 2", -50) {
            DevicePeripheral(manager.rxBleClient.getBleDevice(wearable.address))
        })
        // Nothing is waited for, so an injected discovery must reach the delegate within the found
        // call.
        assertEquals(listOf("started", "discovered Calbevo 2 -50"), events.events)
    }
}
