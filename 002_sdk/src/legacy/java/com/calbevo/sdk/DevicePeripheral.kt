/*
 * Wraps one RxAndroidBle device connection and turns its GATT traffic into calls on a
 * DevicePeripheralDelegate. connect establishes the link, records the MTU, discovers services,
 * reads the device-information strings and then enables notifications on the command,
 * battery-level and current-time characteristics; didConnectPeripheral fires once the command
 * notification is set up. collectLegacy adds notification streams chosen from a DataType set, and
 * every notification value is routed by UUID in onCharacteristicChanged and counted toward a
 * rolling bytes-per-second average. Commands leave through send or writeChunk on the command
 * characteristic, with chunkPayload splitting and, for older firmware, zero-padding them. The
 * shared bleConnection, discovered services and compositeDisposable tie these together, and every
 * stream error funnels through onConnectError into disconnect, which tears the state down and
 * notifies the delegate.
 */
package com.calbevo.sdk

import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.RxBleDeviceServices
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.EnumSet
import java.util.LinkedList
import java.util.UUID

/**
 * One instance serves one RxBleDevice; send, writeChunk, collectLegacy and setTime depend on
 * bleConnection, services and characteristics that only exist after connect has finished
 * discovery.
 */
class DevicePeripheral(val rxBleDevice: RxBleDevice) : BluetoothGattCallback() {

