/*
 * Wraps a native processor handle held as a Long, and each public method forwards its arguments
 * plus that handle to a native function. startWorkout creates a second native workout detector
 * that calls back into the given listener, and it may run only once per object. finalize passes
 * both handles to destroy when the object is collected, so callers never free them directly.
 */
package com.calbevo.sdk.algorithms

import android.support.annotation.Keep

/**
 * Opaque native handle from newSignalProcessor; it is passed through unchecked on every call.
 */
class NativeSignalProcessor(private var pointer: Long) {
    /**
     * Zero means no workout detector yet; startWorkout's guard depends on this.
     */
    private var workoutPointer: Long = 0

    @Keep
    private external fun sampleToVolts(pointer: Long, byteA: Byte, byteB: Byte, byteC: Byte): Float
    @Keep
    private external fun q30ToDouble(pointer: Long, byteA: Byte, byteB: Byte, byteC: Byte, byteD: Byte): Double
    @Keep
    private external fun q30ToFloat(pointer: Long, byteA: Byte, byteB: Byte, byteC: Byte, byteD: Byte): Float
    @Keep
    private external fun q16ToFloat(pointer: Long, byteA: Byte, byteB: Byte, byteC: Byte, byteD: Byte): Float
    @Keep
    private external fun analyse(pointer: Long): AnalysisData
    @Keep
    private external fun processECG(pointer: Long, ecg: Float): Float
    @Keep
    private external fun processRespiration(pointer: Long, respiration: Float): Float
    @Keep
    private external fun processBodyTemperature(pointer: Long, objectTemperature: Float, ambientTemperature: Float): Float
    @Keep
    private external fun processLeadoffDetection(pointer: Long, ecg: Float): Boolean
    /**
     * The receiver is passed as Any, so the native side decides which callbacks it invokes.
     */
    @Keep
    private external fun startWorkoutDetection(pointer: Long, callbackReceiver: Any): Long

    @Keep
    private external fun processIMU(pointer: Long, qw: Float, qx: Float, qy: Float, qz: Float, ax: Float, ay: Float, az:Float)

    @Keep
    private external fun destroy(pointer: Long, workoutPointer: Long)

    fun convertToVolts(byteA: Byte, byteB: Byte, byteC: Byte): Float {
        return sampleToVolts(pointer, byteA, byteB, byteC)
    }

    fun decodeQ30(byteA: Byte, byteB: Byte, byteC: Byte, byteD: Byte): Float {
        return q30ToFloat(pointer, byteA, byteB, byteC, byteD)
    }

    fun decodeQ16(byteA: Byte, byteB: Byte, byteC: Byte, byteD: Byte): Float {
        return q16ToFloat(pointer, byteA, byteB, byteC, byteD)
    }

    fun analyseSignal(): AnalysisData {
        return analyse(pointer)
    }

    fun processEcgSample(ecg: Float): Float {
        return processECG(pointer, ecg)
    }

    fun processRespirationSample(respiration: Float): Float {
        return processRespiration(pointer, respiration)
    }

    fun computeBodyTemperature(objectTemperature: Float, ambientTemperature: Float): Float {
        return processBodyTemperature(pointer, objectTemperature, ambientTemperature)
    }

    fun isLeadoffDetected(ecg: Float): Boolean {
        return processLeadoffDetection(pointer, ecg)
    }

    fun processImu(qw: Float, qx: Float, qy: Float, qz: Float, ax: Float, ay: Float, az: Float) {
        processIMU(pointer, qw, qx, qy, qz, ax, ay, az)
    }

    fun startWorkout(callbackListener: IWorkoutListener) {
        if (workoutPointer != 0L) {
            // A second call throws, so each processor serves one listener; Calbevo creates a fresh
            // processor on every connect.
            throw UnsupportedOperationException("Workout detector already initialized")
        }
        // The returned handle is kept so finalize can free it.
        workoutPointer = startWorkoutDetection(pointer, callbackListener)
    }

    /**
     * Frees the native processor and its workout detector once this object is discarded.
     */
    protected fun finalize() {
        // workoutPointer is still 0 here if startWorkout never ran, and destroy receives that
        // value as is.
        destroy(pointer, workoutPointer)
    }
}
