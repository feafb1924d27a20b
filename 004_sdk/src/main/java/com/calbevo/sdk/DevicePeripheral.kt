/*
 * Runs one BLE link to an RxAndroidBle device behind the CalbevoTransport callbacks. connect opens
 * the link, stores the RxBleConnection, discovers services, caches every characteristic by UUID,
 * checks that two required ones exist and negotiates the MTU, and only then calls onSuccess.
 * Reads, writes and notifications need bleConnection to be set, and writes and notifications also
 * need a cached characteristic. Running operations and notification subscriptions are held in
 * `disposables`. Any BleDisconnectedException, a failed connect or disconnect() leads to
 * tearDownConnection, which disposes everything, clears the connection and reports a
 * DisconnectReason through onDisconnect.
 */
package com.calbevo.sdk

import android.bluetooth.BluetoothGattCharacteristic
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.RxBleDeviceServices
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.UUID

internal class DevicePeripheral(val rxBleDevice: RxBleDevice) : CalbevoTransport {
    companion object {
        /**
         * These UUIDs are only checked for presence after discovery, and a device that lacks
         * either of them fails connect.
         */
        private val cmdCharacteristicUUID = UUID.fromString("51366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val currentTimeCharacteristicUUID = UUID.fromString("00002A2B-0000-1000-8000-00805F9B34FB")
    }

    override val address: String
        get() = rxBleDevice.bluetoothDevice.address

    override val name: String?
        get() = rxBleDevice.name

    /**
     * Holds the usable payload size per packet, not the raw MTU. It is reset to 20 on each connect
     * and kept in 20..512 by negotiateMtu.
     */
    private var negotiatedMtuSize: Int = 20

    override val mtuSize: Int
        get() = negotiatedMtuSize

    /**
     * Invoked on every teardown, including disconnect() and a failed connect, even if no link was
     * ever established.
     */
    override var onDisconnect: ((DisconnectReason, Throwable?) -> Unit)? = null

    /**
     * Non-null from the start of connect until teardown, so the guard in connect rejects a second
     * call while a link is pending or open.
     */
    private var connectDisposable: Disposable? = null
    private var bleConnection: RxBleConnection? = null
    /**
     * Teardown replaces this composite rather than only clearing it, because a disposed
     * CompositeDisposable immediately disposes anything added to it afterwards.
     */
    private var disposables = CompositeDisposable()

    /**
     * Filled from service discovery. If one UUID appears in several services, the last one
     * iterated wins.
     */
    private val characteristicsByUuid = mutableMapOf<UUID, BluetoothGattCharacteristic>()
    private val notifyDisposablesByUuid = mutableMapOf<UUID, Disposable>()

    override fun connect(
        onSuccess: () -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        // A second connect is rejected without touching the running link.
        if (connectDisposable != null) {
            onError(IllegalStateException("Already connected"))
            return
        }

        // Reset happens before subscribing, so no MTU, characteristic or subscription from an
        // earlier link survives into this one.
        resetForConnect()

        // The link stays open only while this subscription lives, so disposing connectDisposable
        // closes it. Errors from both establishing the link and initConnection reach the error
        // handler below.
        connectDisposable = rxBleDevice
            .establishConnection(true)
            .flatMapSingle { conn ->
                bleConnection = conn
                initConnection(conn)
            }
            .subscribe(
                { onSuccess() },
                { error ->
                    val reason = mapDisconnectReason(error)
                    // Teardown runs before onError, so the caller also gets onDisconnect for a
                    // failed connect, and state is already cleared when onError runs.
                    tearDownConnection(reason, error)
                    onError(error)
                }
            )
    }

    override fun disconnect() {
        tearDownConnection(DisconnectReason.APP_DISCONNECTED, null)
    }

    override fun readCharacteristic(
        uuid: UUID,
        onSuccess: (ByteArray) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        val conn = bleConnection

        if (conn == null) {
            onError(IllegalStateException("BLE connection is not ready"))
            return
        }

        conn.readCharacteristic(uuid)
            .keptUntilDone()
            .subscribe(
                { value -> onSuccess(value) },
                { throwable ->
                    onError(throwable)
                    // The caller's onError runs first, then a disconnect error tears down the
                    // whole link, which fires onDisconnect.
                    if (throwable is BleDisconnectedException) {
                        onConnectError(throwable)
                    }
                }
            )
    }

    override fun writeCharacteristic(
        uuid: UUID,
        data: ByteArray,
        withResponse: Boolean,
        onSuccess: () -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        val conn = bleConnection

        if (conn == null) {
            onError(IllegalStateException("BLE connection is not ready"))
            return
        }

        // Unlike reads, which pass the UUID straight through, writes accept only characteristics
        // found during discovery.
        val characteristic = characteristicsByUuid[uuid]
        if (characteristic == null) {
            onError(IllegalArgumentException("Characteristic $uuid is unavailable"))
            return
        }

        // For example, if the properties have only PROPERTY_WRITE_NO_RESPONSE set, a call with
        // withResponse = true is rejected below, and the write is never sent.
        val supportsWriteWithResponse =
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
        val supportsWriteWithoutResponse =
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0

        if (withResponse && !supportsWriteWithResponse) {
            onError(IllegalArgumentException("Characteristic $uuid does not support writes with response"))
            return
        }

        if (!withResponse && !supportsWriteWithoutResponse) {
            onError(IllegalArgumentException("Characteristic $uuid does not support writes without response"))
            return
        }

        // The write type is set on the shared cached object, so it persists until a later write
        // changes it.
        characteristic.writeType = if (withResponse) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }

        conn.writeCharacteristic(characteristic, data)
            .keptUntilDone()
            .subscribe(
                { onSuccess() },
                { throwable ->
                    onError(throwable)
                    if (throwable is BleDisconnectedException) {
                        onConnectError(throwable)
                    }
                }
            )
    }