    companion object {
        private val calbevoServiceUUID =
            UUID.fromString("44366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val cmdCharacteristicUUID =
            UUID.fromString("51366E80-CF3A-11E1-9AB4-0002A5D5C51B")

        /**
         * Suffix of the Bluetooth base UUID; uuidFromShortCode16 places a 16-bit code in front of
         * it.
         */
        private const val BASE_BLUETOOTH_UUID_POSTFIX = "0000-1000-8000-00805F9B34FB"

        /**
         * The only UUID here visible outside the class; all others are private.
         */
        val heartRateService =
            uuidFromShortCode16("180d")
        private val heartRateMeasurementCharacteristicUUID =
            uuidFromShortCode16("2a37")

        private val batteryLevelService =
            uuidFromShortCode16("180f")
        private val batteryLevelCharacteristicUUID =
            uuidFromShortCode16("2a19")

        private val deviceInformationServiceUUID =
            uuidFromShortCode16("180a")

        private val manufacturerNameStringCharacteristicUUID =
            uuidFromShortCode16("2a29")

        private val serialNumberStringCharacteristicUUID =
            uuidFromShortCode16("2a25")

        private val firmwareRevisionStringCharacteristicUUID =
            uuidFromShortCode16("2a26")

        private val hardwareRevisionStringCharacteristicUUID =
            uuidFromShortCode16("2a27")

        private val currentTimeService =
            uuidFromShortCode16("1805")
        private val currentTimeCharacteristicUUID =
            uuidFromShortCode16("2a2b")

        private val motionService =
            UUID.fromString("60366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val activityUUID =
            UUID.fromString("61366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val stepsUUID =
            UUID.fromString("62366e80-cf3a-11e1-9ab4-0002a5d5c51b")

        //Orientation field for ORIENTATION, BODY_POSITION
        private val orientationUUID =
            UUID.fromString("63366e80-cf3a-11e1-9ab4-0002a5d5c51b")

        //Streaming data fields
        private val batteryCharacteristicUUID =
            UUID.fromString("47366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val temperatureCharacteristicUUID =
            UUID.fromString("45366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val ecgCharacteristicUUID =
            UUID.fromString("46366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val respirationCharacteristicUUID =
            UUID.fromString("48366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val motionCharacteristicUUID =
            UUID.fromString("49366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val statusCharacteristicUUID =
            UUID.fromString("50366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val soundVolumeCharacteristicUUID =
            UUID.fromString("52366e80-cf3a-11e1-9ab4-0002a5d5c51b")

        // Expands a 16-bit assigned number into a full Bluetooth base UUID.
        private fun uuidFromShortCode16(shortCode16: String): UUID {
            // For example "2a37" becomes "00002a37-0000-1000-8000-00805F9B34FB".
            return UUID.fromString("0000$shortCode16-$BASE_BLUETOOTH_UUID_POSTFIX")
        }
    }

    /**
     * Usable bytes per write; 20 until a connection arrives, then the negotiated MTU minus the
     * 3-byte ATT write header.
     */
    private var mtuSize = 20
    private var services: RxBleDeviceServices? = null
    /**
     * Firmware revision string read from device information; shouldPadOutgoingChunksToMtu decides
     * padding from it and pads while it is still null.
     */
    private var firmwareRevision: String? = null
    /**
     * Guards disconnect so its teardown and the delegate callback run once per connection.
     */
    private var isConnected = false
    private var connectionDisposable: Disposable? = null
    private var bleConnection: RxBleConnection? = null
    /**
     * Holds write, setTime and notification-related subscriptions; replaced on disconnect because
     * a disposed CompositeDisposable immediately disposes anything added to it later.
     */
    private var compositeDisposable = CompositeDisposable()

    /**
     * Filled by onServicesDiscovered and read by initDeviceInformation; cleared on connect so a
     * reconnect does not read the same characteristic twice.
     */
    private val deviceInformationCharacteristics = LinkedList<BluetoothGattCharacteristic>()
    private var cmdCharacteristic: BluetoothGattCharacteristic? = null
    private var currentTimeCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Read from Rx callbacks and written by connect and disconnect, so volatile makes a cleared
     * delegate visible to those callbacks.
     */
    @Volatile
    private var delegate: DevicePeripheralDelegate? = null

    // BPS (bytes per second) calculation.
    private var bytesReceived = 0L
    private var lastBPSCalculationTime: Long = 0
    /**
     * Ring buffer of the last five window rates; currentBPSIndex is the next slot to overwrite and
     * calculatedBPS is their mean.
     */
    private val lastBPS = FloatArray(5)
    private var currentBPSIndex = 0
    private var calculatedBPS = 0.0f

    /**
     * Throws if a connection subscription already exists. establishConnection(false) connects
     * directly instead of waiting with autoConnect, and each emitted connection runs the whole
     * setup chain in initConnection.
     */
    fun connect(peripheralDelegate: DevicePeripheralDelegate) {
        if (connectionDisposable != null)
            throw RuntimeException("Already connected")

        this.delegate = peripheralDelegate
        deviceInformationCharacteristics.clear()

        // Set before the link is up so that an error during connection still passes the guard in
        // disconnect and reaches the delegate.
        isConnected = true
        connectionDisposable = rxBleDevice.establishConnection(false)
            .flatMapSingle { rxBleConnection: RxBleConnection ->
                mtuSize = rxBleConnection.mtu - 3
                bleConnection = rxBleConnection
                // The setup Single's Boolean is replaced by the connection; the subscriber ignores
                // successes and only reacts to errors.
                initConnection(rxBleConnection)
                    .map { rxBleConnection }
            }
            .subscribe({}, { throwable -> handleConnectionError(throwable) })
    }

    /**
     * Order matters: pending operations are cleared, the connection subscription is disposed so
     * the link closes, then the container is disposed and replaced so the next connection starts
     * with an empty one.
     */
    fun disconnect(reason: DisconnectReason) {
        if (!isConnected) return
        isConnected = false
        compositeDisposable.clear()
        connectionDisposable?.dispose()
        connectionDisposable = null

        compositeDisposable.dispose()
        compositeDisposable = CompositeDisposable()
        bleConnection = null

        // The delegate hears the reason before it is dropped, so any callback still in flight
        // afterwards reaches no one.
        delegate?.didDisconnectPeripheral(reason)
        delegate = null
    }

    /**
     * Returns silently when discovery found no command characteristic. Each chunk becomes one
     * characteristic write; a failure on any chunk ends the whole stream and goes through
     * onConnectError, which disconnects.
     */
    fun send(message: ByteArray) {
        if (cmdCharacteristic == null) return

        val chunks = chunkPayload(message)

        val disposable = Observable.fromIterable(chunks)
            .flatMapSingle { data: ByteArray ->
                bleConnection?.writeCharacteristic(cmdCharacteristicUUID, data)
            }
            .subscribe({}, { throwable: Throwable ->
                Logger.warning("send failed: ${throwable.message}")
                onConnectError(throwable)
            })

        compositeDisposable.add(disposable)
    }

    /**
     * Writes exactly one chunk with no splitting or padding, so a caller that sends long payloads
     * is expected to split them first, for instance with chunkPayload. Unlike send, a failure only
     * reaches onFailure and does not disconnect.
     */
    fun writeChunk(
        chunk: ByteArray,
        onSuccess: () -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // A local copy keeps the null check and the write on the same reference even if disconnect
        // clears the field in between.
        val connection = bleConnection
        if (connection == null || cmdCharacteristic == null) {
            onFailure(IllegalStateException("BLE connection is not ready"))
            return
        }

        val disposable = connection.writeCharacteristic(cmdCharacteristicUUID, chunk)
            .subscribe({
                onSuccess()
            }, { throwable: Throwable ->
                Logger.warning("writeChunk failed: ${throwable.message}")
                onFailure(throwable)
            })

        compositeDisposable.add(disposable)
    }

    /**
     * Builds the notification list from the services stored at discovery; called before discovery,
     * services is null, both warnings are logged and an empty list is subscribed.
     */
    fun collectLegacy(dataTypes: EnumSet<DataType>) {
        val characteristicToSubscribe = LinkedList<BluetoothGattCharacteristic>()
        val calbevoService = services?.let { find(it, calbevoServiceUUID) }

        if (calbevoService != null) {
            // The Calbevo battery characteristic is added whatever dataTypes holds, and this first
            // loop puts it at the front of the list.
            for (characteristic in calbevoService.characteristics) {
                if (characteristic.uuid == batteryCharacteristicUUID)
                    characteristicToSubscribe.add(characteristic)
            }
            for (characteristic in calbevoService.characteristics) {
                when {
                    characteristic.uuid == temperatureCharacteristicUUID && dataTypes.contains(
                        DataType.SKIN_TEMPERATURE
                    ) ->
                        characteristicToSubscribe.add(characteristic)
                    characteristic.uuid == ecgCharacteristicUUID && dataTypes.contains(DataType.ECG) ->
                        characteristicToSubscribe.add(characteristic)
                    characteristic.uuid == respirationCharacteristicUUID && dataTypes.contains(
                        DataType.RESPIRATION
                    ) ->
                        characteristicToSubscribe.add(characteristic)
                    characteristic.uuid == motionCharacteristicUUID && dataTypes.contains(DataType.MOTION) ->
                        characteristicToSubscribe.add(characteristic)
                    characteristic.uuid == soundVolumeCharacteristicUUID && dataTypes.contains(
                        DataType.SOUND_VOLUME
                    ) ->
                        characteristicToSubscribe.add(characteristic)
                    // The status characteristic, like the battery one, is subscribed regardless of
                    // the requested types.
                    characteristic.uuid == statusCharacteristicUUID ->
                        characteristicToSubscribe.add(characteristic)
                }
            }
        } else {
            Logger.warning("Calbevo service not found on device")
        }

        val heartRateSvc = services?.let { find(it, heartRateService) }
        heartRateSvc?.let { hs ->
            for (characteristic in hs.characteristics) {
                // HEART_RATE and RR are both served by the one measurement characteristic, so
                // asking for either or both adds it once.
                val wantsHeartRate = dataTypes.contains(DataType.HEART_RATE)
                val wantsRr = dataTypes.contains(DataType.RR)

                if (characteristic.uuid == heartRateMeasurementCharacteristicUUID &&
                    (wantsHeartRate || wantsRr)
                ) {
                    characteristicToSubscribe.add(characteristic)
                }
            }
        }


        val motionSvc = services?.let { find(it, motionService) }
        if (motionSvc != null) {
            for (characteristic in motionSvc.characteristics) {
                when {
                    characteristic.uuid == activityUUID && dataTypes.contains(DataType.ACTIVITY) ->
                        characteristicToSubscribe.add(characteristic)
                    // ORIENTATION and BODY_POSITION share this characteristic; requesting both
                    // still subscribes it once.
                    characteristic.uuid == orientationUUID &&
                            (dataTypes.contains(DataType.ORIENTATION) || dataTypes.contains(
                                DataType.BODY_POSITION
                            )) ->
                        characteristicToSubscribe.add(characteristic)
                    characteristic.uuid == stepsUUID && dataTypes.contains(DataType.STEPS) ->
                        characteristicToSubscribe.add(characteristic)
                }
            }
        } else {
            Logger.warning("Motion service not found on device")
        }

        subscribeToCharacteristics(characteristicToSubscribe)
    }

    /**
     * Sends the timestamp as four little-endian bytes. A missing characteristic is reported to the
     * delegate; a missing connection writes nothing and reports nothing.
     */
    fun setTime(timestamp: Int) {
        if (currentTimeCharacteristic == null) {
            delegate?.didReceiveError("Current time characteristic not available")
            return
        }

        val sendBuffer = ByteArray(4)
        // For example 0x01020304 produces the bytes 04, 03, 02, 01 in that order.
        sendBuffer[0] = (timestamp and 0xFF).toByte()
        sendBuffer[1] = (timestamp ushr 8 and 0xFF).toByte()
        sendBuffer[2] = (timestamp ushr 16 and 0xFF).toByte()
        sendBuffer[3] = (timestamp ushr 24 and 0xFF).toByte()

        bleConnection?.let {
            val disposable = it.writeCharacteristic(currentTimeCharacteristic!!, sendBuffer)
                .subscribe({ Logger.log("Set time success") }, { e: Throwable ->
                    if (e !is BleDisconnectedException) {
                        Logger.error("Failed to set time", e)
                    }
                })

            compositeDisposable.add(disposable)
        }
    }

    /**
     * Turns any stream or connection error into a DisconnectReason, reports unexpected ones to the
     * delegate and always finishes with disconnect, which does nothing when already disconnected.
     */
    private fun onConnectError(error: Throwable) {
        var reason = DisconnectReason.UNKNOWN_ERROR

        if (error is BleDisconnectedException) {
            Logger.debug("Disconnected with code: ${error.state}")

            // State 0, 19 and 133 count as DEVICE_DISCONNECTED and 8 as TIMEOUT; any other state
            // keeps UNKNOWN_ERROR and is also reported to the delegate.
            when (error.state) {
                0 -> reason = DisconnectReason.DEVICE_DISCONNECTED
                19 -> reason = DisconnectReason.DEVICE_DISCONNECTED
                8 -> reason = DisconnectReason.TIMEOUT
                133 -> reason = DisconnectReason.DEVICE_DISCONNECTED
                else -> {
                    Logger.warning("Unrecognized disconnect reason, state: ${error.state}, device: ${rxBleDevice.macAddress}, message: ${error.message}")
                    delegate?.didReceiveError("Unrecognized disconnect reason (state ${error.state}): ${error.message}")
                }
            }
        } else {
            Logger.warning(
                "Connection error (${error.javaClass.simpleName}) for device ${rxBleDevice.macAddress}: ${error.message}",
                error
            )
            // A throwable without a message is passed on as the text "null".
            delegate?.didReceiveError(error.message.toString())
        }

        disconnect(reason)
    }

    /**
     * Only non-disconnect errors are logged here. Both kinds then go through onConnectError, which
     * reports the error to the delegate.
     */
    private fun handleConnectionError(throwable: Throwable) {
        if (throwable !is BleDisconnectedException) {
            Logger.error("Calbevo connection error", throwable)
        } else {
            Logger.log("establish connection - BleDisconnectedException")
        }
        onConnectError(throwable)
    }

    /**
     * Runs in order: discover services, store them for collectLegacy, pick the characteristics,
     * read device information, then start notifications; an error anywhere fails the Single and
     * reaches handleConnectionError.
     */
    private fun initConnection(rxBleConnection: RxBleConnection): Single<Boolean> {
        return rxBleConnection.discoverServices()
            .flatMap { deviceServices ->
                services = deviceServices
                val characteristicsToSubscribe = onServicesDiscovered(deviceServices)
                initDeviceInformation(rxBleConnection, characteristicsToSubscribe)
            }
    }

    /**
     * Reads every device-information characteristic and forwards each value by UUID. toList waits
     * for all reads, so notifications and didConnectPeripheral start only after every read
     * succeeded; with no such characteristics the list is empty, the result is false, and
     * doOnSuccess still starts the notifications.
     */
    private fun initDeviceInformation(
        rxBleConnection: RxBleConnection,
        characteristicToSubscribe: List<BluetoothGattCharacteristic>
    ): Single<Boolean> {
        return Observable.fromIterable(deviceInformationCharacteristics)
            .flatMapSingle { characteristic: BluetoothGattCharacteristic ->
                rxBleConnection.readCharacteristic(characteristic)
                    .doOnSuccess { rawData: ByteArray? ->

                        val uuid = characteristic.uuid
                        rawData?.let {
                            when (uuid) {
                                manufacturerNameStringCharacteristicUUID ->
                                    delegate?.onManufactureNamePacket(rawData)
                                serialNumberStringCharacteristicUUID ->
                                    delegate?.onSerialNumberPacket(rawData)
                                firmwareRevisionStringCharacteristicUUID -> {
                                    // Stored as UTF-8 text so later calls to chunkPayload can
                                    // choose padding; chunks built before this read are padded by
                                    // default.
                                    firmwareRevision = String(rawData, Charsets.UTF_8)
                                    delegate?.onFirmwareRevisionPacket(rawData)
                                }
                                hardwareRevisionStringCharacteristicUUID ->
                                    delegate?.onHardwareRevisionPacket(rawData)
                            }
                        }
                    }
            }
            .toList()
            .map { results -> results.isNotEmpty() }
            .doOnSuccess {
                subscribeToCharacteristicsAndNotifyConnection(characteristicToSubscribe)
            }
    }

    /**
     * setupNotification emits one inner Observable once notifications are enabled; flatMap { it }
     * flattens it into the value stream. Without a connection each characteristic contributes
     * nothing, and an error in any stream ends them all and disconnects.
     */
    private fun subscribeToCharacteristics(
        characteristics: List<BluetoothGattCharacteristic>
    ): Disposable {
        return Observable.fromIterable(characteristics)
            .flatMap { characteristic ->
                bleConnection?.setupNotification(characteristic)
                    ?.flatMap { it }
                    ?.doOnNext { data -> onCharacteristicChanged(characteristic, data) }
                    ?: Observable.empty()
            }
            .subscribe({}, { e: Throwable ->
                if (e !is BleDisconnectedException) {
                    Logger.error("notification error", e)
                } else {
                    Logger.warning("Error: ${e.message}. Disconnect.")
                }

                onConnectError(e)
            })
    }

    /**
     * Same pipeline as subscribeToCharacteristics, but the first doOnNext sees the setup emission,
     * so didConnectPeripheral fires once when the command characteristic's notification is enabled
     * and never if that characteristic is absent.
     */
    private fun subscribeToCharacteristicsAndNotifyConnection(
        characteristics: List<BluetoothGattCharacteristic>
    ): Disposable {
        return Observable.fromIterable(characteristics)
            .flatMap { characteristic ->
                bleConnection?.setupNotification(characteristic)
                    ?.doOnNext {
                        // Report the connection once notifications on the command characteristic are set up
                        if (characteristic.uuid == cmdCharacteristicUUID) {
                            delegate?.didConnectPeripheral()
                        }
                    }
                    ?.flatMap { it }
                    ?.doOnNext { data -> onCharacteristicChanged(characteristic, data) }
                    ?: Observable.empty()
            }
            .subscribe({}, { e: Throwable ->
                if (e !is BleDisconnectedException) {
                    Logger.error("notification error", e)
                } else {
                    Logger.warning("Error: ${e.message}. Disconnect.")
                }

                onConnectError(e)
            })
    }

    /**
     * Strips text after a NUL and after the first '-', then parses the part before the first dot.
     * For example "3.2.1-beta" gives 3, so padding is on; "4.0" gives 4, so it is off; a null or
     * unparsable revision pads.
     */
    private fun shouldPadOutgoingChunksToMtu(): Boolean {
        val rawRevision = firmwareRevision
            ?.substringBefore('\u0000')
            ?.trim()
            ?.substringBefore('-')
            ?.trim() ?: return true

        val majorRevision = rawRevision.split('.').getOrNull(0)?.toIntOrNull()
        return majorRevision?.let { it < 4 } ?: true
    }

    /**
     * Splits into chunks of at least 20 bytes. With mtuSize 20 and a 45-byte message, padding adds
     * 15 zero bytes for three 20-byte chunks, and without padding the chunks are 20, 20 and 5. An
     * empty message is never padded and comes back as one empty array.
     */
    fun chunkPayload(message: ByteArray): List<ByteArray> {
        val chunkSize = mtuSize.coerceAtLeast(20)
        val outgoingPayload =
            if (shouldPadOutgoingChunksToMtu() && message.isNotEmpty() && message.size % chunkSize != 0) {
                val padding = ByteArray(chunkSize - (message.size % chunkSize))
                message + padding
            } else {
                message
            }

        // A payload that fits in one chunk is returned as is rather than copied through chunked.
        return if (outgoingPayload.size <= chunkSize) {
            listOf(outgoingPayload)
        } else {
            outgoingPayload.toList().chunked(chunkSize).map { it.toByteArray() }
        }
    }

    /**
     * Fills deviceInformationCharacteristics as a side effect and returns the command,
     * battery-level and current-time characteristics for notifications. A missing Calbevo or
     * Current Time service calls disconnect with DEVICE_UNSUPPORTED, which notifies the delegate,
     * and the method still returns the list it built.
     */
    private fun onServicesDiscovered(services: RxBleDeviceServices): List<BluetoothGattCharacteristic> {
        val characteristicToSubscribe = ArrayList<BluetoothGattCharacteristic>()

        val deviceInformationService = find(services, deviceInformationServiceUUID)
        if (deviceInformationService != null) {
            for (characteristic in deviceInformationService.characteristics) {
                when (characteristic.uuid) {
                    manufacturerNameStringCharacteristicUUID ->
                        deviceInformationCharacteristics.add(characteristic)
                    serialNumberStringCharacteristicUUID ->
                        deviceInformationCharacteristics.add(characteristic)
                    firmwareRevisionStringCharacteristicUUID ->
                        deviceInformationCharacteristics.add(characteristic)
                    hardwareRevisionStringCharacteristicUUID ->
                        deviceInformationCharacteristics.add(characteristic)
                }
            }
        } else {
            Logger.warning("Device information service not found on device.")
        }

        val calbevoService = find(services, calbevoServiceUUID)
        if (calbevoService != null) {
            for (characteristic in calbevoService.characteristics) {
                if (characteristic.uuid == cmdCharacteristicUUID) {
                    // WRITE_TYPE_DEFAULT is a write with response, so each command write waits for
                    // the device to acknowledge it.
                    characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    cmdCharacteristic = characteristic
                    characteristicToSubscribe.add(characteristic)
                }
            }
        } else {
            Logger.warning("Calbevo service not found on device. Disconnecting.")
            disconnect(DisconnectReason.DEVICE_UNSUPPORTED)
        }

        val batteryService = find(services, batteryLevelService)
        batteryService?.let {
            for (characteristic in it.characteristics) {
                if (characteristic.uuid == batteryLevelCharacteristicUUID) {
                    characteristicToSubscribe.add(characteristic)
                }
            }
        }

        val currentTimeSvc = find(services, currentTimeService)
        if (currentTimeSvc != null) {
            for (characteristic in currentTimeSvc.characteristics) {
                if (characteristic.uuid == currentTimeCharacteristicUUID) {
                    currentTimeCharacteristic = characteristic
                    characteristicToSubscribe.add(characteristic)
                }
            }
        } else {
            Logger.warning("Current Time service not found on device")
            disconnect(DisconnectReason.DEVICE_UNSUPPORTED)
        }

        return characteristicToSubscribe
    }

    /**
     * Dispatches each notification value by UUID; both battery characteristics go to
     * didReceiveBatteryLevel. A value with no matching branch, such as current time, reaches no
     * callback but still counts toward the byte rate.
     */
    private fun onCharacteristicChanged(
        characteristic: BluetoothGattCharacteristic,
        rawData: ByteArray
    ) {
        val uuid = characteristic.uuid
        when {
            uuid == batteryLevelCharacteristicUUID -> delegate?.didReceiveBatteryLevel(rawData)
            uuid == cmdCharacteristicUUID -> delegate?.didReceiveCMD(rawData)
            uuid == batteryCharacteristicUUID -> delegate?.didReceiveBatteryLevel(rawData)
            uuid == temperatureCharacteristicUUID -> delegate?.didReceiveSkinTemperature(rawData)
            uuid == ecgCharacteristicUUID -> delegate?.didReceiveECG(rawData)
            uuid == respirationCharacteristicUUID -> delegate?.didReceiveRespiration(rawData)
            uuid == motionCharacteristicUUID -> delegate?.didReceiveIMUValues(rawData)
            uuid == orientationUUID -> delegate?.didReceiveOrientation(rawData)
            uuid == heartRateMeasurementCharacteristicUUID -> delegate?.didReceiveHeartRateData(rawData)
            uuid == stepsUUID -> delegate?.didReceiveSteps(rawData)
            uuid == activityUUID -> delegate?.didReceiveActivity(rawData)
            uuid == soundVolumeCharacteristicUUID -> delegate?.didReceiveSoundVolume(rawData)
        }

        bytesReceived += rawData.size
        calculateBPS()
    }

    /**
     * Synchronized because notification streams from several characteristics can call it
     * concurrently. A window closes after more than half a second, e.g. 600 bytes over 1.2 s
     * stores 500 B/s. The mean divides by five even while slots are still zero, so one 500 B/s
     * window alone averages to 100.
     */
    @Synchronized
    private fun calculateBPS() {
        val now = System.currentTimeMillis()
        val passedSeconds = (now - lastBPSCalculationTime) / 1000.0f
        if (passedSeconds > 0.5f) {
            lastBPS[currentBPSIndex] = bytesReceived / passedSeconds
            bytesReceived = 0
            currentBPSIndex = (currentBPSIndex + 1) % 5

            var sum = 0.0f
            for (value in lastBPS) sum += value
            calculatedBPS = sum / 5
            lastBPSCalculationTime = now
        }
    }

}
