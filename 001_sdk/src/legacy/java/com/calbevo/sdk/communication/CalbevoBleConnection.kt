/*
 * Manages one BLE link to a device through RxAndroidBle. connect opens the link and discovers its
 * services, then sorts the wanted characteristics into read, subscribe and notify groups by the
 * chosen signals. It then reads the device-information values, enables notifications and writes
 * the current time. Incoming notification bytes go to the peripheral delegate by characteristic
 * UUID and are counted into a smoothed bytes-per-second rate. Commands are zero-padded, cut into
 * mtuSize packets and written to the command characteristic. Stream errors, a missing custom
 * service or an explicit disconnect all end in releaseConnection, which notifies the delegate once
 * and disposes the subscriptions held in the shared fields.
 */
package com.calbevo.sdk.communication

import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper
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

/**
 * One instance serves one RxBleDevice. connect can run again only after releaseConnection has
 * cleared connectionDisposable, and the signals set only grows across calls.
 */
class CalbevoBleConnection(private val rxBleDevice: RxBleDevice) : BluetoothGattCallback() {

    /**
     * Packet length used by splitIntoPackets for outgoing commands. It must be positive, since 0
     * makes the modulo there throw ArithmeticException.
     */
    private var mtuSize = 20

    /**
     * Set by connect and cleared only by disconnect. It makes disconnect release just once, and it
     * makes getDataRate return 0 while unset.
     */
    private var connected: Boolean = false
    private var connectionDisposable: Disposable? = null
    private var notificationDisposable: Disposable? = null
    private var rxBleConnection: RxBleConnection? = null
    private var disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Starts with CMD so the command characteristic is always picked up. connect adds the caller's
     * signals, but nothing removes them.
     */
    private var signals: EnumSet<Signal> = EnumSet.of(Signal.CMD)
    /**
     * discoverCharacteristics appends to these lists and connect clears them. Readable entries are
     * read once; the other two groups both get notifications.
     */
    private val readableCharacteristics: LinkedList<BluetoothGattCharacteristic> = LinkedList()
    private val subscribableCharacteristics: LinkedList<BluetoothGattCharacteristic> = LinkedList()
    private var notifyCharacteristics: LinkedList<BluetoothGattCharacteristic> = LinkedList()
    /**
     * Set when discovery finds the command characteristic; sendCommand does nothing while it is
     * null.
     */
    private var cmdCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Set when the Current Time service offers its characteristic; writeCurrentTime returns early
     * without it.
     */
    private var currentTimeCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Receives device information, incoming data, errors and disconnection events.
     */
    @Volatile
    private var peripheralDelegate: CalbevoPeripheralDelegate? = null

    /**
     * Bytes counted since the last rate sample; updateDataRate resets it to 0 each time it takes a
     * sample.
     */
    private var bytesReceived: Long = 0
    /**
     * Time of the last rate sample. Starting at 0 makes the first interval span back to the epoch,
     * so the first sample is close to 0.
     */
    private var lastRateTimeMillis: Long = 0

    /**
     * Ring buffer of the last five per-interval rates. sampleIndex points at the slot to overwrite
     * next, and dataRate is the mean of all slots.
     */
    private val rateSamples = FloatArray(5)
    private var sampleIndex = 0
    private var dataRate = 0f

