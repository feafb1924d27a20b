/*
 * Declares the internal callback surface for everything a device reports: live samples, past
 * samples replayed during sync, firmware update progress, pressure, sound features and user
 * events. Enumerated values such as body position, activity, wear state, exercise and sync state
 * arrive as plain Ints, and hrv arrays may be null, unlike in the typed CalbevoDelegate and
 * CalbevoSynchronizationDelegate. @Keep on the interface and on every member stops code shrinking
 * from removing or renaming them.
 */
package com.calbevo.sdk.algorithms

import androidx.annotation.Keep

@Keep
internal interface IUserListener {

    @Keep
    fun didReceiveECG(timestamp: Long, value: FloatArray)

    @Keep
    fun didReceiveRespiration(timestamp: Long, value: FloatArray)

    @Keep
    fun didReceiveBatteryLevel(stateOfCharge: Int)

    @Keep
    fun didReceiveSkinTemperature(timestamp: Long, value: Float)

    @Keep
    fun didReceiveAccelerometer(timestamp: Long, ax: Float, ay: Float, az: Float)

    @Keep
    fun didReceiveGyroscope(timestamp: Long, gx: Float, gy: Float, gz: Float)

    @Keep
    fun didReceiveMagnetometer(timestamp: Long, mx: Float, my: Float, mz: Float)

    @Keep
    fun didReceiveQuaternion(timestamp: Long, qw: Float, qx: Float, qy: Float, qz: Float)

    @Keep
    fun didReceiveOrientation(timestamp: Long, roll: Float, pitch: Float, yaw: Float, bodyPosition: Int)

    /**
     * activity is an Int here, while CalbevoDelegate expects an ActivityType whose values are
     * single bits from 0x01 to 0x10.
     */
    @Keep
    fun didReceiveActivity(timestamp: Long, activity: Int)

    @Keep
    fun didReceiveSteps(timestamp: Long, value: Long)

    /**
     * hrv may be null here, so a null must be handled before it is passed to CalbevoDelegate,
     * whose hrv is non-null.
     */
    @Keep
    fun didReceiveHeartRate(timestamp: Long, hrv: IntArray?, heartRate: Int)

    @Keep
    fun didReceiveRespirationRate(timestamp: Long, value: Int)

    @Keep
    fun wearStateDidChange(wearState: Int)

    @Keep
    fun didDetectExercise(exercise: Int)

    @Keep
    fun didReceiveSoundVolume(timestamp: Long, value: Int)

    @Keep
    fun didReceiveSoundFeatures(values: FloatArray)

    @Keep
    fun didReceiveCommand()

    @Keep
    fun didReceivePressure(timestamp: Long, values: IntArray)

    @Keep
    fun pressureWearStateDidChange(state: Int)

    @Keep
    fun didReceiveMessage(process: String, message: String)

    @Keep
    fun didReceivePastECG(timestamp: Long, values: FloatArray)

    @Keep
    fun didReceivePastRespiration(timestamp: Long, values: FloatArray)

    @Keep
    fun didReceivePastSkinTemperature(timestamp: Long, value: Float)

    @Keep
    fun didReceivePastHeartRate(timestamp: Long, hrv: IntArray?, heartRate: Int)

    @Keep
    fun syncStateDidChange(syncState: Int)

    @Keep
    fun didReceiveUnsynchronizedSize(unsynchronizedSize: Int)

    @Keep
    fun didReceivePastRespirationRate(timestamp: Long, value: Int)

    @Keep
    fun didReceivePastActivity(timestamp: Long, activity: Int)

    @Keep
    fun didReceivePastSteps(timestamp: Long, value: Long)

    /**
     * The update callbacks report an Int error code, an Int progress and completion, none of them
     * with a timestamp.
     */
    @Keep
    fun didReceiveUpdateError(error: Int)

    @Keep
    fun didReceiveUpdateProgress(progress: Int)

    @Keep
    fun didFinishUpdate()

    @Keep
    fun sendFirmwareChunk(buffer: ByteArray)

    @Keep
    fun didDetectUserEvent()
}
