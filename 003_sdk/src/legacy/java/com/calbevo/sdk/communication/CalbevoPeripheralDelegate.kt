/*
 * Callbacks a peripheral uses to report connection changes and raw temperature, ECG, respiration,
 * battery and IMU readings; Calbevo implements them.
 */
package com.calbevo.sdk.communication

import android.support.annotation.Keep

@Keep
interface CalbevoPeripheralDelegate {
    fun didConnectPeripheral()
    fun didDisconnectPeripheral()
    fun didReceiveTemperature(objectTemperature: Float, ambientTemperature: Float)
    fun didReceiveECG(value: Float)
    fun didReceiveRespiration(value: Float)
    fun didReceiveBatteryStatus(soc: Float)
    fun didReceiveIMUValues(qw: Float, qx: Float, qy: Float, qz:Float, ax:Float, ay:Float, az: Float)
}