    override fun startNotifications(
        uuid: UUID,
        onData: (ByteArray) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        val conn = bleConnection

        if (conn == null) {
            onError(IllegalStateException("BLE connection is not ready"))
            return
        }

        val characteristic = characteristicsByUuid[uuid]
        if (characteristic == null) {
            onError(IllegalArgumentException("Characteristic $uuid is unavailable"))
            return
        }

        // An existing subscription for this UUID is disposed first, so at most one notification
        // stream per UUID is live.
        stopNotifications(uuid)

        // setupNotification emits an Observable of values once notifications are enabled, and
        // flatMap passes each value on to onData.
        val notifyDisposable = conn.setupNotification(characteristic)
            .flatMap { notificationObservable -> notificationObservable }
            .subscribe(
                { value -> onData(value) },
                { throwable ->
                    onError(throwable)
                    if (throwable is BleDisconnectedException) {
                        onConnectError(throwable)
                    }
                }
            )

        // The subscription is stored in two places: the map lets stopNotifications end one UUID,
        // and the composite lets teardown end all of them.
        notifyDisposablesByUuid[uuid] = notifyDisposable
        disposables.add(notifyDisposable)
    }

    override fun stopNotifications(uuid: UUID) {
        notifyDisposablesByUuid.remove(uuid)?.dispose()
    }

    /**
     * Holds the operation in the composite while it runs, so teardown disposes it, and removes it
     * once it finishes, so the composite does not grow over a long connection.
     */
    private fun <T> Single<T>.keptUntilDone(): Single<T> {
        // doFinally runs on success, on error or on dispose, so the composite drops the operation
        // in every case.
        lateinit var operation: Disposable
        return doOnSubscribe { operation = it; disposables.add(it) }
            .doFinally { disposables.delete(operation) }
    }

    private fun resetForConnect() {
        negotiatedMtuSize = 20
        characteristicsByUuid.clear()
        notifyDisposablesByUuid.clear()
        // Clearing disposes every running operation and subscription. The disposed composite is
        // then swapped for a fresh one so that later add calls still work.
        disposables.clear()
        disposables.dispose()
        disposables = CompositeDisposable()
    }

