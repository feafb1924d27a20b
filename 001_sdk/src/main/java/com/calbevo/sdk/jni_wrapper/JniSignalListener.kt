/*
 * Declares the signal callbacks a listener must handle, one method per measurement kind plus a
 * user event. Every method takes a timestamp as its first argument except the sound features
 * callback.
 */
package com.calbevo.sdk.jni_wrapper

import androidx.annotation.Keep

internal interface JniSignalListener {
    @Keep
    fun didReceiveECG(timestamp: Long, values: FloatArray)

    @Keep
    fun didReceiveRespiration(timestamp: Long, values: FloatArray)

    @Keep
    fun didReceiveSkinTemperature(timestamp: Long, value: Float)

    @Keep
    fun didReceiveAccelerometer(timestamp: Long, ax: Float, ay: Float, az: Float)

    @Keep
    fun didReceiveGyroscope(timestamp: Long, gx: Float, gy: Float, gz: Float)

    @Keep
    fun didReceiveMagnetometer(timestamp: Long, mx: Float, my: Float, mz: Float)

    /**
     * The quaternion components come scalar-first: w, then x, y and z.
     */
    @Keep
    fun didReceiveQuaternion(timestamp: Long, qw: Float, qx: Float, qy: Float, qz: Float)

    @Keep
    fun didReceiveOrientation(timestamp: Long, roll: Float, pitch: Float, yaw: Float)

    @Keep
    fun didReceiveBodyPosition(timestamp: Long, bodyPosition: Int)

    @Keep
    fun didReceiveActivity(timestamp: Long, activity: Int)

    @Keep
    fun didReceiveSteps(timestamp: Long, value: Long)

    @Keep
    fun didReceiveHeartRate(timestamp: Long, heartRate: Int)

    @Keep
    fun didReceiveHrv(timestamp: Long, hrv: Int)

    @Keep
    fun didReceiveRespirationRate(timestamp: Long, value: Int)

    @Keep
    fun didReceiveSoundVolume(timestamp: Long, value: Int)

    @Keep
    fun didReceiveSoundFeatures(values: FloatArray)

    @Keep
    fun didReceivePressure(timestamp: Long, values: IntArray)

    @Keep
    fun didDetectUserEvent(timestamp: Long)

}
