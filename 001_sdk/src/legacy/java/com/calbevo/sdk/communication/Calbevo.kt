/*
 * Connects a wearable over a BLE link, hands each raw notification packet to a native processing
 * core, and passes the decoded results back out to the app's delegates. Calls from the BLE side
 * are posted to the main looper, so the native core is used only from the main thread. connect
 * creates the native object and registers this instance as its callback receiver. The
 * IUserListener overrides then map integer codes to enums and route values to delegate,
 * internalDelegate, calbevoSynchronizationDelegate or updateDelegate. A coroutine watchdog
 * disconnects when ECG stops. Firmware info and images are fetched on a background thread.
 */
package com.calbevo.sdk.communication

import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import com.calbevo.sdk.Logger
import com.calbevo.sdk.algorithms.IUserListener
import com.calbevo.sdk.algorithms.NativeObjectFactory
import com.calbevo.sdk.internal.InternalCalbevo
import com.calbevo.sdk.internal.InternalDelegate
import com.calbevo.sdk.internal.InternalUpdateDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.EnumSet
import kotlin.experimental.or

@Keep
class Calbevo(private var calbevoPeripheral: CalbevoBleConnection) : CalbevoPeripheralDelegate, IUserListener, ICalbevo, InternalCalbevo {

    @Keep
    companion object {
        const val DEVICE_NAME = "Calbevo"
        /**
         * Highest minor firmware version that requestForFirmwareInfo reports as installable. An
         * offered version whose minor is 5 is reported with false.
         */
        @Keep
        const val MAX_MINOR = 4
    }

    /**
     * Handle to the native core, created in connect's main-thread post and passed as the first
     * argument to every external call. It is reset to 0 in didDisconnectPeripheral, and
     * loadFirmware checks for 0 before use.
     */
    private var nativePointer: Long = 0
    /**
     * Released together with the other handles in destroy and reset to 0 on disconnect.
     */
    private var nativeMotionCallbackPointer: Long = 0
    /**
     * Handle returned by startUserCallback. It must be passed back to destroy so the native side
     * can release its callback registration.
     */
    private var nativeUserCallbackPointer: Long = 0

    /**
     * A single background thread shared by requestForFirmwareInfo and loadFirmware. Starting
     * either request interrupts whichever thread was stored before.
     */
    private var httpRequestThread: Thread? = null

    /**
     * Kept from the last connect so that didDisconnectPeripheral can reconnect with the same
     * signal set.
     */
    private var signals: EnumSet<Signal>? = null
    /**
     * Set by reconnect() and cleared in didDisconnectPeripheral just before it calls connect
     * again.
     */
    private var shouldReconnect: Boolean = false

    /**
     * Written inside main-thread posts and read by the watchdog coroutine. A refresh in connect,
     * didConnectPeripheral or didReceiveECG restarts the 5-second no-signal window.
     */
    @Volatile
    private var lastEcgTime: Long = 0
    private var checkConnectionJob: Job? = null

    override var updateDelegate: InternalUpdateDelegate? = null
    override var internalDelegate: InternalDelegate? = null
    override var calbevoSynchronizationDelegate: CalbevoSynchronizationDelegate? = null

    /**
     * Filled from onFirmwareRevisionPacket and put into the firmware info URL. If it is still
     * null, the string template writes the text null.
     */
    override var firmwareRevision: String? = null
    override var hardwareRevision: String? = null
    override var serialNumber: String? = null

    private var delegate: CalbevoDelegate? = null

    /**
     * Each process* call hands one raw packet, unparsed, to the native core identified by the
     * pointer argument.
     */
    @Keep
    private external fun processECGPackage(pointer: Long, data: ByteArray)

    @Keep
    private external fun processRespirationPackage(pointer: Long, data: ByteArray)

    @Keep
    private external fun processBatteryPackage(pointer: Long, data: ByteArray)

    @Keep
    private external fun processHeartRatePackage(pointer: Long, data: ByteArray)

    @Keep
    private external fun processOrientationPackage(pointer: Long, data: ByteArray)

    @Keep
    private external fun processActivityPackage(pointer: Long, data: ByteArray)

    @Keep
    private external fun processStepsPackage(pointer: Long, data: ByteArray)

    @Keep
    private external fun processTemperaturePackage(pointer: Long, data: ByteArray)

    @Keep
    private external fun processHealthThermometer(pointer: Long, data: ByteArray)

