/*
 * Client callbacks Calbevo invokes for connection, placement, battery, temperatures with body
 * temperature, processed ECG with heart rate, respiration with rate, motion and workout events.
 */
package com.calbevo.sdk.communication

import android.support.annotation.Keep

@Keep
interface CalbevoDelegate {
    fun didConnectCalbevo()
    fun didDisconnectCalbevo()
    fun calbevoPositioned(correctly: Boolean)
    fun didReceiveBatteryStatus(soc: Float)
    fun didReceiveTemperature(objectTemperature: Float, ambientTemperature: Float, bodyTemperature: Float)
    fun didReceiveECG(ecgSample: Float, heartRate: Int)
    fun didReceiveRespiration(respirationSample: Float, respirationRate: Byte?)
    fun onMotionReceived(qw: Float, qx: Float, qy: Float, qz: Float, ax: Float, ay: Float, az:Float)
    fun onJump()
    fun onPushUp()
    fun onSitUp()
}
