/*
 * Callbacks a CalbevoManager makes to report scan start, stop, failure codes and discovered
 * devices with their RSSI.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

@Keep
interface CalbevoManagerDelegate {
    fun onDeviceScanStarted()
    fun onDeviceScanStopped()
    fun onDeviceScanFailed(errorCode: Int)
    fun didDiscover(device: Device, rssi: Int)
}