    @Keep
    private external fun setFirwareRevision(pointer: Long, data: ByteArray)

    @Keep
    private external fun setHardwareRevision(pointer: Long, data: ByteArray)

    @Keep
    private external fun processMotionPackage(pointer: Long, data: ByteArray)

    @Keep
    private external fun processNasalCannulaPackage(pointer: Long, data: ByteArray)

    /**
     * Registers callbackReceiver with the native core and returns a handle that destroy needs
     * later.
     */
    @Keep
    private external fun startUserCallback(pointer: Long, callbackReceiver: Any): Long

    /**
     * Releases the native core and both callback handles in one call. The caller zeroes its copies
     * afterwards.
     */
    @Keep
    private external fun destroy(pointer: Long, nativeMotionCallbackPointer: Long, nativeUserCallbackPointer: Long)

    @Keep
    private external fun didConnect(pointer: Long)

    @Keep
    private external fun setAggressiveECGFiltration(pointer: Long, filtrationMethod: Boolean)

    /**
     * Turns a text command into the framed bytes that send writes to the peripheral.
     */
    @Keep
    private external fun prepareCommand(pointer: Long, command: String): ByteArray

    @Keep
    private external fun processCommandPackage(pointer: Long, data: ByteArray)

    @Keep
    private external fun getTime(pointer: Long): Int

    @Keep
    private external fun processSoundVolume(pointer: Long, data: ByteArray)

    @Keep
    private external fun processSoundFeatures(pointer: Long, data: ByteArray)

    /**
     * Has a different signature from the public startFirmwareUpdate(String, String), so
     * loadFirmware's three-argument call resolves here.
     */
    @Keep
    private external fun startFirmwareUpdate(pointer: Long, firmware: ByteArray, firmwareSize: Int)

