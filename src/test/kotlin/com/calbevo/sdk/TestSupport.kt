/*
 * Provides helpers shared by the SDK tests: Bluetooth readiness, a polling wait that pumps the
 * main looper, and two delegate recorders that turn callbacks into strings. It also provides a
 * connect shortcut that goes straight from an address to a connected Device. The recorders'
 * strings are exactly what the tests compare. Changing a format here changes every expected list
 * in DeviceCommandTest, DeviceConnectionTest and CalbevoManagerTest. Most tests call
 * bluetoothReady before building a manager. Without it, the manager reports UNAUTHORIZED and a
 * scan fails with code -1.
 */
package com.calbevo.sdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import org.robolectric.RuntimeEnvironment
import android.app.Application
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * A getter, not a stored value, so each read returns the Application of the test that is running.
 */
val application: Application get() = RuntimeEnvironment.getApplication()

/**
 * Grants the three permissions and turns the shadow adapter on. It sends no state broadcast;
 * CalbevoManagerTest.setAdapter does that when a change must be observed.
 */
fun bluetoothReady() {
    shadowOf(application).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
    )
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
}

/** Runs the main looper until the condition holds; RxAndroidBle works on its own threads. */
fun waitUntil(what: String, condition: () -> Boolean) {
    // Five seconds per wait; CalbevoExample uses its own ten-second limit.
    val deadline = System.currentTimeMillis() + 5_000
    // The condition is checked before any looper work, so a condition that already holds returns
    // at once.
    while (!condition()) {
        // Fails the test with a message naming the awaited event.
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
        // Runs callbacks and Dispatchers.Main coroutines queued on the main looper. They do not
        // run until the looper is idled.
        ShadowLooper.idleMainLooper()
        // Lets the background Bluetooth threads advance between checks.
        Thread.sleep(5)
    }
}

/**
 * Records scan events as "started", "stopped", "failed code" and "discovered name rssi". The found
 * Device objects are kept in discovery order so that tests can connect to them.
 */
class ManagerEvents : CalbevoManagerDelegate {
    val events = mutableListOf<String>()
    val devices = mutableListOf<Device>()
    override fun onDeviceScanStarted() { events.add("started") }
    override fun onDeviceScanStopped() { events.add("stopped") }
    override fun onDeviceScanFailed(errorCode: Int) { events.add("failed $errorCode") }
    override fun didDiscover(device: Device, rssi: Int) {
        devices.add(device)
        events.add("discovered ${device.name()} $rssi")
    }
}

/** Records every delegate call as a line of text. */
class DeviceEvents : DeviceDelegate {
    /**
     * Wrapped in a synchronized list so that appends and snapshot reads from different threads do
     * not interleave.
     */
    val events = java.util.Collections.synchronizedList(mutableListOf<String>())
    /**
     * toList copies the list through its synchronized toArray. The prefix search then runs on that
     * copy, without iterating the shared list unguarded.
     */
    fun has(prefix: String) = events.toList().any { it.startsWith(prefix) }
    /**
     * Parts are joined with single spaces. For example, add("ECG", 1000L, 0.5f) records "ECG 1000
     * 0.5", and a null part becomes "null".
     */
    private fun add(vararg parts: Any?) { events.add(parts.joinToString(" ")) }

