/*
 * Declares the callbacks an app implements to follow a Calbevo: connection changes, timestamped
 * sensor samples, battery, wear state, exercise, commands, errors and messages. Every callback
 * except didReceiveError names the ICalbevo it came from, so one delegate can serve several
 * devices.
 */
package com.calbevo.sdk.communication

import androidx.annotation.Keep

@Keep
interface CalbevoDelegate {
    fun didConnectCalbevo(calbevo: ICalbevo)
    fun didDisconnectCalbevo(calbevo: ICalbevo)

    fun didReceiveECG(calbevo: ICalbevo, timestamp: Long, values: FloatArray)

    fun didReceiveRespiration(calbevo: ICalbevo, timestamp: Long, values: FloatArray)

    fun didReceiveRespirationRate(calbevo: ICalbevo, timestamp: Long, value: Int)

    fun didReceiveBatteryLevel(calbevo: ICalbevo, stateOfCharge: Int)

    fun didReceiveSkinTemperature(calbevo: ICalbevo, timestamp: Long, value: Float)

    fun didReceiveAccelerometer(calbevo: ICalbevo, timestamp: Long, ax: Float, ay: Float, az: Float)

    fun didReceiveGyroscope(calbevo: ICalbevo, timestamp: Long, gx: Float, gy: Float, gz: Float)

    fun didReceiveMagnetometer(calbevo: ICalbevo, timestamp: Long, mx: Float, my: Float, mz: Float)

    fun didReceiveQuaternion(calbevo: ICalbevo, timestamp: Long, qw: Float, qx: Float, qy: Float, qz: Float)

    /**
     * bodyPosition arrives as the BodyPosition enum, while IUserListener passes the same value as
     * an Int.
     */
    fun didReceiveOrientation(calbevo: ICalbevo, timestamp: Long, roll: Float, pitch: Float, yaw: Float, bodyPosition: BodyPosition)

    fun didReceiveActivity(calbevo: ICalbevo, timestamp: Long, activity: ActivityType)

    fun didReceiveSteps(calbevo: ICalbevo, timestamp: Long, value: Long)

    /**
     * hrv is a non-null IntArray here, while IUserListener's heart-rate callbacks allow null.
     */
    fun didReceiveHeartRate(calbevo: ICalbevo, timestamp: Long, hrv: IntArray, heartRate: Int)

    fun wearStateDidChange(calbevo: ICalbevo, wearState: WearState)

    fun didDetectExercise(calbevo: ICalbevo, exercise: Exercise)

    fun didReceiveSoundVolume(calbevo: ICalbevo, timestamp: Long, value: Int)

    fun didReceiveCommand(calbevo: ICalbevo)

    /**
     * Carries only error text and no device, so it cannot tell which Calbevo failed.
     */
    fun didReceiveError(error: String)

    fun didReceiveMessage(calbevo: ICalbevo, process: String, message: String)
}