    private fun initConnection(conn: RxBleConnection): Single<Boolean> {
        // Caching must come before validation. An exception thrown by validation inside flatMap
        // becomes an error of the connect stream and fails connect.
        return conn.discoverServices()
            .flatMap { services ->
                cacheCharacteristics(services)
                validateRequiredCharacteristics()
                negotiateMtu(conn)
            }
    }

    private fun negotiateMtu(conn: RxBleConnection): Single<Boolean> {
        // 515 is 512 payload bytes plus the 3-byte header, the top of the range that is kept
        // below.
        val requestedMtu = 515

        return conn.requestMtu(requestedMtu)
            .onErrorReturn { throwable ->
                Logger.debug("requestMtu failed: ${throwable.message}")
                // A failed MTU request falls back to the current MTU, so it never fails connect.
                conn.mtu
            }
            .map { mtu ->
                // Leave room for the 3-byte ATT header
                val att = if (mtu > 3) mtu - 3 else mtu
                // For example, an MTU of 247 gives 244, 23 gives 20, 515 gives 512, and 3 stays 3
                // and is then raised to 20.
                negotiatedMtuSize = att.coerceIn(20, 512)
                Logger.log("Negotiated MTU=$mtu, chunkSize=$negotiatedMtuSize")
                true
            }
    }

    private fun cacheCharacteristics(services: RxBleDeviceServices) {
        characteristicsByUuid.clear()

        for (service in services.bluetoothGattServices) {
            for (characteristic in service.characteristics) {
                characteristicsByUuid[characteristic.uuid] = characteristic
            }
        }
    }

    private fun validateRequiredCharacteristics() {
        if (!characteristicsByUuid.containsKey(cmdCharacteristicUUID)) {
            throw IllegalStateException("Command characteristic not found")
        }
        if (!characteristicsByUuid.containsKey(currentTimeCharacteristicUUID)) {
            throw IllegalStateException("Current Time characteristic not found")
        }
    }

    private fun onConnectError(error: Throwable) {
        val reason = mapDisconnectReason(error)
        tearDownConnection(reason, error)
    }

    private fun mapDisconnectReason(error: Throwable): DisconnectReason {
        // Any error that is not a BleDisconnectedException, such as a failed validation, maps to
        // UNKNOWN_ERROR.
        if (error !is BleDisconnectedException) return DisconnectReason.UNKNOWN_ERROR

        Logger.debug("Disconnected with code: ${error.state}")

        // GATT status codes reported by the stack on disconnect
        return when (error.state) {
            0,
            19,
            133 -> DisconnectReason.DEVICE_DISCONNECTED

            8,
            147 -> DisconnectReason.TIMEOUT

            else -> {
                Logger.warning(
                    "Unrecognized disconnect reason, state=${error.state}, device=${rxBleDevice.macAddress}, message=${error.message}"
                )
                DisconnectReason.UNKNOWN_ERROR
            }
        }
    }

    private fun tearDownConnection(reason: DisconnectReason, error: Throwable?) {
        // Notifications are stopped first, which also empties their map before the composite is
        // cleared.
        stopAllNotifications()

        // Clearing first disposes in-flight operations and subscriptions, and disposing
        // connectDisposable then closes the link itself.
        disposables.clear()
        connectDisposable?.dispose()
        connectDisposable = null

        disposables.dispose()
        disposables = CompositeDisposable()

        bleConnection = null
        // The callback runs after all state is cleared, so the caller may call connect again from
        // inside it.
        onDisconnect?.invoke(reason, error)
    }

    private fun stopAllNotifications() {
        // A snapshot is taken and the map cleared before any dispose runs, so a stopNotifications
        // call during disposal finds nothing to remove.
        val current = notifyDisposablesByUuid.values.toList()
        notifyDisposablesByUuid.clear()
        current.forEach { it.dispose() }
    }
}
