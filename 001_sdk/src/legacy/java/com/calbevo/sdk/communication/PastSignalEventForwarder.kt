/*
 * Implements the native signal listener by passing each past-data callback to the matching
 * didReceivePast method of an optional synchronization delegate, adding the calbevo given at
 * construction to most of them. The forwarder keeps no state beyond its two constructor values and
 * buffers nothing. Each callback runs synchronously through runAction on the caller's thread, so
 * delivery order and threading are whatever the native side uses. If the delegate is null, data is
 * dropped without notice.
 */
package com.calbevo.sdk.communication

import com.calbevo.sdk.jni_wrapper.JniSignalListener

/**
 * Receives past (synchronized) signal callbacks from the native library and passes them on to the synchronization delegate.
 */

class PastSignalEventForwarder(var synchronizationDelegate: CalbevoSynchronizationDelegate?, val calbevo: Calbevo): JniSignalListener {
    /**
     * The lambda runs at once on the calling thread and nothing is caught, so an exception thrown
     * by the delegate reaches whatever invoked the listener method.
     */
    private fun runAction(action: () -> Unit) {
        action()
    }

    override fun didReceiveECG(timestamp: Long, values: FloatArray) {
        // The delegate is read again on every callback, so assigning a new synchronizationDelegate
        // redirects later samples; while it is null, each sample is discarded and nothing is
        // logged.
        runAction { synchronizationDelegate?.didReceivePastECG(calbevo, timestamp, values) }
    }

    override fun didReceiveRespiration(timestamp: Long, values: FloatArray) {
        runAction {  synchronizationDelegate?.didReceivePastRespiration(calbevo, timestamp, values) }
    }

    override fun didReceiveSkinTemperature(timestamp: Long, temperature: Float) {
        runAction {  synchronizationDelegate?.didReceivePastSkinTemperature(calbevo, timestamp, temperature) }
    }

    override fun didReceiveAccelerometer(timestamp: Long, x: Float, y: Float, z: Float) {
        runAction {  synchronizationDelegate?.didReceivePastAccelerometer(calbevo, timestamp, x, y, z) }
    }

    override fun didReceiveGyroscope(timestamp: Long, x: Float, y: Float, z: Float) {
        runAction {  synchronizationDelegate?.didReceivePastGyroscope(calbevo, timestamp, x, y, z) }
    }

    override fun didReceiveMagnetometer(timestamp: Long, x: Float, y: Float, z: Float) {
        runAction {  synchronizationDelegate?.didReceivePastMagnetometer(calbevo, timestamp, x, y, z) }
    }

    override fun didReceiveQuaternion(timestamp: Long, w: Float, x: Float, y: Float, z: Float) {
        runAction {  synchronizationDelegate?.didReceivePastQuaternion(calbevo, timestamp, w, x, y, z) }
    }

    override fun didReceiveOrientation(timestamp: Long, x: Float, y: Float, z: Float) {
        runAction {  synchronizationDelegate?.didReceivePastOrientation(calbevo, timestamp, x, y, z) }
    }

    override fun didReceiveBodyPosition(timestamp: Long, position: Int) {
        // With the safe call, arguments are evaluated only when the delegate is non-null, so
        // BodyPosition.fromValue converts the raw integer only when there is a receiver for the
        // result.
        runAction {  synchronizationDelegate?.didReceivePastBodyPosition(calbevo, timestamp, BodyPosition.fromValue(position)) }
    }

    override fun didReceiveActivity(timestamp: Long, activity: Int) {
        // As with body position, ActivityType.fromValue runs only when a delegate is present, and
        // the converted value is forwarded instead of the raw integer.
        runAction {  synchronizationDelegate?.didReceivePastActivity(calbevo, timestamp, ActivityType.fromValue(activity)) }
    }

    override fun didReceiveSteps(timestamp: Long, steps: Long) {
        // The step count keeps its Long type from the native callback and is forwarded unchanged,
        // unlike the Int-based values nearby.
        runAction {  synchronizationDelegate?.didReceivePastSteps(calbevo, timestamp, steps) }
    }

    override fun didReceiveHeartRate(timestamp: Long, heartRate: Int) {
        runAction {  synchronizationDelegate?.didReceivePastHeartRate(calbevo, timestamp, heartRate) }
    }

    override fun didReceiveRr(timestamp: Long, rr: Int) {
        runAction {  synchronizationDelegate?.didReceivePastRr(calbevo, timestamp, rr) }
    }

    override fun didReceiveRespirationRate(timestamp: Long, respirationRate: Int) {
        runAction {  synchronizationDelegate?.didReceivePastRespirationRate(calbevo, timestamp, respirationRate) }
    }

    override fun didReceiveSoundVolume(timestamp: Long, soundVolume: Int) {
        runAction {  synchronizationDelegate?.didReceivePastSoundVolume(calbevo, timestamp, soundVolume) }
    }

    /**
     * This callback has no timestamp, so it is forwarded with only calbevo and the values.
     */
    override fun didReceiveSoundFeatures(values: FloatArray) {
        runAction {  synchronizationDelegate?.didReceivePastSoundFeatures(calbevo, values) }
    }

    override fun didReceivePressure(timestamp: Long, values: IntArray) {
        runAction {  synchronizationDelegate?.didReceivePastPressure(calbevo, timestamp, values) }
    }

    /**
     * This callback passes only the timestamp, without calbevo, just as the live version does.
     */
    override fun didDetectUserEvent(timestamp: Long) {
        runAction {  synchronizationDelegate?.didDetectPastUserEvent(timestamp) }
    }

    override fun didReceiveSignalQuality(timestamp: Long, signalQuality: Int) {
        // Signal quality stays a raw Int and is not mapped to an enum, unlike body position and
        // activity.
        runAction { synchronizationDelegate?.didReceivePastSignalQuality(calbevo, timestamp, signalQuality) }
    }
}
