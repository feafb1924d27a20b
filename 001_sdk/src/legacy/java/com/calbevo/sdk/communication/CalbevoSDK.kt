/*
 * Drives Bluetooth setup and device discovery. checkBluetooth asks first for fine location
 * permission and then for Bluetooth to be turned on, each through a system prompt. The app hands
 * the answer to CallbackManager, which re-enters checkBluetooth until it reaches
 * onBluetoothStarted. scanForDevices then scans for the command service UUID, keeps one Calbevo
 * per address in detectedCalbevos and reports each advertisement. scanDisposable marks the running
 * scan for the synchronized scanForDevices and stopDeviceScan.
 */
package com.calbevo.sdk.communication

import android.Manifest.permission
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.ParcelUuid

import androidx.annotation.Keep

import com.calbevo.sdk.Logger
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings

import io.reactivex.disposables.Disposable

class CalbevoSDK @Keep constructor(context: Context, calbevoSDKDelegate: CalbevoSDKDelegate) {
    @get:Keep
    val rxBleClient: RxBleClient
    /**
     * Emptied at the start of every scanForDevices call, so deduplication holds only between
     * clears.
     */
    private val detectedCalbevos: MutableList<Calbevo>
    private val delegate: CalbevoSDKDelegate
    private val context: Context
    @get:Keep
    val callbackManager: CallbackManager
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Set only to true, by a result that grants fine location, and it is never reset.
     */
    @get:Keep
    var sufficientPermissionsGranted = false
        private set
    /**
     * Non-null and not disposed means a scan is running. After a scan error it stays non-null but
     * disposed.
     */
    private var scanDisposable: Disposable? = null

    init {
        this.context = context
        Logger.log("CalbevoSDK init start")
        rxBleClient = RxBleClient.create(context)
        Logger.log("CalbevoSDK RxBleClient.created")
        callbackManager = CallbackManager(this)
        Logger.log("CalbevoSDK CallbackManager created")
        detectedCalbevos = ArrayList()
        Logger.log("CalbevoSDK init rx error handler")
        RxErrorHandler.installErrorHandler()
        Logger.log("CalbevoSDK init finished")
        delegate = calbevoSDKDelegate
    }

    private fun handleScanResult(scanResult: ScanResult) {
        val device = scanResult.bleDevice
        val deviceName = device.name
        // Only devices advertising exactly the name "Calbevo" are reported; a null name never
        // matches.
        if (deviceName == "Calbevo") {
            // A new connection and Calbevo are built for every matching advertisement, even a
            // repeat. For a repeat, the new copy is used only to read its address.
            val connection = CalbevoBleConnection(device)
            val calbevo = Calbevo(connection)
            // Devices are deduplicated by address so repeated advertisements reuse the first
            // Calbevo object and keep its state.
            val searchedDevice = detectedCalbevos.firstOrNull { it.address() == calbevo.address() }
            if (searchedDevice == null) {
                detectedCalbevos.add(calbevo)
                delegate.onCalbevoDetected(calbevo, scanResult.rssi)
            } else {
                delegate.onCalbevoDetected(searchedDevice, scanResult.rssi)
            }
        }
    }

