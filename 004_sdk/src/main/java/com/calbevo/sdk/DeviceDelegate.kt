/*
 * Declares the callback interface an SDK client implements to receive connection changes, sensor
 * readings, process messages and sync progress for a Device. Most readings arrive with a Long
 * timestamp followed by typed values. A parallel set of Past callbacks repeats the live signatures
 * parameter for parameter. Only three methods carry empty default bodies, so an implementer must
 * override every other member.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

/**
 * The androidx Keep annotation stops code shrinking such as R8 from stripping or renaming the
 * interface, so its method names stay stable for implementers outside the module.
 */
@Keep
interface DeviceDelegate {
    fun didConnect(device: Device)
    fun didDisconnect(device: Device, disconnectReason: DisconnectReason)
    fun didReceiveECG(device: Device, timestamp: Long, value: Float)
    fun didReceiveRespiration(device: Device, timestamp: Long, value: Float)
    fun didReceiveRespirationRate(device: Device, timestamp: Long, value: Int)
    fun didReceiveBatteryLevel(device: Device, stateOfCharge: Int)
    fun didReceiveSkinTemperature(device: Device, timestamp: Long, value: Float)
    fun didReceiveAccelerometer(device: Device, timestamp: Long, ax: Float, ay: Float, az: Float)
    fun didReceiveGyroscope(device: Device, timestamp: Long, gx: Float, gy: Float, gz: Float)
    fun didReceiveMagnetometer(device: Device, timestamp: Long, mx: Float, my: Float, mz: Float)
    fun didReceiveQuaternion(device: Device, timestamp: Long, qw: Float, qx: Float, qy: Float, qz: Float)
    fun didReceiveOrientation(device: Device, timestamp: Long, roll: Float, pitch: Float, yaw: Float)
    fun didReceiveEDA(device: Device, timestamp: Long, conductance: Float)
    /**
     * Coordinates and altitude come as Double, while speed, heading and hdop come as Float.
     */
    fun didReceiveGPS(device: Device, timestamp: Long, latitude: Double, longitude: Double, altitude: Double, speed: Float, heading: Float, hdop: Float)
    fun didReceiveBodyPosition(device: Device, timestamp: Long, bodyPosition: BodyPosition)
    fun didReceiveActivity(device: Device, timestamp: Long, activity: ActivityType)
    fun didReceiveSteps(device: Device, timestamp: Long, value: Long)
    fun didReceiveHeartRate(device: Device, timestamp: Long, heartRate: Int)
    fun didReceiveRr(device: Device, timestamp: Long, rr: Int)
    fun didReceivePressure(device: Device, timestamp: Long, value: Int)
    /**
     * Pressure-based wear state has its own callback, separate from wearStateDidChange, though
     * both pass a WearState.
     */
    fun pressureWearStateDidChange(device: Device, wearState: WearState)
    fun wearStateDidChange(device: Device, wearState: WearState)
    fun didDetectExercise(device: Device, exercise: Exercise)
    fun didReceiveSoundVolume(device: Device, timestamp: Long, value: Int)
    fun didReceiveError(device: Device, error: CalbevoError)
    /**
     * Messages are keyed here by a process name, whereas the error and termination callbacks below
     * also carry an Int pid.
     */
    fun didReceivePayload(device: Device, process: String, payload: ByteArray, options: Long)
    /**
     * This callback does nothing by default, so implementations compile without overriding it; the
     * same holds for processDidTerminate and didDetectUserEvent.
     */
    fun didReceiveProcessError(device: Device, process: String, pid: Int, payload: ByteArray, options: Long) {}
    fun processDidTerminate(device: Device, pid: Int) {}
    fun didDetectUserEvent(device: Device, timestamp: Long) {}
    fun didReceiveSignalQuality(device: Device, timestamp: Long, value: Int)
    fun syncStateDidChange(device: Device, state: SyncState)
    /**
     * Both values arrive together, so a client can estimate remaining sync time by division; for
     * example, 1000 at 250.0 per second gives 4 seconds, assuming both use the same unit.
     */
    fun didReceiveUnsynchronizedSize(device: Device, unsynchronizedSize: Int, syncBytesPerSecond: Float)
    /**
     * Each Past callback from here on takes the same parameters as its live counterpart, so a live
     * handler and its Past twin can share the same value handling.
     */
    fun didReceivePastECG(device: Device, timestamp: Long, value: Float)
    fun didReceivePastRespiration(device: Device, timestamp: Long, value: Float)
    fun didReceivePastSkinTemperature(device: Device, timestamp: Long, value: Float)
    fun didReceivePastHeartRate(device: Device, timestamp: Long, heartRate: Int)
    fun didReceivePastRr(device: Device, timestamp: Long, rr: Int)
    fun didReceivePastRespirationRate(device: Device, timestamp: Long, value: Int)
    fun didReceivePastActivity(device: Device, timestamp: Long, activity: ActivityType)
    fun didReceivePastSteps(device: Device, timestamp: Long, value: Long)
    fun didReceivePastAccelerometer(device: Device, timestamp: Long, ax: Float, ay: Float, az: Float)
    fun didReceivePastGyroscope(device: Device, timestamp: Long, gx: Float, gy: Float, gz: Float)
    fun didReceivePastMagnetometer(device: Device, timestamp: Long, mx: Float, my: Float, mz: Float)
    fun didReceivePastQuaternion(device: Device, timestamp: Long, qw: Float, qx: Float, qy: Float, qz: Float)
    fun didReceivePastOrientation(device: Device, timestamp: Long, roll: Float, pitch: Float, yaw: Float)
    fun didReceivePastEDA(device: Device, timestamp: Long, conductance: Float)
    fun didReceivePastGPS(device: Device, timestamp: Long, latitude: Double, longitude: Double, altitude: Double, speed: Float, heading: Float, hdop: Float)
    fun didReceivePastBodyPosition(device: Device, timestamp: Long, bodyPosition: BodyPosition)
    fun didReceivePastSoundVolume(device: Device, timestamp: Long, value: Int)
    fun didReceivePastPressure(device: Device, timestamp: Long, value: Int)
    /**
     * Unlike its live counterpart didDetectUserEvent, this callback has no default body and must
     * be implemented.
     */
    fun didDetectPastUserEvent(device: Device, timestamp: Long)
    fun didReceivePastSignalQuality(device: Device, timestamp: Long, value: Int)
}
