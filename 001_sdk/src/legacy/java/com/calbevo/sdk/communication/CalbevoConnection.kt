/*
 * Manages one BLE link to an RxBleDevice. connect establishes the link, discovers services, sorts
 * the characteristics into read, notify and sensor lists according to the requested signals and
 * reads the device-information values; it then subscribes to notifications and writes the current
 * time. Every notification is routed by UUID to the CalbevoPeripheralDelegate and counted toward a
 * moving data-rate average. Outgoing commands are padded, split into chunkSize pieces and written
 * to the command characteristic. Any stream error ends in handleError, which maps it to a
 * DisconnectReason and tears everything down through disconnect and closeConnection, and the
 * connected flag makes that teardown run once per connect.
 */
package com.calbevo.sdk.communication

import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import com.calbevo.sdk.Logger
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.RxBleDeviceServices
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.util.EnumSet
import java.util.LinkedList
import java.util.UUID
import java.util.function.Predicate

/**
 * Holds the state for one connection at a time: connect throws while connectionDisposable is set,
 * so closeConnection must run before connecting again.
 */
internal class CalbevoConnection(val rxBleDevice: RxBleDevice) : BluetoothGattCallback() {
    /**
     * Number of bytes per command write in splitIntoChunks; it must be positive because it is used
     * as a divisor there.
     */
    private var chunkSize = 20
    /**
     * Set by connect before the link is up and cleared by disconnect; it keeps the teardown from
     * running twice and makes getDataRate report 0 while false.
     */
    private var connected = false
    /**
     * Non-null while a connection attempt or link is active; connect uses it as its
     * already-connected check, and closeConnection disposes it, which drops the link.
     */
    private var connectionDisposable: Disposable? = null
    private var rxBleConnection: RxBleConnection? = null
    /**
     * Holds the subscriptions that live as long as the connection (notify characteristics, the
     * time write, command sends); closeConnection replaces it after disposal.
     */
    private var disposables = CompositeDisposable()
    /**
     * The sensor notification subscription, kept apart so that cancelSubscriptions can stop the
     * sensor streams without touching the rest.
     */
    private var subscriptionDisposable: Disposable? = null
    /**
     * Starts with ecg and connect only ever adds to it, so ECG is always requested and signals
     * from earlier connects stay in the set.
     */
    private var signals = EnumSet.of(Signal.ecg)

    /**
     * Filled by discoverCharacteristics; readDeviceInformation reads each entry once per
     * connection.
     */
    private val readCharacteristics: LinkedList<BluetoothGattCharacteristic> = LinkedList()
    /**
     * Notifications that stay active for the whole connection, under disposables.
     */
    private val notifyCharacteristics: LinkedList<BluetoothGattCharacteristic> = LinkedList()
    /**
     * Sensor streams, subscribed under subscriptionDisposable.
     */
    private val sensorCharacteristics: LinkedList<BluetoothGattCharacteristic> = LinkedList()
    /**
     * Set when discovery finds commandUuid in the private service; send does nothing while it is
     * null.
     */
    private var commandCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Set when the Current Time service exposes currentTimeUuid; syncCurrentTime returns early
     * while it is null.
     */
    private var currentTimeCharacteristic: BluetoothGattCharacteristic? = null