    companion object {

        private val clientCharacteristicConfigUUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private val calbevoServiceUUID: UUID = UUID.fromString("44366e80-cf3a-11e1-9ab4-0002a5d5c51b")

        private val batteryUUID: UUID = UUID.fromString("47366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val skinTemperatureUUID: UUID = UUID.fromString("45366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val ecgUUID: UUID = UUID.fromString("46366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val respirationUUID: UUID = UUID.fromString("48366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val cmdUUID: UUID = UUID.fromString("51366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val statusUUID: UUID = UUID.fromString("50366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val soundVolumeUUID: UUID = UUID.fromString("52366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val soundFeaturesUUID: UUID = UUID.fromString("54366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val pressureUUID: UUID = UUID.fromString("53366E80-CF3A-11E1-9AB4-0002A5D5C51B")

        val heartRateServiceUUID: UUID = expandShortUuid("180D")
        private val heartRateMeasurementUUID: UUID = expandShortUuid("2A37")
        private val deviceInformationServiceUUID: UUID = expandShortUuid("180A")
        private val manufacturerNameUUID: UUID = expandShortUuid("2A29")
        private val serialNumberUUID: UUID = expandShortUuid("2A25")
        private val firmwareRevisionUUID: UUID = expandShortUuid("2A26")
        private val hardwareRevisionUUID: UUID = expandShortUuid("2A27")
        private val motionServiceUUID: UUID = UUID.fromString("60366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val activityUUID: UUID = UUID.fromString("61366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val stepsUUID: UUID = UUID.fromString("62366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val orientationUUID: UUID = UUID.fromString("63366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val imuUUID: UUID = UUID.fromString("49366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val healthThermometerServiceUUID: UUID = expandShortUuid("1809")
        private val healthThermometerMeasurementUUID: UUID = expandShortUuid("2A1C")
        private val currentTimeServiceUUID: UUID = expandShortUuid("1805")
        private val currentTimeCharacteristicUUID: UUID = expandShortUuid("2A2B")


        /**
         * Places a 16-bit Bluetooth SIG id into the standard base UUID; for example "180D" becomes
         * 0000180D-0000-1000-8000-00805F9B34FB.
         */
        private fun expandShortUuid(shortUuid: String): UUID =
            UUID.fromString("0000$shortUuid-0000-1000-8000-00805F9B34FB")
    }


    /**
     * Runs for the connection emitted in connect: it discovers services, sorts the
     * characteristics, then reads the device-information values. The Single emits true once those
     * reads finish, and it errors if discovery or any read fails.
     */
    private fun initConnection(connection: RxBleConnection): Single<Boolean> {
        Logger.log("initConnection")

        return connection
            .discoverServices()
            .flatMap { services: RxBleDeviceServices ->
                Logger.log("discoverServices success thread: ${Thread.currentThread().name}")

                // Fills the characteristic lists. It calls disconnect when the custom service is
                // missing, which is why the connection field is checked again below.
                discoverCharacteristics(services)
                // rxBleConnection is set in connect() before initConnection runs, so it normally
                // matches the connection passed in. It is null once discoverCharacteristics has
                // disconnected; the chain is disposed then and nothing more is read.
                val conn = rxBleConnection
                if (conn != null) {
                    readDeviceInformation(conn)
                } else {
                    Single.never()
                }
            }
    }

    /**
     * flatMapSingle subscribes to every read at once, and toList waits for all of them to succeed.
     * An empty list therefore yields true at once, and any failed read fails the whole Single and
     * so the connection.
     */
    private fun readDeviceInformation(connection: RxBleConnection): Single<Boolean> {
        return Observable.fromIterable(readableCharacteristics)
            .flatMapSingle { characteristic ->
                readCharacteristic(connection, characteristic)
            }
            .toList()
            .map { true }
    }

    /**
     * On success the bytes go to the delegate callback that matches the UUID. Other UUIDs are read
     * but not forwarded, and the bytes are still emitted downstream either way.
     */
    private fun readCharacteristic(
        connection: RxBleConnection,
        characteristic: BluetoothGattCharacteristic
    ): Single<ByteArray> {
        Logger.debug("readCharacteristic")
        return connection.readCharacteristic(characteristic)
            .doOnSuccess { bytes ->
                Logger.debug("readCharacteristic onSuccess")
                val uuid = characteristic.uuid
                if (bytes != null) {
                    when (uuid) {
                        manufacturerNameUUID -> peripheralDelegate?.onManufactureNamePacket(
                            bytes
                        )

                        serialNumberUUID -> peripheralDelegate?.onSerialNumberPacket(
                            bytes
                        )

                        firmwareRevisionUUID -> peripheralDelegate?.onFirmwareRevisionPacket(
                            bytes
                        )

                        hardwareRevisionUUID -> peripheralDelegate?.onHardwareRevisionPacket(
                            bytes
                        )
                    }
                }
            }
    }

    private fun subscribeToNotifications() {
        // The Disposable for the subscribable group is not stored, so cancelNotifications and
        // notificationDisposable cover only the notify group.
        subscribeToCharacteristics(subscribableCharacteristics)
        notificationDisposable = subscribeToCharacteristics(notifyCharacteristics)
    }

    /**
     * Merges the notification streams of all given characteristics. setupNotification emits an
     * inner Observable once notifications are on, flatMap unwraps it to raw packets, and each
     * packet goes to handleCharacteristicData. An error on any one characteristic ends the merged
     * stream and disconnects the whole link.
     */
    private fun subscribeToCharacteristics(characteristics: List<BluetoothGattCharacteristic>): Disposable =
        Observable.fromIterable(characteristics)
            .flatMap { characteristic ->
                rxBleConnection?.setupNotification(characteristic)
                    ?.flatMap { it }
                    ?.doOnNext { bytes -> handleCharacteristicData(characteristic, bytes) }
            }
            .subscribe({ },
                { throwable ->
                    if (throwable !is BleDisconnectedException) {
                        Logger.warning("notification error $throwable")
                    } else {
                        Logger.warning("subscribe to characteristics failed, disconnect")
                    }
                    this.disconnect()
                })

    /**
     * Sends the delegate's current time to the Current Time characteristic as four bytes, keeping
     * only the low 32 bits of the value.
     */
    private fun writeCurrentTime() {
        currentTimeCharacteristic ?: return


        peripheralDelegate?.let {
            val currentTime = it.getCurrentTime()
            val byteArray = ByteArray(4)
            for (i in byteArray.indices) {
                byteArray[i] = (0 * (i + 1)).toByte()
            }
            // little endian (least significant byte first);
            byteArray[0] = (currentTime and 0xFF).toByte()
            // Example: 0x12345678 is written as 78 56 34 12.
            byteArray[1] = (currentTime shr 8 and 0xFF).toByte()
            byteArray[2] = (currentTime shr 16 and 0xFF).toByte()
            byteArray[3] = (currentTime shr 24 and 0xFF).toByte()

            // Nothing is written once the connection has been released.
            rxBleConnection?.let { connection ->
                val disposable = connection
                    .writeCharacteristic(currentTimeCharacteristic!!, byteArray)
                    .doOnError { }
                    .subscribe({ }) { e ->
                        Logger.error("write current time failed", e)
                    }

                // Kept so releaseConnection cancels a write that is still pending.
                disposables.add(disposable)
            }
        }
    }

    /**
     * Sets the MTU (Maximum Transmission Unit) size for the connection.
     * The MTU size determines the maximum size of a single data packet that can be transmitted.
     *
     * @param mtuSize The desired MTU size in bytes.
     */
    fun setMtuSize(mtuSize: Int) {
        // The new size applies to commands split after this call; no bounds are checked here.
        this.mtuSize = mtuSize
    }


    /**
     * Disconnects from the BLE device, cancels any subscriptions, and releases all allocated resources.
     * This method disconnects from the BLE device, cancels any subscriptions, and releases all allocated resources.
     */
    fun disconnect() {
        // Guards against repeated calls, such as when a notification stream and the connection
        // stream both fail and each calls disconnect.
        if (!connected) return
        connected = false

        releaseConnection()
    }

    /**
     * Unlike disconnect, this teardown leaves connected unchanged. Clearing connectionDisposable
     * is what lets connect run again.
     */
    fun releaseConnection() {
        val delegate = peripheralDelegate
        // The field is cleared before the callback, so the delegate hears didDisconnectPeripheral
        // only once and later data callbacks find no delegate.
        if (delegate != null) {
            peripheralDelegate = null
            delegate.didDisconnectPeripheral()
        }

        peripheralDelegate = null
        connectionDisposable?.dispose()
        connectionDisposable = null
        rxBleConnection = null
        notificationDisposable?.dispose()
        // A disposed CompositeDisposable disposes anything added to it later, so a fresh one is
        // needed for writes after a reconnect.
        disposables.dispose()
        disposables = CompositeDisposable()
    }

    /**
     * Retrieves the current data transfer rate in bytes per second.
     * The data transfer rate measures the rate at which data is being transferred.
     * The rate is measured in bytes per second.
     *
     * @return The data rate in bytes per second, or 0f if the connection is closed.
     */
    fun getDataRate(): Float {
        // Returns whatever updateDataRate last computed. The value is not reset on disconnect,
        // only hidden while connected is false.
        if (!connected) {
            return 0f
        }
        return dataRate
    }

    /**
     * Connects to the corresponding device.
     * The connection process is asynchronous.
     *
     * @param signals Signals to enable during connection.
     * @param autoConnect Not used; the connection is always established directly.
     * @param delegate A delegate that receives events from the connection.
     * @throws RuntimeException if a connection has already been started.
     */
    fun connect(
        signals: EnumSet<Signal>,
        autoConnect: Boolean,
        delegate: CalbevoPeripheralDelegate
    ) {

        // connectionDisposable is null only before the first connect or after a release, so a
        // second connect without a disconnect throws.
        if (this.connectionDisposable != null) {
            throw RuntimeException("Already connected")
        }

        peripheralDelegate = delegate
        // The lists are cleared here because discoverCharacteristics only appends, so each connect
        // starts discovery from empty lists.
        subscribableCharacteristics.clear()
        readableCharacteristics.clear()
        notifyCharacteristics.clear()

        // Signals are added, never replaced, so signals from an earlier connect stay enabled.
        for (signal in signals) {
            this.signals.add(signal)
        }

        connected = true
        // false asks RxAndroidBle for a direct connection; the autoConnect parameter is not passed
        // on.
        connectionDisposable = rxBleDevice.establishConnection(false) // <-- autoConnect flag
            .flatMapSingle { it: RxBleConnection ->
                rxBleConnection = it
                initConnection(it)
            }
            .doOnNext {
                // Runs only after the device-information reads have finished, so notifications and
                // the time write start after those reads.
                subscribeToNotifications()
                writeCurrentTime()
            }
            .subscribe({ },
                { throwable: Throwable ->
                    if (throwable !is BleDisconnectedException) {
                        // Errors other than a link loss reach the delegate as text before the
                        // teardown; a BleDisconnectedException is only logged.
                        Logger.error("Vitalband connection error", throwable)
                        peripheralDelegate?.didReceiveError(
                            "SDK error " + throwable.message
                        )
                    } else {
                        Logger.log("establish connection - BleDisconnectedException")
                    }
                    this.disconnect()
                },
            )
    }


    /**
     * Sends a command to the device.
     *
     * @param message The command byte array to be sent to the device.
     */
    fun sendCommand(message: ByteArray) {
        // Before discovery has found the command characteristic, the message is dropped silently.
        cmdCharacteristic ?: return

        // Each packet is written by UUID. flatMapSingle subscribes to all the writes together, and
        // a failure on any packet disconnects.
        val disposable = Observable
            .fromIterable(splitIntoPackets(message))
            .flatMapSingle { data ->
                rxBleConnection?.writeCharacteristic(cmdUUID, data)
            }
            .subscribe({ },
                { throwable ->
                    Logger.warning("send cmd, failed, disconnect, " + throwable.message)
                    disconnect()
                },
            )

        // Kept so releaseConnection cancels writes still in flight.
        disposables.add(disposable)
    }


    // Pads the message with zeros and splits it into packets of mtuSize bytes.
    fun splitIntoPackets(message: ByteArray): List<ByteArray> {
        // With mtuSize 20, a 5-byte message gets 15 zero bytes and forms one packet, and a 45-byte
        // message gets 15 and forms three. A length that is already a multiple of mtuSize,
        // including 0, still gets a full mtuSize of zeros, so 40 bytes become three packets.
        val remainingSize = mtuSize - (message.size % mtuSize)
        val padding = ByteArray(remainingSize) { 0 }
        val paddedMessage = message + padding

        return if (paddedMessage.size <= mtuSize) {
            listOf(paddedMessage) // Return a list with a single element
        } else {
            paddedMessage.toList().chunked(mtuSize).map { it.toByteArray() }
        }
    }


    fun cancelNotifications() {
        notificationDisposable?.dispose()
    }

    /**
     * Sorts the discovered characteristics into the three lists by service and enabled signal, and
     * records the command and current-time characteristics. Missing services are logged and
     * skipped, except the custom service, whose absence disconnects.
     */
    fun discoverCharacteristics(services: RxBleDeviceServices) {


        val deviceInformationService = ServiceLookup.getServiceByUuid(
            services,
            deviceInformationServiceUUID
        )

        if (deviceInformationService != null) {
            for (characteristic in deviceInformationService.characteristics) {
                // Only the four values that readCharacteristic forwards are collected.
                if (characteristic.uuid == manufacturerNameUUID || characteristic.uuid == serialNumberUUID || characteristic.uuid == firmwareRevisionUUID || characteristic.uuid == hardwareRevisionUUID) {
                    readableCharacteristics.add(characteristic)
                }
            }
        } else {
            Logger.warning("Device information service not found on device")
        }


        val heartRateService =
            ServiceLookup.getServiceByUuid(services, heartRateServiceUUID)

        if (heartRateService != null) {
            for (characteristic in heartRateService.characteristics) {
                val uuid = characteristic.uuid
                if(uuid == heartRateMeasurementUUID && signals.contains(Signal.heartRate)){
                    subscribableCharacteristics.add(characteristic)
                }
            }
        } else {
            Logger.warning("Heart Rate service not found on device")
        }

        val motionService =
            ServiceLookup.getServiceByUuid(services, motionServiceUUID)
        if (motionService != null) {
            for (characteristic in motionService.characteristics) {
                val uuid = characteristic.uuid

                // && binds tighter than ||, so each UUID is matched with its own signal, including
                // the last clause.
                if ((uuid == activityUUID && signals.contains(Signal.activity)) ||
                    (uuid == orientationUUID && signals.contains(Signal.orientation)) ||
                    (uuid == stepsUUID && signals.contains(Signal.steps)) ||
                    uuid == imuUUID && signals.contains(Signal.motion)
                ) {
                    notifyCharacteristics.add(characteristic)
                }
            }

        } else {
            Logger.warning("Motion service not found on device")

        }

        val healthThermometerService =
            ServiceLookup.getServiceByUuid(services, healthThermometerServiceUUID)
        if (healthThermometerService != null) {
            for (characteristic in healthThermometerService.characteristics) {
                val uuid = characteristic.uuid
                if (uuid == healthThermometerMeasurementUUID && signals.contains(Signal.healthThermometer)) {
                    subscribableCharacteristics.add(characteristic)
                }
            }
        } else {
            Logger.warning("Health Thermometer service not found on device")
        }

        val calbevoService = ServiceLookup.getServiceByUuid(services, calbevoServiceUUID)
        if (calbevoService != null) {

            for (characteristic in calbevoService.characteristics) {
                val uuid = characteristic.uuid
                // when takes the first matching branch. Status and sound features are added
                // whatever signals are set.
                when {
                    uuid == batteryUUID && signals.contains(Signal.battery) -> subscribableCharacteristics.add(
                        characteristic
                    )

                    uuid == skinTemperatureUUID && signals.contains(Signal.temperature) -> notifyCharacteristics.add(
                        characteristic
                    )

                    uuid == ecgUUID && signals.contains(Signal.ecg) -> notifyCharacteristics.add(
                        characteristic
                    )

                    uuid == respirationUUID && signals.contains(Signal.respiration) -> notifyCharacteristics.add(
                        characteristic
                    )

                    // CMD is always in signals, so this characteristic is both kept for
                    // sendCommand and subscribed, which routes its notifications to didReceiveCMD.
                    uuid == cmdUUID && signals.contains(Signal.CMD) -> {
                        cmdCharacteristic = characteristic
                        subscribableCharacteristics.add(characteristic)
                    }

                    uuid == soundVolumeUUID && signals.contains(Signal.soundVolume) -> notifyCharacteristics.add(
                        characteristic
                    )

                    uuid == statusUUID -> subscribableCharacteristics.add(characteristic)

                    uuid == pressureUUID && signals.contains(Signal.pressure) -> notifyCharacteristics.add(
                        characteristic
                    )

                    uuid == soundFeaturesUUID -> notifyCharacteristics.add(characteristic)
                }
            }
        } else {
            Logger.warning("Vitalband service not found on device, disconnect")
            // Discovery continues after this call, so later services are still scanned into the
            // lists.
            disconnect()
        }

        val currentTimeService =
            ServiceLookup.getServiceByUuid(services, currentTimeServiceUUID)
        if (currentTimeService != null) {
            for (characteristic in currentTimeService.characteristics) {
                if (characteristic.uuid == currentTimeCharacteristicUUID) {
                    // It is also subscribed, but handleCharacteristicData has no branch for it, so
                    // its bytes are only counted.
                    currentTimeCharacteristic = characteristic
                    subscribableCharacteristics.add(characteristic)
                }
            }
        } else {
            Logger.warning("Current Time service not found on device")
        }
    }

    /**
     * Packets from UUIDs without a branch, such as status or current time, reach no delegate
     * callback but are still counted for the data rate.
     */
    fun handleCharacteristicData(characteristic: BluetoothGattCharacteristic, rawData: ByteArray) {
        when (val uuid = characteristic.uuid) {
            batteryUUID -> peripheralDelegate?.didReceiveBatteryStatus(rawData)
            skinTemperatureUUID -> peripheralDelegate?.didReceiveSkinTemperature(rawData)
            ecgUUID -> peripheralDelegate?.didReceiveECG(rawData)
            respirationUUID -> peripheralDelegate?.didReceiveRespiration(rawData)
            imuUUID -> peripheralDelegate?.didReceiveIMUValues(rawData)
            orientationUUID -> peripheralDelegate?.didReceiveOrientation(rawData)
            heartRateMeasurementUUID -> peripheralDelegate?.didReceiveHeartRateData(rawData)
            stepsUUID -> peripheralDelegate?.didReceiveSteps(rawData)
            activityUUID -> peripheralDelegate?.didReceiveActivity(rawData)
            healthThermometerMeasurementUUID -> peripheralDelegate?.didReceiveHealthThermometer(
                rawData
            )

            cmdUUID -> peripheralDelegate?.didReceiveCMD(rawData)
            soundVolumeUUID -> peripheralDelegate?.didReceiveSoundVolume(rawData)
            soundFeaturesUUID -> peripheralDelegate?.didReceiveSoundFeatures(rawData)
            pressureUUID -> peripheralDelegate?.didReceivePressure(rawData)
        }

        bytesReceived += rawData.size

        updateDataRate()
    }

    /**
     * Takes a sample only when more than half a second has passed since the last one: 1000 bytes
     * over 0.8 s give 1250 B/s. Empty slots are included in the mean, so [1250, 0, 0, 0, 0] gives
     * 250 right after start.
     */
    @Synchronized
    private fun updateDataRate() {
        val now = System.currentTimeMillis()
        val deltaSec = (now - lastRateTimeMillis) / 1000f
        if (deltaSec > 0.5f) {
            rateSamples[sampleIndex] = bytesReceived / deltaSec
            bytesReceived = 0
            sampleIndex = (sampleIndex + 1) % rateSamples.size
            var sum = 0f
            for (i in 0..< rateSamples.size) sum += rateSamples[i]
            dataRate = sum / rateSamples.size
            lastRateTimeMillis = now
        }
    }

    fun getRxBleDevice(): RxBleDevice {
        return rxBleDevice
    }

    /**
     * After accepting a value, it posts MainThreadRunnable to the main looper, so that call runs
     * on the main thread whatever thread delivered the value.
     */
    internal class ConnectedConsumer(private val bleConnection: CalbevoBleConnection): Consumer<Boolean> {

        override fun accept(connected: Boolean) {
            subscribeToNotifications(bleConnection)
            Handler(Looper.getMainLooper()).post(MainThreadRunnable(this))
        }

        private class MainThreadRunnable(val consumer: ConnectedConsumer): Runnable {
            override fun run() {
                writeCurrentTime(consumer.bleConnection)
            }
        }
    }

    /**
     * This and the following singletons are stateless Rx callbacks that ignore their input or
     * return a constant.
     */
    internal object IgnoreBooleanConsumer: Consumer<Boolean> {
        override fun accept(value: Boolean) = Unit
    }

    /**
     * Maps any list, even an empty one, to true.
     */
    internal object AlwaysTrueMapper: Function<List<ByteArray>, Boolean> {
        override fun apply(it: List<ByteArray>) = true
    }

    internal object DiscardBytesConsumer: Consumer<ByteArray> {
        override fun accept(value: ByteArray) = Unit
    }

    internal object IgnoreErrorConsumer: Consumer<Throwable> {
        override fun accept(value: Throwable) = Unit
    }

    internal object DiscardNotificationConsumer: Consumer<ByteArray> {
        override fun accept(it: ByteArray) = Unit
    }

    /**
     * Logs errors from a time write under a fixed message.
     */
    internal object TimeSetErrorLogger : Consumer<Throwable> {
        override fun accept(thr: Throwable) {
            Logger.error("Failed to set time", thr)
        }
    }

    /**
     * Yields an empty Observable when getConnection returns null, so that characteristic adds
     * nothing to a merge. Otherwise the setup emission is passed through, then flattened, and each
     * packet is routed to handleCharacteristicData.
     */
    private class NotificationSetupFunction(val bleConnection: CalbevoBleConnection): Function<BluetoothGattCharacteristic, ObservableSource<out ByteArray>> {

        override fun apply(characteristic: BluetoothGattCharacteristic) = getConnection(bleConnection)?.setupNotification(characteristic)
                ?.doOnNext(NotificationReadyConsumer(this, characteristic))
                ?.flatMap(IdentityObservableMapper)
                ?.doOnNext(NotificationBytesConsumer(this, characteristic)) ?: Observable.empty()

        /**
         * Runs once per characteristic when its notification setup emits. For the command
         * characteristic it calls didConnectPeripheral, so the delegate hears of the connection
         * only once command notifications are on.
         */
        private class NotificationReadyConsumer(private val setupFunction: NotificationSetupFunction, private val characteristic: BluetoothGattCharacteristic): Consumer<Observable<ByteArray>> {

            override fun accept(value: Observable<ByteArray>) {
                if (characteristic.uuid == cmdUUID) {
                    getPeripheralDelegate(setupFunction.bleConnection)?.didConnectPeripheral()
                }
            }
        }

        /**
         * Returns the inner Observable as is, so flatMap turns the setup emission into the byte
         * stream.
         */
        object IdentityObservableMapper: Function<Observable<ByteArray>, ObservableSource<out ByteArray>> {
            override fun apply(value: Observable<ByteArray>) = value
        }

        private class NotificationBytesConsumer(private val setupFunction: NotificationSetupFunction, private val characteristic: BluetoothGattCharacteristic): Consumer<ByteArray> {

            override fun accept(value: ByteArray) {
                setupFunction.bleConnection.handleCharacteristicData(characteristic, value)
            }
        }
    }

    internal object EmptyBytesConsumer: Consumer<ByteArray> {
        override fun accept(value: ByteArray) = Unit
    }
}
