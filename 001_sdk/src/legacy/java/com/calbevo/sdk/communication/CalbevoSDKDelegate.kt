package com.calbevo.sdk.communication

import androidx.annotation.Keep

@Keep
interface CalbevoSDKDelegate {

    fun onBluetoothStarted()
    fun onDeviceScanStarted()
    fun onDeviceScanStopped()
    fun onScanFailed(errorCode: Int)
    /**
     * rssi comes from each scan result, and the same Calbevo may be reported many times.
     */
    fun onCalbevoDetected(calbevo: Calbevo, rssi: Int)
}
