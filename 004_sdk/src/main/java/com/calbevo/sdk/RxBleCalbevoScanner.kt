/*
 * Wraps an RxAndroidBle scan as a start/stop scanner that turns every result matching either of
 * two service UUIDs into a CalbevoDiscoveredDevice for the onDevice callback. The one Disposable
 * in scanSubscription is the only scan state: startScan returns early while it is live, and both
 * stopScan and a scan error dispose and clear it, so a new startScan can follow either.
 */
package com.calbevo.sdk

import android.os.ParcelUuid
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.disposables.Disposable

internal class RxBleCalbevoScanner(
    private val rxBleClient: RxBleClient
) : CalbevoScanner {

    private var scanSubscription: Disposable? = null

    override fun startScan(
        onDevice: (CalbevoDiscoveredDevice) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // A null subscription (never started, stopped or failed) or a disposed one lets a new scan
        // begin.
        if (scanSubscription?.isDisposed == false) {
            Logger.log("Scan already running")
            return
        }

        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .build()

        val calbevoUuid = ParcelUuid.fromString("44366E80-CF3A-11E1-9AB4-0002A5D5C51B")

        val hrUuid = ParcelUuid.fromString("0000180D-0000-1000-8000-00805F9B34FB")

        // A device matching either service UUID is reported, so plain heart-rate sensors show up
        // alongside Calbevo devices.
        val scanFilter = arrayOf(
            ScanFilter.Builder().setServiceUuid(calbevoUuid).build(),
            ScanFilter.Builder().setServiceUuid(hrUuid).build(),
        )

        scanSubscription = rxBleClient.scanBleDevices(scanSettings, *scanFilter)
            .subscribe({ scanResult ->
                val address = scanResult.bleDevice.bluetoothDevice.address
                // The advertised name is preferred, falling back to the name the device object
                // reports.
                val name = scanResult.scanRecord?.deviceName ?: scanResult.bleDevice.name

                onDevice(
                    CalbevoDiscoveredDevice(
                        address = address,
                        name = name,
                        rssi = scanResult.rssi,
                        createTransport = { DevicePeripheral(scanResult.bleDevice) },
                    )
                )
            }, { throwable ->
                scanSubscription?.dispose()
                // Clearing the field lets the guard at the top of startScan accept a retry.
                scanSubscription = null
                onError(throwable)
            })
    }

    override fun stopScan() {
        scanSubscription?.dispose()
        scanSubscription = null
    }
}
