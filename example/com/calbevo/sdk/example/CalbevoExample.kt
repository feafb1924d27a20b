/*
 * Runs one full session as a Robolectric test against a simulated wearable that holds live
 * samples, past samples and an unsynchronized size. The manager delegate stops the scan and
 * connects on the first discovery. deviceDelegate then drives the rest of the session. On
 * didConnect it starts collecting and then synchronizing. When the sync state reaches END it stops
 * synchronization and disconnects, and didDisconnect sets the flag that ends the polling loop in
 * run. That loop is the only thing that moves the session forward: SDK callbacks and
 * Dispatchers.Main coroutines run only when it idles the main looper.
 */
package com.calbevo.sdk.example

import com.calbevo.sdk.ActivityType
import com.calbevo.sdk.BodyPosition
import com.calbevo.sdk.CalbevoError
import com.calbevo.sdk.CalbevoManager
import com.calbevo.sdk.CalbevoManagerDelegate
import com.calbevo.sdk.DataType
import com.calbevo.sdk.Device
import com.calbevo.sdk.DeviceDelegate
import com.calbevo.sdk.DisconnectReason
import com.calbevo.sdk.Exercise
import com.calbevo.sdk.SyncState
import com.calbevo.sdk.WearState
import com.calbevo.sdk.application
import com.calbevo.sdk.bluetoothReady
import com.calbevo.sdk.stubs.SimulatedWearable
import com.calbevo.sdk.stubs.SimulatedWearable.Sample
import java.util.EnumSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Scans, connects, collects ECG and respiration, synchronises stored data and disconnects, on
 * Robolectric with the simulated wearable. Run: mvn -B test -Dtest=CalbevoExample
 */
@RunWith(RobolectricTestRunner::class)
class CalbevoExample {
    /**
     * Set on the first didDiscover. It makes later discoveries of the same advertising wearable
     * return early, and it stops the loop from advertising again.
     */
    private var discovered = false
    /**
     * Set only in didDisconnect, at the very end of the chain; the loop in run checks it on each
     * pass.
     */
    private var finished = false

    @Test
    fun run() {
        // The host's part: Bluetooth on and permitted, a wearable in range with data to send.
        bluetoothReady()
        // Firmware 4.0.0 takes the collect path whose pid and text flag frame DeviceCommandTest
        // checks for this revision.
        val wearable = SimulatedWearable(firmwareRevision = "4.0.0")
        // Both samples are stamped 1000. Each ECG value is reported as its own didReceiveECG call,
        // so this sample produces three ECG lines and one respiration line.
        wearable.liveSamples = listOf(Sample(DataType.ECG, 1000, 0.1f, 0.4f, -0.2f), Sample(DataType.RESPIRATION, 1000, 0.7f))
        // These are reported only during synchronization, through the didReceivePast callbacks.
        wearable.pastSamples = listOf(Sample(DataType.ECG, 500, 0.3f), Sample(DataType.RESPIRATION, 500, 0.6f))
        // Reported through didReceiveUnsynchronizedSize during synchronization, after the past
        // samples and before the END state.
        wearable.unsynchronizedSize = 2048

        // The app's part.
        lateinit var manager: CalbevoManager
        // manager is lateinit because the delegate built in this same expression calls
        // manager.stopScan.
        manager = CalbevoManager(application, object : CalbevoManagerDelegate {
            override fun onDeviceScanStarted() = println("Scan started")
            override fun onDeviceScanStopped() = println("Scan stopped")
            override fun onDeviceScanFailed(errorCode: Int) = println("Scan failed: $errorCode")
            override fun didDiscover(device: Device, rssi: Int) {
                if (discovered) return
                discovered = true
                println("Discovered ${device.name()} ${device.address()} rssi $rssi")
                // Scanning stops before the connection attempt, so that only this one wearable is
                // pursued.
                manager.stopScan()
                device.connect(deviceDelegate)
            }
        })
        // Discovery only happens once the loop below makes the wearable advertise.
        manager.scan()

        // If the disconnect never arrives, the check after ten seconds fails the test rather than
        // letting it loop forever.
        val deadline = System.currentTimeMillis() + 10_000
        while (!finished) {
            check(System.currentTimeMillis() < deadline) { "The example did not finish" }
            // The wearable advertises until it is found; the main looper runs the SDK's callbacks.
            if (!discovered) wearable.advertise()
            // Runs the queued main-thread work: SDK callbacks and the coroutines launched on
            // Dispatchers.Main.
            ShadowLooper.idleMainLooper()
            // Lets the SDK's background Bluetooth threads make progress between looper runs.
            Thread.sleep(10)
        }
    }

