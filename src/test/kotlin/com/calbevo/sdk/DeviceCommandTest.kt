/*
 * Exercises Device's suspend commands against simulated wearables whose firmware revision selects
 * the wire format. On 4.x, collect sends text flags. On 3.6 it sends binary flags, on 3.7.90 it
 * also waits for a spawned sync process, and below 3.6 it streams legacy characteristics without
 * frames. Synchronization, the callback variants, raw send and setTime are checked the same way.
 * Each test connects through the shared connect helper, runs commands through run on the main
 * dispatcher, and compares DeviceEvents lines and the frames the wearable received, rendered by
 * commands.
 */
package com.calbevo.sdk

import com.calbevo.sdk.stubs.SimulatedWearable
import com.calbevo.sdk.stubs.SimulatedWearable.Sample
import java.util.EnumSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceCommandTest {
    private val events = DeviceEvents()

    /** Runs a suspend command on the main dispatcher, as an app would, and waits for its end. */
    private fun run(command: suspend () -> Int?): Result<Int?> {
        var result: Result<Int?>? = null
        CoroutineScope(Dispatchers.Main).launch { result = runCatching { command() } }
        waitUntil("the command") { result != null }
        // The wait above returns only once result is set, so it is not null here.
        return result!!
    }

    private fun commands(wearable: SimulatedWearable) =
        wearable.frames.map { (process, pid, payload) -> "$process $pid ${String(payload, Charsets.ISO_8859_1)}" }

    private val ecgAndRespiration = EnumSet.of(DataType.ECG, DataType.RESPIRATION)
    private val none = EnumSet.noneOf(DataType::class.java)

    @Test
    fun collectOnFirmware4DeliversEveryDataType() {
        val wearable = SimulatedWearable(firmwareRevision = "4.0.0")
        wearable.liveSamples = ALL_SAMPLES
        val device = connect(wearable, events)

        // The assertions fix the flag bits: ECG 1 and RESPIRATION 2 give 00000003, and ECG alone
        // gives 00000001. Each flag word is written as eight hex digits.
        val pid = run { device.collect(ecgAndRespiration, EnumSet.of(DataType.ECG)) }.getOrThrow()
        assertEquals(0x100, pid)
        waitUntil("the samples") { events.has("GPS") }
        // drop(1) removes "connected". Payload lines are filtered out so that only the decoded
        // samples are compared.
        assertEquals(expectedSamples(""), events.events.drop(1).filter { !it.startsWith("payload") })
        assertEquals(0x101, run { device.stopCollect() }.getOrThrow())
        assertEquals(listOf("0 0 collect flags 00000003 00000001\u0000", "0 0 collect off\u0000"), commands(wearable))
    }

    @Test
    fun collectOnFirmware36SendsBinaryFlags() {
        val wearable = SimulatedWearable(firmwareRevision = "3.6.4")
        val device = connect(wearable, events)
        assertEquals(0x100, run { device.collect(ecgAndRespiration, EnumSet.of(DataType.SKIN_TEMPERATURE)) }.getOrThrow())
        // On 3.6 the same flags are four-byte big-endian ints: 3 for ECG plus RESPIRATION, and 4
        // for SKIN_TEMPERATURE.
        assertArrayEquals("collect on ".toByteArray() + byteArrayOf(0, 0, 0, 3, 0, 0, 0, 4), wearable.frames.single().third)
    }

    @Test
    fun collectOnFirmware3790WaitsForTheSpawnedSyncProcess() {
        val wearable = SimulatedWearable(firmwareRevision = "3.7.90")
        val device = connect(wearable, events)
        assertEquals(0x100, run { device.collect(ecgAndRespiration, none) }.getOrThrow())
        // The spawned sync process is recorded, so it can be stopped.
        assertEquals(0x101, run { device.stopSynchronization() }.getOrThrow())

        // With this set, collect fails with a message, where it would otherwise return a pid.
        wearable.rejectSpawnedSync = true
        val failure = run { device.collect(ecgAndRespiration, none) }.exceptionOrNull()
        assertEquals("Firmware rejected required spawned process 7", failure?.message)
    }

    @Test
    fun collectBelowFirmware36UsesLegacyCharacteristics() {
        val wearable = SimulatedWearable(firmwareRevision = "3.5.9")
        wearable.liveSamples = listOf(Sample(DataType.ECG, 0, 0.5f, -0.5f), Sample(DataType.HEART_RATE, 0, 72f, 800f))
        val device = connect(wearable, events)
        assertNull(run { device.collect(EnumSet.of(DataType.ECG, DataType.RR), none) }.getOrThrow())
        // The five lines are connected, two ECG values, HeartRate and Rr. The HEART_RATE sample's
        // second value, 800, arrives as Rr.
        waitUntil("the samples") { events.events.size == 5 }
        // Each characteristic streams on its own, so only the order within one is fixed.
        val samples = events.events.drop(1).map { it.split(" ").let { parts -> "${parts[0]} ${parts[2]}" } }
        assertEquals(listOf("ECG 0.5", "ECG -0.5"), samples.filter { it.startsWith("ECG") })
        assertEquals(listOf("HeartRate 72", "Rr 800"), samples.filter { !it.startsWith("ECG") })
        assertNull(run { device.stopCollect() }.getOrThrow())
        assertTrue(wearable.frames.isEmpty())
        // Battery still arrives on the legacy path after collection has stopped.
        wearable.sendBattery(55)
        waitUntil("the legacy battery level") { events.has("Battery 55") }
    }

    @Test
    fun synchronizationDeliversPastSamplesAndStops() {
        // On 3.7.83, synchronization starts with "sync fast"; the 3.7.80 test below expects "sync
        // start" instead.
        val wearable = SimulatedWearable(firmwareRevision = "3.7.83")
        wearable.pastSamples = ALL_SAMPLES
        wearable.unsynchronizedSize = 4096
        val device = connect(wearable, events)
        // Stopping before anything has started returns null and sends nothing.
        assertNull(run { device.stopSynchronization() }.getOrThrow())
        assertTrue(wearable.frames.isEmpty())

        assertEquals(0x100, run { device.startSynchronization() }.getOrThrow())
        waitUntil("the end of the sync") { events.has("SyncState END") }
        // Order matters: START, then every past sample with the Past prefix, then the
        // unsynchronized size, then END.
        assertEquals(listOf("SyncState START") + expectedSamples("Past") + listOf("Unsynchronized 4096", "SyncState END"),
            events.events.drop(1).filter { !it.startsWith("payload") })
        assertEquals(0x100, run { device.stopSynchronization() }.getOrThrow())
        assertTrue(events.has("terminated 256"))
        assertEquals(0x101, run { device.clearSynchronization() }.getOrThrow())
        assertEquals(listOf("0 0 sync fast\u0000", "0 256 sync stop\u0000", "0 0 sync clear\u0000"), commands(wearable))
    }

    @Test
    fun commandCallbacksReportResultsAndErrors() {
        val wearable = SimulatedWearable(firmwareRevision = "3.7.80")
        bluetoothReady()
        // createDevice gives a device without connecting it, so the first command must fail.
        val device = CalbevoManager(application, ManagerEvents()).createDevice(wearable.address)
        val results = mutableListOf<String>()
        val callback = object : CommandCallback {
            override fun onResult(pid: Int?) { results.add("result $pid") }
            override fun onError(message: String) { results.add("error $message") }
        }
        device.startSynchronization(callback)
        waitUntil("the error") { results.isNotEmpty() }

        device.connect(events)
        waitUntil("didConnect") { events.has("connected") }
        device.startSynchronization(callback)
        waitUntil("the result") { results.size == 2 }
        // The error comes through onError instead of a thrown exception, and the later call gives
        // pid 256 through onResult.
        assertEquals(listOf("error Device is not connected", "result 256"), results)
        // Only the call made after connecting sent a frame.
        assertEquals("0 0 sync start\u0000", commands(wearable).single())
    }

    @Test
    fun sendAndSetTimeReachTheWearable() {
        val wearable = SimulatedWearable()
        val device = connect(wearable, events)
        device.send(ByteArray(0), 2)
        device.send(byteArrayOf(1, 2, 3), 2)
        waitUntil("the echo") { events.has("payload ping") }
        device.send(byteArrayOf(9), 9)
        // Process 9 is unknown to the wearable, which replies with a PROTOCOL error that reaches
        // didReceiveError.
        waitUntil("the core error") { events.has("error PROTOCOL") }
        device.setTime(0x01020304)
        waitUntil("the time") { wearable.writes.last().first == SimulatedWearable.CURRENT_TIME }
        assertEquals(listOf("connected", "payload ping 1,2,3", "error PROTOCOL Unknown process id"), events.events)
        assertEquals(listOf("2 0 \u0001\u0002\u0003", "9 0 \t"), commands(wearable))
        // setTime(0x01020304) is written little-endian as 4, 3, 2, 1.
        assertArrayEquals(byteArrayOf(4, 3, 2, 1), wearable.writes.last().second)
    }

    companion object {
        /**
         * Every sample uses timestamp 1000. MOTION's 13 values 1..13 split into accelerometer 3,
         * gyroscope 3, magnetometer 3 and quaternion 4, and ORIENTATION's fourth value adds a
         * BodyPosition line.
         */
        val ALL_SAMPLES = listOf(
            Sample(DataType.ECG, 1000, 0.5f, 0.25f),
            Sample(DataType.RESPIRATION, 1000, 1.5f),
            Sample(DataType.SKIN_TEMPERATURE, 1000, 36.5f),
            Sample(DataType.MOTION, 1000, *FloatArray(13) { it + 1f }),
            Sample(DataType.ACTIVITY, 1000, 4f),
            Sample(DataType.ORIENTATION, 1000, 10f, 20f, 30f, 2f),
            Sample(DataType.STEPS, 1000, 120f),
            Sample(DataType.HEART_RATE, 1000, 72f),
            Sample(DataType.SOUND_VOLUME, 1000, 40f),
            Sample(DataType.RR, 1000, 800f),
            Sample(DataType.PRESSURE, 1000, 1013f),
            Sample(DataType.RESPIRATION_RATE, 1000, 15f),
            Sample(DataType.BODY_POSITION, 1000, 3f),
            Sample(DataType.EDA, 1000, 2.5f),
            Sample(DataType.GPS, 1000, 52.25f, 21f, 100f, 1.5f, 90f, 0.5f),
        )

        /**
         * The list follows ALL_SAMPLES in order. An empty prefix matches live callbacks and "Past"
         * matches the sync callbacks.
         */
        fun expectedSamples(prefix: String) = listOf(
            "ECG 1000 0.5", "ECG 1000 0.25", "Respiration 1000 1.5", "SkinTemperature 1000 36.5",
            "Accelerometer 1000 1.0 2.0 3.0", "Gyroscope 1000 4.0 5.0 6.0", "Magnetometer 1000 7.0 8.0 9.0",
            "Quaternion 1000 10.0 11.0 12.0 13.0", "Activity 1000 RUNNING", "Orientation 1000 10.0 20.0 30.0",
            "BodyPosition 1000 BACK", "Steps 1000 120", "HeartRate 1000 72", "SoundVolume 1000 40", "Rr 1000 800",
            "Pressure 1000 1013", "RespirationRate 1000 15", "BodyPosition 1000 LEFT_SIDE", "EDA 1000 2.5",
            "GPS 1000 52.25 21.0 100.0 1.5 90.0 0.5",
        ).map { prefix + it }
    }
}
