/*
 * Callbacks reporting Bluetooth startup, scan start and stop, and detected Calbevo devices.
 */
package com.calbevo.sdk.communication

import android.support.annotation.Keep

@Keep
interface CentralManagerDelegate {
    fun onBluetoothStarted()
    fun onDeviceScanStarted()
    fun onDeviceScanStopped()
    fun onCalbevoDetected(calbevo: Calbevo)
}