    // Requests the location permission if missing; the answer arrives in CallbackManager with request code 78.
    private fun checkLocationPermission(currentActivity: Activity): Boolean {
        val isLocationPermissionNotGranted = currentActivity.checkSelfPermission(permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        if (isLocationPermissionNotGranted) {
            val permissions = arrayOf(permission.ACCESS_FINE_LOCATION)
            currentActivity.requestPermissions(permissions, 78)
            // False here is not a failure. Setup resumes when the permission answer comes back
            // through onPermissionsResult.
            return false
        }
        return true
    }

    // Asks the user to enable Bluetooth if needed; the answer arrives in CallbackManager with request code 77.
    private fun checkBluetoothEnabled(currentActivity: Activity): Boolean {
        val bluetoothManager = currentActivity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = bluetoothManager.adapter
        if (adapter != null && adapter.isEnabled) {
            return true
        }
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        currentActivity.startActivityForResult(intent, 77)
        return false
    }

    /**
     * Returns true only when permission is held, Bluetooth is on and an adapter exists, and only
     * then calls onBluetoothStarted. Example: without permission, the first call requests it and
     * returns false. A grant re-enters here and, with Bluetooth off, shows the enable prompt and
     * returns false. RESULT_OK re-enters again and returns true.
     */
    @Keep
    fun checkBluetooth(currentActivity: Activity): Boolean {
        if (!checkLocationPermission(currentActivity)) {
            return false
        }
        if (!checkBluetoothEnabled(currentActivity)) {
            return false
        }
        val bluetoothManager = currentActivity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
        if (bluetoothAdapter == null) {
            return false
        }
        if (bluetoothAdapter!!.isEnabled) {
            delegate.onBluetoothStarted()
            return true
        }
        Logger.log("Could not create Bluetooth adapter")
        return false
    }

    fun onBluetoothActivityResult(currentActivity: Activity, resultCode: Int) {
        when (resultCode) {
            Activity.RESULT_OK -> checkBluetooth(currentActivity)
            // A cancel is printed to standard output instead of going through Logger, so Logger's
            // listener never sees it.
            Activity.RESULT_CANCELED -> println("Bluetooth request flow cancelled by user")
            else -> Logger.log("Bluetooth request flow error: $resultCode")
        }
    }

    fun onPermissionsResult(currentActivity: Activity, permissions: Array<String>, grantResults: IntArray) {
        // grantResults is read at the same index as permissions, so both arrays must be the same
        // length. Any one granted fine-location entry sets the flag, and a later denial does not
        // clear it.
        for (i in permissions.indices) {
            if (permissions[i] == permission.ACCESS_FINE_LOCATION && grantResults[i] == PackageManager.PERMISSION_GRANTED) sufficientPermissionsGranted = true
        }
        if (sufficientPermissionsGranted) {
            checkBluetooth(currentActivity)
        } else {
            println("Bluetooth access permissions not granted")
        }
    }

    @Synchronized
    @Keep
    fun scanForDevices() {
        // The list is cleared before the running check. Calling this during a scan therefore
        // empties the list without restarting the scan, and devices seen afterwards are reported
        // as new Calbevo objects.
        clearDeviceList()
        val activeScanDisposable = scanDisposable
        if (activeScanDisposable != null && !activeScanDisposable.isDisposed()) {
            Logger.log("Scan already running")
            return
        }
        delegate.onDeviceScanStarted()
        scanDisposable = rxBleClient.scanBleDevices(
                ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .build(),
                ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid(CalbevoBleConnection.Companion.cmdUUID))
                        .build()
        ).subscribe({ scanResult ->
            Logger.debug("Found new bt device: " + scanResult.bleDevice.name)
            handleScanResult(scanResult)
        }, { throwable ->
            Logger.error("Failed to start Calbevo scan", throwable)
            // Disposing leaves scanDisposable set but disposed, which lets the next scanForDevices
            // start a fresh scan. The delegate always gets -1 as the error code.
            if (scanDisposable != null) {
                scanDisposable!!.dispose()
            }
            delegate.onScanFailed(-1)
        })
    }

    @Synchronized
    @Keep
    fun stopDeviceScan() {
        val activeScanDisposable = scanDisposable
        // onDeviceScanStopped fires only when an active scan is stopped, so a second call, or a
        // call after a scan error, notifies nothing.
        if (activeScanDisposable != null && !activeScanDisposable.isDisposed()) {
            activeScanDisposable.dispose()
            scanDisposable = null
            delegate.onDeviceScanStopped()
        }
    }

    @Keep
    fun clearDeviceList() {
        detectedCalbevos.clear()
    }
}
