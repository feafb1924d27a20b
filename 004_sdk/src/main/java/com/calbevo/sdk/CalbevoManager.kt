/*
 * Wraps an RxAndroidBle client to report Bluetooth state, run one scan at a time and hand
 * discovered devices to the delegate. Scan start, stop and failure go through the delegate,
 * guarded by the instance lock that the scanner's error callback also takes. Each accepted scan
 * result becomes a Device built on the transport the result supplies. createDevice skips scanning
 * and wraps a known address directly.
 */
package com.calbevo.sdk

import android.content.Context
import androidx.annotation.Keep
import com.polidea.rxandroidble2.RxBleClient

class CalbevoManager @JvmOverloads @Keep constructor(
    context: Context,
    private val calbevoManagerDelegate: CalbevoManagerDelegate,
    scanner: CalbevoScanner? = null,
) {

    @Keep
    val rxBleClient: RxBleClient = RxBleClient.create(context)

    /**
     * An injected scanner is used as is; otherwise one is built over the same client.
     */
    private val scanner: CalbevoScanner = scanner ?: RxBleCalbevoScanner(rxBleClient)

    /**
     * Read and written only under this instance's lock; true from scan until stopScan or a scanner
     * error.
     */
    private var isScanning = false

    init {
        RxErrorHandler.initHandling()
    }

    @get:Keep
    val bluetoothState: BluetoothState
        get() = toBluetoothState(rxBleClient.state)

    @Keep
    fun observeBluetoothState(listener: BluetoothStateListener): BluetoothStateSubscription {
        var lastState = bluetoothState
        // The listener gets the current state at once, before any change arrives.
        listener.onBluetoothStateChanged(lastState)

        val subscription = rxBleClient.observeStateChanges()
            .map(::toBluetoothState)
            .distinctUntilChanged()
            .subscribe({ state ->
                if (state != lastState) {
                    // distinctUntilChanged has no earlier value for the first emission, so without
                    // this check an unchanged READY would reach the listener twice.
                    lastState = state
                    listener.onBluetoothStateChanged(state)
                }
            }, { throwable ->
                Logger.error("Bluetooth state observer failed", throwable)
            })

        // Cancelling disposes the Rx subscription, so no further states are delivered.
        return BluetoothStateSubscription { subscription.dispose() }
    }

    @Keep
    @Synchronized
    fun scan() {
        // Calls made while a scan runs are ignored, so the delegate sees one start per scan.
        if (isScanning) {
            Logger.log("Scan already running")
            return
        }

        isScanning = true
        calbevoManagerDelegate.onDeviceScanStarted()

        scanner.startScan(
            onDevice = { scanResult ->
                Logger.debug("Found new Bluetooth device: ${scanResult.name}")
                onScanResult(scanResult)
            },
            onError = { throwable ->
                Logger.error("Failed to start Calbevo scan", throwable)
                // The scanner may call this on its own thread, so it takes the lock that scan and
                // stopScan hold.
                synchronized(this) {
                    // Clearing the flag lets a later scan call start again.
                    scanner.stopScan()
                    isScanning = false
                    calbevoManagerDelegate.onDeviceScanFailed(SCAN_FAILURE_UNKNOWN)
                }
            }
        )
    }

    @Keep
    @Synchronized
    fun stopScan() {
        // Does nothing when idle, so onDeviceScanStopped is not sent twice.
        if (!isScanning) return

        scanner.stopScan()
        isScanning = false
        calbevoManagerDelegate.onDeviceScanStopped()
    }

    /**
     * Builds a Device for a known address without scanning.
     */
    @Keep
    fun createDevice(address: String): Device =
        Device(DevicePeripheral(rxBleClient.getBleDevice(address)))

    private fun onScanResult(scanResult: CalbevoDiscoveredDevice) {
        val name = scanResult.name
        // Unnamed devices pass; named ones must be a supported model
        if (name != null && name !in setOf("Calbevo", "Aidmed One", "Calbevo 2")) {
            return
        }

        // A transport is created only for accepted devices.
        val device = Device(scanResult.createTransport())
        calbevoManagerDelegate.didDiscover(device, scanResult.rssi)
    }

    private fun toBluetoothState(state: RxBleClient.State): BluetoothState =
        when (state) {
            RxBleClient.State.READY -> BluetoothState.READY
            RxBleClient.State.BLUETOOTH_NOT_AVAILABLE -> BluetoothState.UNSUPPORTED
            RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> BluetoothState.UNAUTHORIZED
            RxBleClient.State.BLUETOOTH_NOT_ENABLED -> BluetoothState.POWERED_OFF
            RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> BluetoothState.LOCATION_SERVICES_DISABLED
        }

    companion object {
        /**
         * Passed to onDeviceScanFailed for every scanner error, since no specific code is derived.
         */
        const val SCAN_FAILURE_UNKNOWN = -1
    }
}