    companion object {
        /**
         * Standard Client Characteristic Configuration descriptor UUID in its full 128-bit form.
         */
        private val clientCharacteristicConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // Private UUIDs.
        private val calbevoServiceUuid       = UUID.fromString("44366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val batteryStatusOldUuid    = UUID.fromString("47366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val skinTemperatureUuid     = UUID.fromString("45366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val ecgUuid                 = UUID.fromString("46366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val respirationUuid         = UUID.fromString("48366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val commandUuid             = UUID.fromString("51366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val configUuid              = UUID.fromString("50366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val soundVolumeUuid         = UUID.fromString("52366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val soundFeaturesUuid       = UUID.fromString("54366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val pressureUuid            = UUID.fromString("53366E80-CF3A-11E1-9AB4-0002A5D5C51B")

        // Heart Rate service and measurement.
        private val heartRateServiceUuid            = toBluetoothUuid("180D")
        private val heartRateMeasurementUuid        = toBluetoothUuid("2A37")

        // Battery service and level.
        private val batteryServiceUuid          = toBluetoothUuid("180F")
        private val batteryLevelUuid            = toBluetoothUuid("2A19")

        private val deviceInformationServiceUuid    = toBluetoothUuid("180A")
        private val manufactureNameUuid             = toBluetoothUuid("2A29")
        private val serialNumberUuid                = toBluetoothUuid("2A25")
        private val firmwareRevisionUuid            = toBluetoothUuid("2A26")
        private val hardwareRevisionUuid            = toBluetoothUuid("2A27")

        /**
         * discoverCharacteristics looks for the activity, steps, orientation and imuUuid
         * characteristics inside this service.
         */
        private val motionServiceUuid   = UUID.fromString("60366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val activityUuid        = UUID.fromString("61366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val stepsUuid           = UUID.fromString("62366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val orientationUuid     = UUID.fromString("63366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val imuUuid             = UUID.fromString("49366e80-cf3a-11e1-9ab4-0002a5d5c51b")

        private val healthThermometerServiceUuid    = toBluetoothUuid("1809")
        private val temperatureMeasurementUuid      = toBluetoothUuid("2A1C")

        private val currentTimeServiceUuid  = toBluetoothUuid("1805")
        private val currentTimeUuid         = toBluetoothUuid("2A2B")

        // Expands a 16-bit Bluetooth SIG UUID to its full 128-bit form
        private fun toBluetoothUuid(shortUUID: String): UUID {
            // For example, "2A37" becomes 00002A37-0000-1000-8000-00805F9B34FB.
            val s = "0000$shortUUID-0000-1000-8000-00805F9B34FB"
            return UUID.fromString(s)
        }
    }

    /**
     * Volatile because Rx callbacks on other threads read it while connect and closeConnection
     * replace it.
     */
    @Volatile
    private var peripheralDelegate: CalbevoPeripheralDelegate? = null

    /**
     * Turns a stream error into a DisconnectReason and ends the connection; any error that is not
     * a BleDisconnectedException counts as unknownError.
     */
    private fun handleError(e: Throwable) {
        val disconnectReason: DisconnectReason
        if (e is BleDisconnectedException) {
            Logger.log("Disconnected with code: ${e.state}")
            // Only the state codes 8, 19 and 0 have a mapped reason; for example, state 19 gives
            // deviceDisconnected, and any other code is logged and becomes unknownError.
            disconnectReason = when (e.state) {
                8 -> DisconnectReason.timeout
                19 -> DisconnectReason.deviceDisconnected
                0 -> {
                    DisconnectReason.appDisconnected
                }

                else -> {
                    Logger.warning("Unrecognized disconnect reason, state: ${e.state}")
                    DisconnectReason.unknownError
                }

            }
        } else {
            disconnectReason = DisconnectReason.unknownError
        }
        // disconnect acts only while connected, so when several streams fail, the errors after the
        // first do nothing more.
        disconnect(disconnectReason)
    }

    /**
     * Runs once per established link: service discovery, then characteristic sorting, then the
     * device-information reads; the resulting true lets connect start the subscriptions.
     */
    private fun initConnection(connection: RxBleConnection): Single<Boolean> {
        Logger.log("initConnection")
        return connection
                .discoverServices()
                .flatMap { rxBleDeviceServices ->
                    Logger.log("discoverServices success thread: ${Thread.currentThread().name}")
                    // Must run before the reads below because it fills readCharacteristics; it may
                    // itself call disconnect when the private service is missing.
                    discoverCharacteristics(rxBleDeviceServices)
                    // Uses the field that connect sets just before calling initConnection, which
                    // holds the same connection that is passed in here.
                    rxBleConnection?.let { readDeviceInformation(it) }
                }
    }

    /**
     * Reads every queued device-information characteristic and succeeds with true only after all
     * reads finish; an empty list still gives true, and any failed read fails the whole Single.
     */
    private fun readDeviceInformation(connection: RxBleConnection): Single<Boolean> {
        return Observable.fromIterable(readCharacteristics)
            .flatMapSingle { readCharacteristic(connection, it) }
            .toList()
            .map { true }
    }

    private fun readCharacteristic(connection: RxBleConnection, characteristic: BluetoothGattCharacteristic) : Single<ByteArray> {
        Logger.debug("readCharacteristic")
        // Values go to the delegate as a side effect, and the raw bytes still flow on to
        // readDeviceInformation.
        return connection.readCharacteristic(characteristic)
            .doOnSuccess { rawData ->
                Logger.debug("readCharacteristic onSuccess")
                val uuid = characteristic.uuid
                rawData?.also {
                    // UUIDs other than the four device-information ones are read but not
                    // dispatched.
                    when (uuid) {
                        manufactureNameUuid -> peripheralDelegate?.onManufactureNamePacket(it)
                        serialNumberUuid -> peripheralDelegate?.onSerialNumberPacket(it)
                        firmwareRevisionUuid -> peripheralDelegate?.onFirmwareRevisionPacket(it)
                        hardwareRevisionUuid -> peripheralDelegate?.onHardwareRevisionPacket(it)
                    }
                }
            }
    }

    /**
     * Runs only after readDeviceInformation has completed, so the revision read has already been
     * passed to the delegate before firmwareRevision is checked here.
     */
    private fun subscribeCharacteristics() {
        peripheralDelegate?.firmwareRevision?.also {
            val firmwareVersion = FirmwareVersion(it)
            // With a firmware major version of 6 or higher, the standard heart-rate measurement is
            // removed from both lists before subscribing, so no heart-rate notification is set up;
            // a major version of 5 keeps it.
            if (firmwareVersion.major >= 6) {
                notifyCharacteristics.removeIf { characteristic -> characteristic.uuid == heartRateMeasurementUuid }
                sensorCharacteristics.removeIf { characteristic -> characteristic.uuid == heartRateMeasurementUuid }
            }
        }

        // This subscription is disposed with the connection. Only the sensor subscription below
        // can be cancelled by cancelSubscriptions.
        disposables.add(subscribeNotifications(notifyCharacteristics))

        // Stored separately so that cancelSubscriptions can dispose only the sensor streams;
        // closeConnection disposes it as well.
        subscriptionDisposable = subscribeNotifications(sensorCharacteristics)
    }
    /**
     * Merges the notification streams of all given characteristics into one subscription;
     * handleNotification dispatches each value, and the first error from any stream ends the
     * connection through handleError.
     */
    private fun subscribeNotifications(list: List<BluetoothGattCharacteristic>) : Disposable {
        return Observable.fromIterable(list)
            .flatMap { characteristic ->
                rxBleConnection?.setupNotification(characteristic)
                    ?.flatMap { it }
                    ?.doOnNext { rawData -> handleNotification(characteristic, rawData) }
            }
            .subscribe(
                { },
                Consumer { notificationError ->
                    if (notificationError !is BleDisconnectedException) {
                        Logger.error("notification error", notificationError)
                    } else {
                        Logger.warning("subscribe to characteristics failed, disconnect")
                    }
                    handleError(notificationError)
                })
    }

    // Writes the delegate's current time, least significant byte first
    private fun syncCurrentTime() {
        if (currentTimeCharacteristic == null) {
            return
        }
        // Nothing is written when the delegate is gone or provides no time.
        val time = peripheralDelegate?.currentTime ?: return
        val buffer = ByteArray(4).apply {
            // Little-endian: a time of 0x12345678 is written as 0x78, 0x56, 0x34, 0x12, and only
            // the low 32 bits are sent.
            this[0] = time.and(0xFF).toByte()
            this[1] = time.ushr(8).and(0xFF).toByte()
            this[2] = time.ushr(16).and(0xFF).toByte()
            this[3] = time.ushr(24).and(0xFF).toByte()
        }
        rxBleConnection?.apply {
            // The non-null assertion relies on the null check at the top of this method.
            val disposable = writeCharacteristic(currentTimeCharacteristic!!, buffer)
                .doOnError { }
                .subscribe(
                    { Logger.log("Current time set") },
                    { Logger.warning("Setting current time failed: ${it.message}") }
                )
            // Added to disposables so that closeConnection cancels a write still pending.
            disposables.add(disposable)
        }
    }

    /**
     * Number of rate samples that are averaged; the loop in updateDataRate sums the indices 0 to
     * 4, so it assumes this is 5.
     */
    private val RATE_WINDOW = 5
    /**
     * Bytes counted by handleNotification since the last rate sample.
     */
    private var bytesReceived = 0L
    /**
     * Starts at 0, so the first call sees a very long interval and stores a rate close to zero.
     */
    private var lastSampleTime = 0L
    /**
     * Ring buffer of per-interval rates, written at rateIndex, which wraps back to 0 after the
     * last slot.
     */
    private val rateSamples = FloatArray(RATE_WINDOW)
    private var rateIndex = 0

    // Average data rate over the last RATE_WINDOW samples, in bytes per second
    private var dataRate = 0f

    @Synchronized
    private fun updateDataRate() {
        val now = System.currentTimeMillis()
        val dt = (now - lastSampleTime) / 1000f
        // A sample is taken only when more than 0.5 s have passed; until then, bytes keep
        // accumulating in bytesReceived.
        if (dt > 0.5f) {
            // For example, 1000 bytes over 0.8 s stores 1250 bytes per second.
            rateSamples[rateIndex] = bytesReceived.toFloat() / dt
            bytesReceived = 0L
            rateIndex = (rateIndex + 1) % RATE_WINDOW

            var sum = 0f
            for (i in 0..4) {
                sum += rateSamples[i]
            }
            // Divides by the full window even while some slots are still zero, so one 1250 B/s
            // sample with four empty slots gives an average of 250.
            dataRate = sum / RATE_WINDOW
            lastSampleTime = now
        }
    }

    // Sets amount of bytes that will be put in one writeCharacteristic call,
    // default is 20 bytes.
    fun setChunkSize(chunkSize: Int) {
        // Takes effect on the next send; there is no range check, so callers must pass a positive
        // value.
        this.chunkSize = chunkSize
    }

    // public
    fun disconnect(reason: DisconnectReason) {
        // connected is cleared before closeConnection, so a re-entrant call from the delegate or a
        // late stream error does nothing.
        if (connected) {
            connected = false
            closeConnection(reason)
        }
    }

    @Suppress("unused")
    fun closeConnection(reason: DisconnectReason) {
        // The field is cleared before the callback, so the delegate is not handed values or errors
        // that arrive during or after didDisconnectPeripheral.
        peripheralDelegate?.also {
            peripheralDelegate = null
            it.didDisconnectPeripheral(reason)
        }
        peripheralDelegate = null
        // Disposing the establishConnection subscription releases the BLE link in RxAndroidBle;
        // rxBleConnection is cleared so that later writes and notification setups see null.
        connectionDisposable?.dispose()
        connectionDisposable = null
        rxBleConnection = null
        subscriptionDisposable?.dispose()
        // A disposed CompositeDisposable disposes anything added to it later, so the next
        // connection needs a fresh one.
        disposables.dispose()
        disposables = CompositeDisposable()
    }

    /**
     * Returns the moving average from updateDataRate while connected and 0 otherwise.
     */
    fun getDataRate() =
        if (!connected) {
            0f
        } else {
            dataRate
        }

    // public
    fun connect(signals: EnumSet<Signal>, isFirmwareOutdated: Boolean, peripheralDelegate: CalbevoPeripheralDelegate) {

        // Allows only one connection per instance. The characteristic lists are cleared so that
        // discovery rebuilds them for the requested signals.
        if (connectionDisposable == null) {
            this.peripheralDelegate = peripheralDelegate
            notifyCharacteristics.clear()
            readCharacteristics.clear()
            sensorCharacteristics.clear()
            // Requested signals are added to the existing set, and nothing is removed from it.
            for (signal in signals) {
                this.signals.add(signal)
            }
            // Set before the link is up, so that an error during connection still reaches the
            // disconnect in handleError and the delegate callback.
            connected = true
            // autoConnect false asks for a direct connection. The chain is establish, then init
            // (discovery and reads), then subscriptions and the time sync once the init Single
            // succeeds.
            connectionDisposable = rxBleDevice.establishConnection(false)
                    .flatMapSingle { rxBleConnection0 ->
                        rxBleConnection = rxBleConnection0
                        initConnection(rxBleConnection0) }
                    .doOnNext {
                        subscribeCharacteristics()
                        syncCurrentTime()
                    }
                    .subscribe({ },
                        Consumer { connectionError ->
                        if (connectionError !is BleDisconnectedException) {
                            Logger.error("Calbevo connection error", connectionError)
                            // Only errors that are not BLE disconnects go to the delegate as
                            // didReceiveError; every error then passes through handleError.
                            this.peripheralDelegate?.didReceiveError("SDK error ${connectionError.message}")
                        } else {
                            Logger.log("establish connection - BleDisconnectedException")
                        }
                        handleError(connectionError)
                    })
        } else {
            throw RuntimeException("Already connected")
        }
    }

    // public
    fun send(message: ByteArray) {
        // Commands are dropped without notice until discovery has found the command
        // characteristic.
        if (commandCharacteristic == null) {
            return
        }
        // Chunks are written by UUID and subscribed in list order; a failure on any chunk
        // disconnects through handleError.
        val disposable = Observable.fromIterable(splitIntoChunks(message))
            .flatMapSingle { rxBleConnection?.writeCharacteristic(commandUuid, it) }
            .subscribe(
                { },
                Consumer { sendFailure ->
                    Logger.warning("send cmd, failed, disconnect, ${sendFailure.message}")
                    handleError(sendFailure)
                }
            )
        disposables.add(disposable)
    }

    // Pads the message with zeros to a multiple of chunkSize and splits it into chunks
    fun splitIntoChunks(message: ByteArray): List<ByteArray> {
        // With a chunkSize of 20, a 45-byte message gets 15 zero bytes, which makes 60 bytes and
        // three 20-byte chunks; a 20-byte message comes back unchanged as one chunk.
        var message = message
        if (message.size % chunkSize != 0) {
            val paddingSize = chunkSize - message.size % chunkSize
            val padding = ByteArray(paddingSize)
            for (i in 0 until paddingSize) {
                padding[i] = 0
            }
            message += padding
        }
        return when {
            // An empty message is not padded, since 0 % chunkSize is 0, and comes back as a single
            // empty chunk.
            message.size <= chunkSize -> listOf(message)
            else -> message.toList().chunked(chunkSize).map { it.toByteArray() }
        }
    }

    // public
    fun cancelSubscriptions() {
        // Stops only the sensor streams; the notify characteristics and the link stay active, and
        // nothing here subscribes the sensors again.
        subscriptionDisposable?.dispose()
    }

    // Update all local characteristics variables
    fun discoverCharacteristics(services: RxBleDeviceServices) {
        // GATT Service : Device Information
        BleServiceLookup.findService(services, deviceInformationServiceUuid)?.let { service ->
            for (characteristic in service.characteristics) {
                // Only the four device-information strings are queued for reading; when the
                // service is missing, these reads are skipped.
                when (characteristic.uuid) {
                    manufactureNameUuid, serialNumberUuid, firmwareRevisionUuid, hardwareRevisionUuid -> {
                        readCharacteristics.add(characteristic)
                    }
                }
            }
        } ?: Logger.warning("Device information service not found on device")

            // GATT Service : Heart Rate Measurement
        BleServiceLookup.findService(services, heartRateServiceUuid)?.let { service ->
            for (characteristic in service.characteristics) {
                // The heart-rate measurement is added only when it is requested, and
                // subscribeCharacteristics may still remove it for newer firmware.
                if (characteristic.uuid == heartRateMeasurementUuid &&
                    signals.contains(Signal.heartRate)
                ) {
                    notifyCharacteristics.add(characteristic)
                }
            }
        } ?: Logger.warning("Heart Rate service not found on device")

        // GATT Service : Battery Level
        BleServiceLookup.findService(services, batteryServiceUuid)?.let { service ->
            service.characteristics.firstOrNull() {
                // Only the first battery-level characteristic is used, and only when battery is
                // requested; a missing battery service is not logged.
                it.uuid == batteryLevelUuid &&
                signals.contains(Signal.battery)
            }?.let {
                notifyCharacteristics.add(it)
            }
        }

        // GATT Service : Motion
        BleServiceLookup.findService(services, motionServiceUuid)?.let { service ->
            for (characteristic in service.characteristics) {
                // && binds tighter than ||, so each UUID is paired with its own signal; matches go
                // to the sensor list, which cancelSubscriptions can stop.
                if (characteristic.uuid == activityUuid &&
                    signals.contains(Signal.activity) ||
                    characteristic.uuid == orientationUuid &&
                    signals.contains(Signal.orientation) ||
                    characteristic.uuid == stepsUuid &&
                    signals.contains(Signal.steps) ||
                    characteristic.uuid == imuUuid &&
                    signals.contains(Signal.motion)
                ) {
                    sensorCharacteristics.add(characteristic)
                }
            }
        } ?: Logger.warning("Motion service not found on device")

        // GATT Service : Health Thermometer
        BleServiceLookup.findService(services, healthThermometerServiceUuid)?.let { service ->
            for (characteristic in service.characteristics) {
                if (characteristic.uuid == temperatureMeasurementUuid &&
                    signals.contains(Signal.healthThermometer)
                ) {
                    notifyCharacteristics.add(characteristic)
                }
            }
        } ?: Logger.warning("Health Thermometer service not found on device")

        // Private GATT services
        BleServiceLookup.findService(services, calbevoServiceUuid)?.let { service ->
            for (characteristic in service.characteristics) {
                // The branches are tried in order and the first match wins; configUuid,
                // commandUuid and soundFeaturesUuid are taken whatever signals were requested.
                if (characteristic.uuid == batteryStatusOldUuid &&
                    signals.contains(Signal.battery) ||
                    characteristic.uuid == configUuid) {
                    notifyCharacteristics.add(characteristic)
                } else if (characteristic.uuid == skinTemperatureUuid &&
                    signals.contains(Signal.temperature) ||
                    characteristic.uuid == ecgUuid && signals.contains(Signal.ecg) ||
                    characteristic.uuid == respirationUuid &&
                    signals.contains(Signal.respiration)
                ) {
                    sensorCharacteristics.add(characteristic)
                } else if (characteristic.uuid == commandUuid) {
                    // Command writes use the default write type, which waits for the peripheral's
                    // response; the same characteristic also delivers notifications to
                    // didReceiveCMD.
                    characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    commandCharacteristic = characteristic
                    notifyCharacteristics.add(characteristic)
                } else if (characteristic.uuid == soundVolumeUuid &&
                    signals.contains(Signal.soundVolume)
                ) {
                    sensorCharacteristics.add(characteristic)
                } else if (characteristic.uuid == pressureUuid &&
                    signals.contains(Signal.pressure) ||
                    characteristic.uuid == soundFeaturesUuid) {
                    sensorCharacteristics.add(characteristic)
                }
            }
        } ?: run {
            // A missing private service ends the connection with unknownError, but the Current
            // Time service below is still looked up.
            Logger.warning("Calbevo service not found on device, disconnect")
            disconnect(DisconnectReason.unknownError)
        }

        // GATT Service : Current Time Service
        BleServiceLookup.findService(services, currentTimeServiceUuid)?.let { service ->
            for (characteristic in service.characteristics) {
                if (characteristic.uuid == currentTimeUuid) {
                    // This characteristic is both written by syncCurrentTime and subscribed for
                    // notifications.
                    currentTimeCharacteristic = characteristic
                    notifyCharacteristics.add(characteristic)
                }
            }
        } ?: Logger.warning("Current Time service not found on device")
    }

    /**
     * Called for every value from either subscription; UUIDs without a branch, such as configUuid
     * and currentTimeUuid, are not dispatched, but their bytes still count toward the data rate.
     */
    fun handleNotification(characteristic: BluetoothGattCharacteristic, rawData: ByteArray) {
        val uuid = characteristic.uuid
        when (uuid) {
            batteryStatusOldUuid -> peripheralDelegate?.didReceiveBatteryStatusOld(rawData)
            batteryLevelUuid -> peripheralDelegate?.didReceiveBatteryLevel(rawData)
            skinTemperatureUuid -> peripheralDelegate?.didReceiveSkinTemperature(rawData)
            ecgUuid -> peripheralDelegate?.didReceiveECG(rawData)
            respirationUuid -> peripheralDelegate?.didReceiveRespiration(rawData)
            imuUuid -> peripheralDelegate?.didReceiveIMUValues(rawData)
            orientationUuid -> peripheralDelegate?.didReceiveOrientation(rawData)
            heartRateMeasurementUuid -> peripheralDelegate?.didReceiveHeartRateData(rawData)
            stepsUuid -> peripheralDelegate?.didReceiveSteps(rawData)
            activityUuid -> peripheralDelegate?.didReceiveActivity(rawData)
            temperatureMeasurementUuid -> peripheralDelegate?.didReceiveHealthThermometer(rawData)
            commandUuid -> peripheralDelegate?.didReceiveCMD(rawData)
            soundVolumeUuid -> peripheralDelegate?.didReceiveSoundVolume(rawData)
            soundFeaturesUuid -> peripheralDelegate?.didReceiveSoundFeatures(rawData)
            pressureUuid -> peripheralDelegate?.didReceivePressure(rawData)
        }
        // Counted after dispatch; updateDataRate turns the running count into a sample only when
        // more than 0.5 s have passed.
        bytesReceived += rawData.size
        updateDataRate()
    }

    /**
     * A function-object form of the notification setup: it sets up one characteristic, reports
     * didConnectPeripheral for the command characteristic, then flattens each value and forwards
     * it to handleNotification.
     */
    private class NotificationSetupFunction(private val calbevoConnection: CalbevoConnection) :
        Function<BluetoothGattCharacteristic, ObservableSource<out ByteArray>> {
        override fun apply(characteristic: BluetoothGattCharacteristic): ObservableSource<out ByteArray> {
            // When getConnection returns null, the characteristic contributes an empty stream
            // instead of an error.
            return getConnection(calbevoConnection)
                ?.setupNotification(characteristic)
                ?.doOnNext(ConnectedNotifier(this, characteristic))
                ?.flatMap(IdentityObservableFunction)
                ?.doOnNext(NotificationBytesForwarder(this, characteristic))
                ?: Observable.empty()
        }

        // Reports the connection once notifications on the command characteristic are set up.
        private class ConnectedNotifier(
            private val setup: NotificationSetupFunction,
            private val characteristic: BluetoothGattCharacteristic
        ) : Consumer<Observable<ByteArray>> {
            /**
             * setupNotification emits its inner observable once the notification is set up, so
             * this runs once per successful setup.
             */
            override fun accept(observable: Observable<ByteArray>) {
                if (characteristic.uuid == getCommandUuid()) {
                    getPeripheralDelegate(setup.calbevoConnection)?.didConnectPeripheral()
                }
            }
        }

        /**
         * Flattens the emitted notification observable into its values.
         */
        private object IdentityObservableFunction : Function<Observable<ByteArray>, ObservableSource<out ByteArray>> {
            override fun apply(notificationObservable: Observable<ByteArray>): ObservableSource<out ByteArray> {
                return notificationObservable
            }
        }

        private class NotificationBytesForwarder(
            private val setup: NotificationSetupFunction,
            private val characteristic: BluetoothGattCharacteristic
        ) : Consumer<ByteArray> {
            /**
             * Forwards each value to handleNotification, so it is dispatched and counted toward
             * the data rate.
             */
            override fun accept(bytes: ByteArray) {
                setup.calbevoConnection.handleNotification(characteristic, bytes)
            }
        }
    }

    private object EmptyByteConsumer : Consumer<ByteArray> {
        /**
         * Discards the value.
         */
        override fun accept(bs: ByteArray) {}
    }

    private object IgnoredByteConsumer : Consumer<ByteArray> {
        override fun accept(bs: ByteArray) {}
    }

    private object TrueResultMapper : Function<List<ByteArray>, Boolean> {
        /**
         * Maps a list of read results to true, as readDeviceInformation does.
         */
        override fun apply(it: List<ByteArray>): Boolean {
            return true
        }
    }

    private object IgnoreErrorConsumer : Consumer<Throwable> {
        /**
         * Swallows the error.
         */
        override fun accept(e: Throwable) {}
    }

    private object CharacteristicUuidFilter : Predicate<BluetoothGattCharacteristic> {
        override fun test(characteristic: BluetoothGattCharacteristic): Boolean {
            // Matches a characteristic whose UUID equals getHeartRateUuid().
            return characteristic.uuid == getHeartRateUuid()
        }
    }

    private object SetTimeSuccessLogger : Consumer<ByteArray> {
        override fun accept(bs: ByteArray) {
            Logger.log("Set time success")
        }
    }

    private object SetTimeErrorLogger : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            // Logs failures of the time write, but not BLE disconnects.
            if (error is BleDisconnectedException) {
                // Disconnections are not reported.
                return
            }
            Logger.error("Failed to set time", error)
        }
    }

    private object CharacteristicUuidFilterAlt : Predicate<BluetoothGattCharacteristic> {
        override fun test(characteristic: BluetoothGattCharacteristic): Boolean {
            // Same test as CharacteristicUuidFilter.
            return characteristic.uuid == getHeartRateUuid()
        }
    }
}