    override fun didConnect(device: Device) = add("connected")
    override fun didDisconnect(device: Device, disconnectReason: DisconnectReason) = add("disconnected", disconnectReason)
    override fun didReceiveECG(device: Device, timestamp: Long, value: Float) = add("ECG", timestamp, value)
    override fun didReceiveRespiration(device: Device, timestamp: Long, value: Float) = add("Respiration", timestamp, value)
    override fun didReceiveRespirationRate(device: Device, timestamp: Long, value: Int) = add("RespirationRate", timestamp, value)
    override fun didReceiveBatteryLevel(device: Device, stateOfCharge: Int) = add("Battery", stateOfCharge)
    override fun didReceiveSkinTemperature(device: Device, timestamp: Long, value: Float) = add("SkinTemperature", timestamp, value)
    override fun didReceiveAccelerometer(device: Device, timestamp: Long, ax: Float, ay: Float, az: Float) = add("Accelerometer", timestamp, ax, ay, az)
    override fun didReceiveGyroscope(device: Device, timestamp: Long, gx: Float, gy: Float, gz: Float) = add("Gyroscope", timestamp, gx, gy, gz)
    override fun didReceiveMagnetometer(device: Device, timestamp: Long, mx: Float, my: Float, mz: Float) = add("Magnetometer", timestamp, mx, my, mz)
    override fun didReceiveQuaternion(device: Device, timestamp: Long, qw: Float, qx: Float, qy: Float, qz: Float) = add("Quaternion", timestamp, qw, qx, qy, qz)
    override fun didReceiveOrientation(device: Device, timestamp: Long, roll: Float, pitch: Float, yaw: Float) = add("Orientation", timestamp, roll, pitch, yaw)
    override fun didReceiveEDA(device: Device, timestamp: Long, conductance: Float) = add("EDA", timestamp, conductance)
    override fun didReceiveGPS(device: Device, timestamp: Long, latitude: Double, longitude: Double, altitude: Double, speed: Float, heading: Float, hdop: Float) =
        add("GPS", timestamp, latitude, longitude, altitude, speed, heading, hdop)
    override fun didReceiveBodyPosition(device: Device, timestamp: Long, bodyPosition: BodyPosition) = add("BodyPosition", timestamp, bodyPosition)
    override fun didReceiveActivity(device: Device, timestamp: Long, activity: ActivityType) = add("Activity", timestamp, activity)
    override fun didReceiveSteps(device: Device, timestamp: Long, value: Long) = add("Steps", timestamp, value)
    override fun didReceiveHeartRate(device: Device, timestamp: Long, heartRate: Int) = add("HeartRate", timestamp, heartRate)
    override fun didReceiveRr(device: Device, timestamp: Long, rr: Int) = add("Rr", timestamp, rr)
    override fun didReceivePressure(device: Device, timestamp: Long, value: Int) = add("Pressure", timestamp, value)
    override fun pressureWearStateDidChange(device: Device, wearState: WearState) = add("PressureWearState", wearState)
    override fun wearStateDidChange(device: Device, wearState: WearState) = add("WearState", wearState)
    override fun didDetectExercise(device: Device, exercise: Exercise) = add("Exercise", exercise)
    override fun didReceiveSoundVolume(device: Device, timestamp: Long, value: Int) = add("SoundVolume", timestamp, value)
    /**
     * Gives lines such as "error SDK Disconnected…" or "error PROTOCOL Unknown process id".
     */
    override fun didReceiveError(device: Device, error: CalbevoError) = add("error", error.code, error.message)
    override fun didReceivePayload(device: Device, process: String, payload: ByteArray, options: Long) =
        add("payload", process, payload.joinToString(",") { (it.toInt() and 0xFF).toString() })
    override fun processDidTerminate(device: Device, pid: Int) = add("terminated", pid)
    override fun didReceiveSignalQuality(device: Device, timestamp: Long, value: Int) = add("SignalQuality", timestamp, value)
    override fun syncStateDidChange(device: Device, state: SyncState) = add("SyncState", state)
    override fun didReceiveUnsynchronizedSize(device: Device, unsynchronizedSize: Int, syncBytesPerSecond: Float) = add("Unsynchronized", unsynchronizedSize)
    override fun didReceivePastECG(device: Device, timestamp: Long, value: Float) = add("PastECG", timestamp, value)
    override fun didReceivePastRespiration(device: Device, timestamp: Long, value: Float) = add("PastRespiration", timestamp, value)
    override fun didReceivePastSkinTemperature(device: Device, timestamp: Long, value: Float) = add("PastSkinTemperature", timestamp, value)
    override fun didReceivePastHeartRate(device: Device, timestamp: Long, heartRate: Int) = add("PastHeartRate", timestamp, heartRate)
    override fun didReceivePastRr(device: Device, timestamp: Long, rr: Int) = add("PastRr", timestamp, rr)
    override fun didReceivePastRespirationRate(device: Device, timestamp: Long, value: Int) = add("PastRespirationRate", timestamp, value)
    override fun didReceivePastActivity(device: Device, timestamp: Long, activity: ActivityType) = add("PastActivity", timestamp, activity)
    override fun didReceivePastSteps(device: Device, timestamp: Long, value: Long) = add("PastSteps", timestamp, value)
    override fun didReceivePastAccelerometer(device: Device, timestamp: Long, ax: Float, ay: Float, az: Float) = add("PastAccelerometer", timestamp, ax, ay, az)
    override fun didReceivePastGyroscope(device: Device, timestamp: Long, gx: Float, gy: Float, gz: Float) = add("PastGyroscope", timestamp, gx, gy, gz)
    override fun didReceivePastMagnetometer(device: Device, timestamp: Long, mx: Float, my: Float, mz: Float) = add("PastMagnetometer", timestamp, mx, my, mz)
    override fun didReceivePastQuaternion(device: Device, timestamp: Long, qw: Float, qx: Float, qy: Float, qz: Float) = add("PastQuaternion", timestamp, qw, qx, qy, qz)
    override fun didReceivePastOrientation(device: Device, timestamp: Long, roll: Float, pitch: Float, yaw: Float) = add("PastOrientation", timestamp, roll, pitch, yaw)
    override fun didReceivePastEDA(device: Device, timestamp: Long, conductance: Float) = add("PastEDA", timestamp, conductance)
    override fun didReceivePastGPS(device: Device, timestamp: Long, latitude: Double, longitude: Double, altitude: Double, speed: Float, heading: Float, hdop: Float) =
        add("PastGPS", timestamp, latitude, longitude, altitude, speed, heading, hdop)
    override fun didReceivePastBodyPosition(device: Device, timestamp: Long, bodyPosition: BodyPosition) = add("PastBodyPosition", timestamp, bodyPosition)
    override fun didReceivePastSoundVolume(device: Device, timestamp: Long, value: Int) = add("PastSoundVolume", timestamp, value)
    override fun didReceivePastPressure(device: Device, timestamp: Long, value: Int) = add("PastPressure", timestamp, value)
    override fun didDetectPastUserEvent(device: Device, timestamp: Long) = add("PastUserEvent", timestamp)
    override fun didReceivePastSignalQuality(device: Device, timestamp: Long, value: Int) = add("PastSignalQuality", timestamp, value)
}

/** Connects a device made by createDevice to the wearable and waits for didConnect. */
fun connect(wearable: com.calbevo.sdk.stubs.SimulatedWearable, events: DeviceEvents = DeviceEvents()): Device {
    bluetoothReady()
    // The delegate's scan events are not kept, because only the returned device matters here.
    val device = CalbevoManager(application, ManagerEvents()).createDevice(wearable.address)
    device.connect(events)
    waitUntil("didConnect") { events.has("connected") }
    return device
}