    /**
     * Created during construction, so it already exists by the time didDiscover passes it to
     * connect.
     */
    private val deviceDelegate = object : DeviceDelegate {
        override fun didConnect(device: Device) {
            println("Connected: firmware ${device.firmwareRevision}, serial ${device.serialNumber}")
            // collect and startSynchronization suspend, so they run in a main-dispatcher
            // coroutine. Synchronization starts only after collect has returned its pid.
            CoroutineScope(Dispatchers.Main).launch {
                // The first set is the live streams wanted. The second, empty set leaves every
                // flag in the second flag word at zero.
                val collectPid = device.collect(EnumSet.of(DataType.ECG, DataType.RESPIRATION), EnumSet.noneOf(DataType::class.java))
                println("Collect pid: $collectPid")
                val syncPid = device.startSynchronization()
                println("Synchronization pid: $syncPid")
            }
        }

        // This one callback both logs each state and starts the teardown.
        override fun syncStateDidChange(device: Device, state: SyncState) {
            println("Sync state: $state")
            if (state == SyncState.END) {
                CoroutineScope(Dispatchers.Main).launch {
                    // The pid printed is the one stopSynchronization returns; in DeviceCommandTest
                    // the same call returns the pid of the stopped sync process.
                    println("Stopped synchronization pid: ${device.stopSynchronization()}")
                    // An app-initiated disconnect is reported to didDisconnect as
                    // APP_DISCONNECTED.
                    device.disconnect()
                }
            }
        }

        override fun didDisconnect(device: Device, disconnectReason: DisconnectReason) {
            println("Disconnected: $disconnectReason")
            // Ends the polling loop in run; nothing else sets this flag.
            finished = true
        }

        override fun didReceiveECG(device: Device, timestamp: Long, value: Float) = println("ECG $timestamp $value")
        override fun didReceiveRespiration(device: Device, timestamp: Long, value: Float) = println("Respiration $timestamp $value")
        override fun didReceivePastECG(device: Device, timestamp: Long, value: Float) = println("Past ECG $timestamp $value")
        override fun didReceivePastRespiration(device: Device, timestamp: Long, value: Float) = println("Past respiration $timestamp $value")
        // Only the byte count is printed; the sync rate is ignored.
        override fun didReceiveUnsynchronizedSize(device: Device, unsynchronizedSize: Int, syncBytesPerSecond: Float) =
            println("Unsynchronized: $unsynchronizedSize bytes")
        override fun processDidTerminate(device: Device, pid: Int) = println("Process $pid terminated")
        override fun didReceiveError(device: Device, error: CalbevoError) = println("Error: ${error.message}")
        // The remaining callbacks are empty because DeviceDelegate requires every one of them to
        // be implemented.
        override fun didReceivePayload(device: Device, process: String, payload: ByteArray, options: Long) {}
        override fun didReceiveRespirationRate(device: Device, timestamp: Long, value: Int) {}
        override fun didReceiveBatteryLevel(device: Device, stateOfCharge: Int) {}
        override fun didReceiveSkinTemperature(device: Device, timestamp: Long, value: Float) {}
        override fun didReceiveAccelerometer(device: Device, timestamp: Long, ax: Float, ay: Float, az: Float) {}
        override fun didReceiveGyroscope(device: Device, timestamp: Long, gx: Float, gy: Float, gz: Float) {}
        override fun didReceiveMagnetometer(device: Device, timestamp: Long, mx: Float, my: Float, mz: Float) {}
        override fun didReceiveQuaternion(device: Device, timestamp: Long, qw: Float, qx: Float, qy: Float, qz: Float) {}
        override fun didReceiveOrientation(device: Device, timestamp: Long, roll: Float, pitch: Float, yaw: Float) {}
        override fun didReceiveEDA(device: Device, timestamp: Long, conductance: Float) {}
        override fun didReceiveGPS(device: Device, timestamp: Long, latitude: Double, longitude: Double, altitude: Double, speed: Float, heading: Float, hdop: Float) {}
        override fun didReceiveBodyPosition(device: Device, timestamp: Long, bodyPosition: BodyPosition) {}
        override fun didReceiveActivity(device: Device, timestamp: Long, activity: ActivityType) {}
        override fun didReceiveSteps(device: Device, timestamp: Long, value: Long) {}
        override fun didReceiveHeartRate(device: Device, timestamp: Long, heartRate: Int) {}
        override fun didReceiveRr(device: Device, timestamp: Long, rr: Int) {}
        override fun didReceivePressure(device: Device, timestamp: Long, value: Int) {}
        override fun pressureWearStateDidChange(device: Device, wearState: WearState) {}
        override fun wearStateDidChange(device: Device, wearState: WearState) {}
        override fun didDetectExercise(device: Device, exercise: Exercise) {}
        override fun didReceiveSoundVolume(device: Device, timestamp: Long, value: Int) {}
        override fun didReceiveSignalQuality(device: Device, timestamp: Long, value: Int) {}
        override fun didReceivePastSkinTemperature(device: Device, timestamp: Long, value: Float) {}
        override fun didReceivePastHeartRate(device: Device, timestamp: Long, heartRate: Int) {}
        override fun didReceivePastRr(device: Device, timestamp: Long, rr: Int) {}
        override fun didReceivePastRespirationRate(device: Device, timestamp: Long, value: Int) {}
        override fun didReceivePastActivity(device: Device, timestamp: Long, activity: ActivityType) {}
        override fun didReceivePastSteps(device: Device, timestamp: Long, value: Long) {}
        override fun didReceivePastAccelerometer(device: Device, timestamp: Long, ax: Float, ay: Float, az: Float) {}
        override fun didReceivePastGyroscope(device: Device, timestamp: Long, gx: Float, gy: Float, gz: Float) {}
        override fun didReceivePastMagnetometer(device: Device, timestamp: Long, mx: Float, my: Float, mz: Float) {}
        override fun didReceivePastQuaternion(device: Device, timestamp: Long, qw: Float, qx: Float, qy: Float, qz: Float) {}
        override fun didReceivePastOrientation(device: Device, timestamp: Long, roll: Float, pitch: Float, yaw: Float) {}
        override fun didReceivePastEDA(device: Device, timestamp: Long, conductance: Float) {}
        override fun didReceivePastGPS(device: Device, timestamp: Long, latitude: Double, longitude: Double, altitude: Double, speed: Float, heading: Float, hdop: Float) {}
        override fun didReceivePastBodyPosition(device: Device, timestamp: Long, bodyPosition: BodyPosition) {}
        override fun didReceivePastSoundVolume(device: Device, timestamp: Long, value: Int) {}
        override fun didReceivePastPressure(device: Device, timestamp: Long, value: Int) {}
        override fun didDetectPastUserEvent(device: Device, timestamp: Long) {}
        override fun didReceivePastSignalQuality(device: Device, timestamp: Long, value: Int) {}
    }
}