    /**
     * The whole body is posted to the main looper, so it runs later even when called on the main
     * thread. The native object is created and given this instance as its receiver before the BLE
     * connection starts. The watchdog only runs when ECG is requested.
     */
    @Keep
    fun connect(signals: EnumSet<Signal>, reconnect: Boolean, delegate: CalbevoDelegate) {
        Handler(Looper.getMainLooper()).post {
            Logger.log("### connect ###")
            this.delegate = delegate
            this.signals = signals

            nativePointer = NativeObjectFactory.instance.createCalbevoSDK()
            nativeUserCallbackPointer = startUserCallback(nativePointer, this)

            calbevoPeripheral.connect(signals, reconnect, this)

            // The coroutine is launched on Dispatchers.Main from inside this post, so its first
            // check runs after lastEcgTime is set on the next line.
            if (signals.contains(Signal.ecg)) {
                startConnectionCheck()
                lastEcgTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Each integer is treated as an ordinal of Signal. An index outside Signal.values() throws,
     * and duplicates collapse in the EnumSet, so [0, 0] yields one signal.
     */
    @Keep
    fun connect(signalsInt: IntArray, reconnect: Boolean, delegate: CalbevoDelegate) {
        val signalSet: EnumSet<Signal> = EnumSet.noneOf(Signal::class.java)
        for (i in signalsInt) {
            signalSet.add(Signal.values()[i])
        }
        connect(signalSet, reconnect, delegate)
    }

    @Keep
    fun disconnectFromCalbevo() {
        calbevoPeripheral.disconnect()
    }

    @Keep
    fun rxSpeed(): Float {
        return calbevoPeripheral.getDataRate()
    }

    @Keep
    override fun address(): String {
        // Returns the Bluetooth MAC address of the device the connection object was built for.
        return calbevoPeripheral.rxBleDevice.bluetoothDevice.address
    }

    /**
     * The flag is read inside didDisconnectPeripheral's main-thread post. When this method runs on
     * the main thread, the flag is therefore set before that post runs.
     */
    override fun reconnect() {
        calbevoPeripheral.disconnect()
        shouldReconnect = true
    }

    override fun disconnect() {
        disconnectFromCalbevo()
    }

    /**
     * Needs nativePointer from connect's post. The command must be at least 5 bytes, because bytes
     * 3 and 4 are read for the size, which is only logged. The full framed array is what gets
     * sent.
     */
    override fun send(message: String) {
        Logger.log("send message '" + message + '\'')
        val command = prepareCommand(nativePointer, message)

        val size: Byte = command[3] or (command[4].toInt() shl 8).toByte()
        Logger.debug("send size: " + size + " / " + command.size)

        calbevoPeripheral.sendCommand(command)
    }

    override fun setECGFiltrationMethod(ecgFiltrationMethod: ECGFiltrationMethod) {
        // Only aggressive maps to true. Every other value selects standard filtering.
        val filtrationMethod = when (ecgFiltrationMethod) {
            ECGFiltrationMethod.standard -> false
            ECGFiltrationMethod.aggressive -> true
            else -> false
        }

        setAggressiveECGFiltration(nativePointer, filtrationMethod)
    }

    override fun startSynchronization() {
        send("sync start")
    }

    override fun stopSynchronization() {
        send("sync stop")
    }

    /**
     * Requests url/<firmwareRevision>/latest; for url u and revision 2.3.0 that is u/2.3.0/latest.
     * The JSON must carry updateAvailable and, when that is true, updatableVersion. A missing key,
     * bad JSON or network failure lands in the catch and reports false with an empty string. The
     * delegate is called on this background thread, not on main.
     */
    override fun requestForFirmwareInfo(url: String) {
        Logger.log("requestForFirmwareInfo")
        val firmwareRevision = this.firmwareRevision
        val fullUrl = "$url/$firmwareRevision/latest"

        httpRequestThread?.interrupt()
        httpRequestThread = Thread {
            try {
                val jsonText = URL(fullUrl).readText()
                val json = JSONObject(jsonText)

                val updateAvailable = json.getBoolean("updateAvailable")

                if (updateAvailable) {
                    val firmwareVersionString = json.getString("updatableVersion")
                    val firmwareVersion = FirmwareVersion(firmwareVersionString)

                    if (firmwareVersion.minor > MAX_MINOR) {
                        internalDelegate?.didReceiveFirmwareInformation(false, firmwareVersionString)
                    } else {
                        internalDelegate?.didReceiveFirmwareInformation(true, firmwareVersionString)
                    }

                } else {
                    internalDelegate?.didReceiveFirmwareInformation(false, "")
                }
            } catch (e: Exception) {
                internalDelegate?.didReceiveFirmwareInformation(false, "")
                Logger.error("requestForFirmwareInfo failed, $e", e)
            }
        }
        httpRequestThread?.start()
    }

    /**
     * Cancels the watchdog first, because no ECG arrives during an update and the 5-second check
     * would otherwise disconnect mid-transfer.
     */
    override fun startFirmwareUpdate(url: String, updatableVersion: String) {
        Logger.log("startFirmwareUpdate")
        checkConnectionJob?.cancel()
        checkConnectionJob = null

        calbevoPeripheral.cancelNotifications()
        loadFirmware(updatableVersion, url)
    }

    /**
     * Runs on main so that destroy cannot overlap the native calls posted by the packet handlers.
     * The handles are zeroed so that a firmware download finishing later sees 0 and skips the
     * native call. A pending reconnect then calls connect again, which creates a fresh native
     * object.
     */
    override fun didDisconnectPeripheral() {
        Logger.log("### didDisconnectPeripheral ###")
        Handler(Looper.getMainLooper()).post {
            delegate?.didDisconnectCalbevo(this)

            checkConnectionJob?.cancel()
            checkConnectionJob = null

            destroy(nativePointer, nativeMotionCallbackPointer, nativeUserCallbackPointer)
            nativePointer = 0
            nativeMotionCallbackPointer = 0
            nativeUserCallbackPointer = 0

            if (shouldReconnect) {
                shouldReconnect = false
                connect(signals!!, true, delegate!!)
            }
        }
    }

    /**
     * Like the other packet handlers below, this posts to the main looper so the native core is
     * only entered from the main thread.
     */
    override fun didReceiveSkinTemperature(data: ByteArray) {
        Handler(Looper.getMainLooper()).post {
            processTemperaturePackage(nativePointer, data)
        }
    }

    /**
     * Resets lastEcgTime so the watchdog measures from the moment the link is up rather than from
     * the connect request.
     */
    override fun didConnectPeripheral() {
        Logger.debug("didConnectPeripheral")

        Handler(Looper.getMainLooper()).post {
            didConnect(nativePointer)
            delegate?.didConnectCalbevo(this)
            lastEcgTime = System.currentTimeMillis()
        }
    }

    /**
     * Each ECG packet also refreshes lastEcgTime, which is the only thing that holds off
     * onNoSignalFromCalbevo while streaming.
     */
    override fun didReceiveECG(data: ByteArray) {
        Handler(Looper.getMainLooper()).post {
            processECGPackage(nativePointer, data)

            lastEcgTime = System.currentTimeMillis()
        }
    }

    /**
     * Not posted: the delegate is called on whatever thread reported the error.
     */
    override fun didReceiveError(error: String) {
        delegate?.didReceiveError(error)
    }

    override fun didReceiveRespiration(data: ByteArray) {
        Handler(Looper.getMainLooper()).post {
            processRespirationPackage(nativePointer, data)
        }
    }

    override fun didReceiveBatteryStatus(data: ByteArray) {
        Handler(Looper.getMainLooper()).post {
            processBatteryPackage(nativePointer, data)
        }
    }

    override fun didReceiveIMUValues(data: ByteArray) {
        Handler(Looper.getMainLooper()).post {
            processMotionPackage(nativePointer, data)
        }
    }

    override fun didReceiveOrientation(data: ByteArray) {
        Handler(Looper.getMainLooper()).post {
            processOrientationPackage(nativePointer, data)
        }
    }

    override fun didReceiveSoundVolume(data: ByteArray) {
        Handler(Looper.getMainLooper()).post {
            processSoundVolume(nativePointer, data)
        }
    }

    override fun didReceiveSoundFeatures(data: ByteArray) {
        Handler(Looper.getMainLooper()).post {
            processSoundFeatures(nativePointer, data)
        }
    }

    override fun didReceiveCMD(data: ByteArray) {
        Logger.debug("didReceiveCMD")

        Handler(Looper.getMainLooper()).post {
            processCommandPackage(nativePointer, data)
        }
    }

    /**
     * Firmware versions below 2.2.2 get an 18-byte MTU. The check takes compareTo returning 1 to
     * mean the minimum is newer, so a device on 2.1.0 gets setMtuSize(18) and one on 2.2.2 or
     * later keeps its MTU. firmwareRevision is set here before the !! dereference.
     */
    override fun onFirmwareRevisionPacket(data: ByteArray) {
        Handler(Looper.getMainLooper()).post {
            setFirwareRevision(nativePointer, data)
            firmwareRevision = String(data, Charsets.UTF_8)
            Logger.log("Firmare revision: " + firmwareRevision + ", thread: " + Thread.currentThread().name)

            val minimumMTUFirmware = "2.2.2"
            val minimumMTUVersion = FirmwareVersion(minimumMTUFirmware)
            val currentFirmwareVersion = FirmwareVersion(firmwareRevision!!)

            if (minimumMTUVersion.compareTo(currentFirmwareVersion) == 1) {
                calbevoPeripheral.setMtuSize(18)
            }
        }
    }

    override fun onHardwareRevisionPacket(data: ByteArray) {
        Logger.log("onHardwareRevisionPacket")

        Handler(Looper.getMainLooper()).post {
            setHardwareRevision(nativePointer, data)
            hardwareRevision = String(data, Charsets.UTF_8)
            Logger.log("hardwareRevision: " + hardwareRevision)
        }
    }

    /**
     * Unlike the revision packets, this one is neither posted to main nor passed to the native
     * core; it is only stored.
     */
    override fun onSerialNumberPacket(data: ByteArray) {
        Logger.log("onSerialNumberPacket")
        serialNumber = String(data, Charsets.UTF_8)
        Logger.log("serialNumber: " + serialNumber)
    }

    override fun onManufactureNamePacket(data: ByteArray) {
        Logger.log("onManufactureNamePacket")
    }

    override fun didReceiveHeartRateData(data: ByteArray) {
        Handler(Looper.getMainLooper()).post {
            processHeartRatePackage(nativePointer, data)
        }
    }

    override fun didReceiveSteps(data: ByteArray) {
        Handler(Looper.getMainLooper()).post {
            processStepsPackage(nativePointer, data)
        }
    }

    override fun didReceiveActivity(data: ByteArray) {
        Handler(Looper.getMainLooper()).post {
            processActivityPackage(nativePointer, data)
        }
    }

    override fun didReceiveHealthThermometer(data: ByteArray) {
        Handler(Looper.getMainLooper()).post {
            processHealthThermometer(nativePointer, data)
        }
    }

    override fun didReceivePressure(data: ByteArray) {
        Logger.debug("didReceivePressure")

        Handler(Looper.getMainLooper()).post {
            processNasalCannulaPackage(nativePointer, data)
        }
    }

    /**
     * Throws a RuntimeException unless called on the main thread, the same thread every other
     * native call uses.
     */
    override fun getCurrentTime(): Int {
        Logger.log("getCurrentTime")
        assertNative()
        return getTime(nativePointer)
    }

    override fun didReceiveECG(timestamp: Long, values: FloatArray) {
        delegate?.didReceiveECG(this@Calbevo, timestamp, values)
    }

    override fun didReceiveRespiration(timestamp: Long, values: FloatArray) {
        delegate?.didReceiveRespiration(this, timestamp, values)
    }

    override fun didReceiveBatteryLevel(stateOfCharge: Int) {
        delegate?.didReceiveBatteryLevel(this, stateOfCharge)
    }

    override fun didReceiveSkinTemperature(timestamp: Long, value: Float) {
        delegate?.didReceiveSkinTemperature(this, timestamp, value)
    }

    override fun didReceiveAccelerometer(timestamp: Long, ax: Float, ay: Float, az: Float) {
        delegate?.didReceiveAccelerometer(this, timestamp, ax, ay, az)
    }

    override fun didReceiveGyroscope(timestamp: Long, gx: Float, gy: Float, gz: Float) {
        delegate?.didReceiveGyroscope(this, timestamp, gx, gy, gz)
    }

    override fun didReceiveMagnetometer(timestamp: Long, mx: Float, my: Float, mz: Float) {
        delegate?.didReceiveMagnetometer(this, timestamp, mx, my, mz)
    }

    override fun didReceiveQuaternion(timestamp: Long, qw: Float, qx: Float, qy: Float, qz: Float) {
        delegate?.didReceiveQuaternion(this, timestamp, qw, qx, qy, qz)
    }

    /**
     * Codes outside 0 to 4 are reported as undefined, the same as code 0.
     */
    override fun didReceiveOrientation(timestamp: Long, roll: Float, pitch: Float, yaw: Float, bodyPosition: Int) {
        val bodyPositionEnum = when (bodyPosition) {
            0 -> BodyPosition.undefined
            1 -> BodyPosition.front
            2 -> BodyPosition.back
            3 -> BodyPosition.leftSide
            4 -> BodyPosition.rightSide
            else -> BodyPosition.undefined
        }

        delegate?.didReceiveOrientation(this, timestamp, roll, pitch, yaw, bodyPositionEnum)
    }

    /**
     * Only codes 0, 1, 2, 4 and 8 have their own types. Any other value, such as 3, is reported as
     * STILL.
     */
    override fun didReceiveActivity(timestamp: Long, activity: Int) {
        val activityType = when (activity) {
            0 -> ActivityType.STILL
            1 -> ActivityType.AUTOMOTIVE
            2 -> ActivityType.WALKING
            4 -> ActivityType.RUNNING
            8 -> ActivityType.CYCLING
            else -> ActivityType.STILL
        }

        delegate?.didReceiveActivity(this, timestamp, activityType)
    }

    override fun didReceiveSteps(timestamp: Long, value: Long) {
        delegate?.didReceiveSteps(this, timestamp, value)
    }

    /**
     * When hrv is null, the whole reading, heart rate included, is dropped and not forwarded.
     */
    override fun didReceiveHeartRate(timestamp: Long, hrv: IntArray?, heartRate: Int) {
        hrv?.let { delegate?.didReceiveHeartRate(this, timestamp, it, heartRate) }
    }

    override fun didReceiveRespirationRate(timestamp: Long, value: Int) {
        delegate?.didReceiveRespirationRate(this, timestamp, value)
    }

    /**
     * Codes above 3 become unknown. The pressure variant below has no unknown case.
     */
    override fun wearStateDidChange(state: Int) {
        val wearStateEnum = when (state) {
            0 -> WearState.placedProperly
            1 -> WearState.placedUpsideDown
            2 -> WearState.loose
            3 -> WearState.detached
            else -> WearState.unknown
        }

        delegate?.wearStateDidChange(this, wearStateEnum)
    }

    /**
     * Codes outside 0 to 7 are reported as jump, the same as code 1.
     */
    override fun didDetectExercise(exercise: Int) {
        val exerciseEnum = when (exercise) {
            0 -> Exercise.pushUp
            1 -> Exercise.jump
            2 -> Exercise.sitUp
            3 -> Exercise.burpee
            4 -> Exercise.pullUp
            5 -> Exercise.squat
            6 -> Exercise.plankStart
            7 -> Exercise.plankEnd
            else -> Exercise.jump
        }
        Logger.debug("didDetectExercise $exerciseEnum($exercise)")
        delegate?.didDetectExercise(this, exerciseEnum)
    }

    override fun didReceiveSoundVolume(timestamp: Long, value: Int) {
        delegate?.didReceiveSoundVolume(this, timestamp, value)
    }

    /**
     * Sound features and pressure data go to internalDelegate, not to the public delegate.
     */
    override fun didReceiveSoundFeatures(values: FloatArray) {
        internalDelegate?.didReceiveSoundFeatures(this, values)
    }

    override fun didReceiveCommand() {
        Logger.log("didReceiveCommand")
        delegate?.didReceiveCommand(this)
    }

    override fun didReceivePressure(timestamp: Long, values: IntArray) {
        internalDelegate?.didReceivePressure(this, timestamp, values)
    }

    /**
     * Any code other than 0, 1 or 2 is reported as detached.
     */
    override fun pressureWearStateDidChange(state: Int) {
        val wearStateEnum = when (state) {
            0 -> WearState.placedProperly
            1 -> WearState.placedUpsideDown
            2 -> WearState.loose
            else -> WearState.detached
        }

        internalDelegate?.pressureWearStateDidChange(this, wearStateEnum)
    }

    override fun didReceiveMessage(process: String, message: String) {
        delegate?.didReceiveMessage(this, process, message)
    }

    /**
     * The didReceivePast* callbacks carry stored data replayed during synchronization and go only
     * to calbevoSynchronizationDelegate.
     */
    override fun didReceivePastECG(timestamp: Long, values: FloatArray) {
        calbevoSynchronizationDelegate?.didReceivePastECG(this, timestamp, values)
    }

    override fun didReceivePastRespiration(timestamp: Long, values: FloatArray) {
        calbevoSynchronizationDelegate?.didReceivePastRespiration(this, timestamp, values)
    }

    override fun didReceivePastSkinTemperature(timestamp: Long, value: Float) {
        calbevoSynchronizationDelegate?.didReceivePastSkinTemperature(this, timestamp, value)
    }

    /**
     * As with live heart rate, a null hrv drops the past reading entirely.
     */
    override fun didReceivePastHeartRate(timestamp: Long, hrv: IntArray?, heartRate: Int) {
        hrv?.let { calbevoSynchronizationDelegate?.didReceivePastHeartRate(this, timestamp, it, heartRate) }
    }

    /**
     * Codes outside 0 to 2 are reported as empty.
     */
    override fun syncStateDidChange(syncState: Int) {
        val stateEnum = when (syncState) {
            0 -> SyncState.start
            1 -> SyncState.end
            2 -> SyncState.stop
            else -> SyncState.empty
        }

        calbevoSynchronizationDelegate?.syncStateDidChange(this, stateEnum)
    }

    override fun didReceiveUnsynchronizedSize(unsynchronizedSize: Int) {
        calbevoSynchronizationDelegate?.didReceiveUnsynchronizedSize(this, unsynchronizedSize)
    }

    override fun didReceivePastRespirationRate(timestamp: Long, value: Int) {
        calbevoSynchronizationDelegate?.didReceivePastRespirationRate(this, timestamp, value)
    }

    override fun didReceivePastActivity(timestamp: Long, activity: Int) {
        val activityType = when (activity) {
            0 -> ActivityType.STILL
            1 -> ActivityType.AUTOMOTIVE
            2 -> ActivityType.WALKING
            4 -> ActivityType.RUNNING
            8 -> ActivityType.CYCLING
            else -> ActivityType.STILL
        }

        calbevoSynchronizationDelegate?.didReceivePastActivity(this, timestamp, activityType)
    }

    override fun didReceivePastSteps(timestamp: Long, value: Long) {
        calbevoSynchronizationDelegate?.didReceivePastSteps(this, timestamp, value)
    }

    /**
     * Codes outside 0 to 3 become unknownResponse. downloadFail is never produced here; only
     * loadFirmware's catch reports it.
     */
    override fun didReceiveUpdateError(error: Int) {
        Logger.log("didReceiveUpdateError: $error")
        val updateError = when (error) {
            0 -> UpdateError.oldFirmware
            1 -> UpdateError.crcError
            2 -> UpdateError.stopped
            3 -> UpdateError.fail
            else -> UpdateError.unknownResponse
        }

        updateDelegate?.didReceiveUpdateError(updateError)
    }

    override fun didReceiveUpdateProgress(progress: Int) {
        updateDelegate?.didReceiveUpdateProgress(progress)
    }

    override fun didFinishUpdate() {
        Logger.log("didFinishUpdate")
        updateDelegate?.didFinishUpdate()
    }

    /**
     * Firmware chunks produced by the native updater go through the same command path as text
     * commands from send.
     */
    override fun sendFirmwareChunk(buffer: ByteArray) {
        calbevoPeripheral.sendCommand(buffer)
    }

    override fun didDetectUserEvent() {
        internalDelegate?.didDetectUserEvent()
    }

    /**
     * Identifies the main thread by its name, main; any other name throws.
     */
    private fun assertNative() {
        val isOnMain = Thread.currentThread().name == "main"
        if (!isOnMain) {
            throw RuntimeException("Current thread != main, thread: ${Thread.currentThread().name}")
        }
    }

    /**
     * Polls every 200 ms on the main dispatcher. With the last ECG at 0 ms, the check at 5000 ms
     * still passes, because the gap must exceed 5000. The next check, near 5200 ms, fires once: it
     * refreshes lastEcgTime, reports the error and ends the coroutine, so no later check runs.
     */
    private fun startConnectionCheck() {
        val now = System.currentTimeMillis()
        // Run repeating task job
        checkConnectionJob = GlobalScope.launch(Dispatchers.Main) {
            while (isActive) {
                if (System.currentTimeMillis() - lastEcgTime > 5000) {
                    lastEcgTime = System.currentTimeMillis()
                    onNoSignalFromCalbevo()
                    return@launch
                }
                delay(200)
            }
        }
    }

    /**
     * disconnectFromCalbevo leads to didDisconnectPeripheral, which releases the native core and
     * cancels the job reference.
     */
    private fun onNoSignalFromCalbevo() {
        Logger.warning("Error: no signal from Calbevo for 5 seconds")
        delegate?.didReceiveError("Error: no signal from Calbevo for 5 seconds")
        disconnectFromCalbevo()
    }

    /// Downloads the firmware image and hands it to the native updater.
    private fun loadFirmware(updatableVersion: String, url: String) {
        Logger.log("loadFirmware")
        // Fetches url/<updatableVersion>, the version string that requestForFirmwareInfo reported.
        val fullUrl = "$url/$updatableVersion"

        httpRequestThread?.interrupt()
        httpRequestThread = Thread {
            Logger.log("loadFirmware start request")
            try {
                val url = URL(fullUrl)
                val urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.connect()

                // Reads the whole image into memory; use closes the buffered stream once it has
                // been read.
                val firmwareInputStream = BufferedInputStream(urlConnection.inputStream).use { toByteArray(it) }
                urlConnection.disconnect()

                Logger.log("update data received")
                // The native core is used and destroyed on the main thread only.
                Handler(Looper.getMainLooper()).post {
                    // If a disconnect zeroed the handle while the download ran, the image is
                    // dropped without reporting an error.
                    if (nativePointer != 0L) {
                        startFirmwareUpdate(nativePointer, firmwareInputStream, firmwareInputStream.size)
                    }
                }
            } catch (e: Exception) {
                // Any failure while opening or reading the download, including an HTTP error
                // status that makes getInputStream throw, is reported as downloadFail on this
                // background thread.
                updateDelegate?.didReceiveUpdateError(UpdateError.downloadFail)
            }
        }
        httpRequestThread?.start()
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1, so 2500 bytes arrive as 1024,
     * 1024 and 452. The stream is not closed here; the caller owns it.
     */
    fun toByteArray(`in`: InputStream): ByteArray {
        val result = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var length: Int

        while (`in`.read(buffer).also { length = it } != -1) {
            result.write(buffer, 0, length)
        }

        return result.toByteArray()
    }

    /**
     * Returns this object itself, since the class implements InternalCalbevo directly.
     */
    override fun getInternalCalbevo(): InternalCalbevo {
        return this
    }
}
