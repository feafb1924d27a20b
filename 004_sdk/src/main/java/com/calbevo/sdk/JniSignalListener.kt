/*
 * Declares the callbacks through which one listener receives decoded live samples, matching
 * history samples, device and sync state, process payloads and errors, and link events. Every
 * signal has a live method and a "Past" method with the same parameters, so an implementation can
 * tell history from live data only by which method is called. State callbacks pass plain Int codes
 * that are not decoded here. bleReady and bleSend carry no sample data, and bleSend passes only a
 * raw byte array with no UUID.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

interface JniSignalListener {
    @Keep
    fun didReceiveECG(timestamp: Long, value: Float)

    @Keep
    fun didReceiveRespiration(timestamp: Long, value: Float)

    @Keep
    fun didReceiveSkinTemperature(timestamp: Long, value: Float)

    /**
     * All three axes arrive in one call that shares a single timestamp, as with the other
     * three-axis and quaternion methods.
     */
    @Keep
    fun didReceiveAccelerometer(timestamp: Long, ax: Float, ay: Float, az: Float)

    @Keep
    fun didReceiveGyroscope(timestamp: Long, gx: Float, gy: Float, gz: Float)

    @Keep
    fun didReceiveMagnetometer(timestamp: Long, mx: Float, my: Float, mz: Float)

    /**
     * The quaternion is passed with w first, then x, y and z.
     */
    @Keep
    fun didReceiveQuaternion(timestamp: Long, qw: Float, qx: Float, qy: Float, qz: Float)

    @Keep
    fun didReceiveOrientation(timestamp: Long, roll: Float, pitch: Float, yaw: Float)

    @Keep
    fun didReceiveEDA(timestamp: Long, conductance: Float)

    /**
     * Position arrives as Double and motion and accuracy as Float, all under one timestamp.
     */
    @Keep
    fun didReceiveGPS(
        timestamp: Long,
        latitude: Double,
        longitude: Double,
        altitude: Double,
        speed: Float,
        heading: Float,
        hdop: Float
    )

    @Keep
    fun didReceiveBodyPosition(timestamp: Long, bodyPosition: Int)

    @Keep
    fun didReceiveActivity(timestamp: Long, activity: Int)

    /**
     * The step value is a Long, while the other scalar counters use Int.
     */
    @Keep
    fun didReceiveSteps(timestamp: Long, value: Long)

    @Keep
    fun didReceiveHeartRate(timestamp: Long, heartRate: Int)

    @Keep
    fun didReceiveRr(timestamp: Long, rr: Int)

    @Keep
    fun didReceiveRespirationRate(timestamp: Long, value: Int)

    @Keep
    fun didReceiveSoundVolume(timestamp: Long, value: Int)

    @Keep
    fun didReceivePressure(timestamp: Long, value: Int)

    /**
     * A user event carries only its timestamp, with no value.
     */
    @Keep
    fun didDetectUserEvent(timestamp: Long)

    @Keep
    fun didReceiveSignalQuality(timestamp: Long, value: Int)

    /**
     * From here on, each method repeats a live method with the same parameters, for samples that
     * arrive as history.
     */
    @Keep
    fun didReceivePastECG(timestamp: Long, value: Float)

    @Keep
    fun didReceivePastRespiration(timestamp: Long, value: Float)

    @Keep
    fun didReceivePastSkinTemperature(timestamp: Long, value: Float)

    @Keep
    fun didReceivePastAccelerometer(timestamp: Long, ax: Float, ay: Float, az: Float)

    @Keep
    fun didReceivePastGyroscope(timestamp: Long, gx: Float, gy: Float, gz: Float)

    @Keep
    fun didReceivePastMagnetometer(timestamp: Long, mx: Float, my: Float, mz: Float)

    @Keep
    fun didReceivePastQuaternion(timestamp: Long, qw: Float, qx: Float, qy: Float, qz: Float)

    @Keep
    fun didReceivePastOrientation(timestamp: Long, roll: Float, pitch: Float, yaw: Float)

    @Keep
    fun didReceivePastEDA(timestamp: Long, conductance: Float)

    @Keep
    fun didReceivePastGPS(
        timestamp: Long,
        latitude: Double,
        longitude: Double,
        altitude: Double,
        speed: Float,
        heading: Float,
        hdop: Float
    )

    @Keep
    fun didReceivePastBodyPosition(timestamp: Long, bodyPosition: Int)

    @Keep
    fun didReceivePastActivity(timestamp: Long, activity: Int)

    @Keep
    fun didReceivePastSteps(timestamp: Long, value: Long)

    @Keep
    fun didReceivePastHeartRate(timestamp: Long, heartRate: Int)

    @Keep
    fun didReceivePastRr(timestamp: Long, rr: Int)

    @Keep
    fun didReceivePastRespirationRate(timestamp: Long, value: Int)

    @Keep
    fun didReceivePastSoundVolume(timestamp: Long, value: Int)

    @Keep
    fun didReceivePastPressure(timestamp: Long, value: Int)

    @Keep
    fun didDetectPastUserEvent(timestamp: Long)

    @Keep
    fun didReceivePastSignalQuality(timestamp: Long, value: Int)

    /**
     * State changes carry no timestamp, only an Int code.
     */
    @Keep
    fun wearStateDidChange(wearState: Int)

    @Keep
    fun didDetectExercise(exercise: Int)

    @Keep
    fun pressureWearStateDidChange(state: Int)

    /**
     * A process name, a raw byte payload and a Long of options come together, and this interface
     * does not interpret them.
     */
    @Keep
    fun didReceivePayload(process: String, payload: ByteArray, options: Long)

    /**
     * This has the same shape as didReceivePayload, with an added pid.
     */
    @Keep
    fun didReceiveProcessError(process: String, pid: Int, payload: ByteArray, options: Long)

    @Keep
    fun didReceiveBatteryLevel(stateOfCharge: Int)

    @Keep
    fun syncStateDidChange(syncState: Int)

    /**
     * The unsynchronized size is an Int, and the sync rate in bytes per second is a Float.
     */
    @Keep
    fun didReceiveUnsynchronizedSize(unsynchronizedSize: Int, syncBytesPerSecond: Float)

    /**
     * Errors arrive as a numeric code plus a message string.
     */
    @Keep
    fun didReceiveSdkError(code: Int, message: String)

    @Keep
    fun bleReady()

    /**
     * Only raw bytes are passed, with no characteristic or write type attached.
     */
    @Keep
    fun bleSend(payload: ByteArray)
}
