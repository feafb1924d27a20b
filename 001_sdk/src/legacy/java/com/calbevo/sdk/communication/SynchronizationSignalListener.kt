/*
 * Adapts the listener interface to the synchronization delegate. Each incoming callback is wrapped
 * in a lambda and handed to dispatch, which runs it at once on the caller's thread, so delegate
 * code executes synchronously inside the callback. Arguments pass through unchanged except the
 * integer body position and activity codes, which are turned into enums through their fromValue
 * functions.
 */
package com.calbevo.sdk.communication

import com.calbevo.sdk.jni_wrapper.JniSignalListener

/**
 * Forwards signals read back from the device's stored history to the delegate's "Past" callbacks,
 * passing this Calbevo instance as the source. The delegate is read at each call, so replacing it
 * or setting it to null takes effect for the next signal; with null, signals are dropped.
 */
internal class SynchronizationSignalListener(var delegate: CalbevoSynchronizationDelegate?, val calbevo: Calbevo) : JniSignalListener {
    /**
     * Every callback goes through this single function. It adds no queuing, thread hop or error
     * handling, so an exception thrown by the delegate propagates back to whoever invoked the
     * callback.
     */
    private fun dispatch(action: () -> Unit) {
        action.invoke()
    }

    /**
     * The array reference is passed on as received; this class makes no copy.
     */
    override fun didReceiveECG(timestamp: Long, values: FloatArray) {
        dispatch { delegate?.didReceivePastECG(calbevo, timestamp, values) }
    }

    override fun didReceiveRespiration(timestamp: Long, values: FloatArray) {
        dispatch { delegate?.didReceivePastRespiration(calbevo, timestamp, values) }
    }

    override fun didReceiveSkinTemperature(timestamp: Long, value: Float) {
        dispatch { delegate?.didReceivePastSkinTemperature(calbevo, timestamp, value) }
    }

    override fun didReceiveAccelerometer(timestamp: Long, ax: Float, ay: Float, az: Float) {
        dispatch { delegate?.didReceivePastAccelerometer(calbevo, timestamp, ax, ay, az) }
    }

    override fun didReceiveGyroscope(timestamp: Long, gx: Float, gy: Float, gz: Float) {
        dispatch { delegate?.didReceivePastGyroscope(calbevo, timestamp, gx, gy, gz) }
    }

    override fun didReceiveMagnetometer(timestamp: Long, mx: Float, my: Float, mz: Float) {
        dispatch { delegate?.didReceivePastMagnetometer(calbevo, timestamp, mx, my, mz) }
    }

    override fun didReceiveQuaternion(timestamp: Long, qw: Float, qx: Float, qy: Float, qz: Float) {
        dispatch { delegate?.didReceivePastQuaternion(calbevo, timestamp, qw, qx, qy, qz) }
    }

    override fun didReceiveOrientation(timestamp: Long, roll: Float, pitch: Float, yaw: Float) {
        dispatch { delegate?.didReceivePastOrientation(calbevo, timestamp, roll, pitch, yaw) }
    }

    override fun didReceiveBodyPosition(timestamp: Long, bodyPosition: Int) {
        // The safe call skips evaluating its arguments when delegate is null, so
        // BodyPosition.fromValue runs only while a delegate is set.
        dispatch { delegate?.didReceivePastBodyPosition(calbevo, timestamp, BodyPosition.fromValue(bodyPosition)) }
    }

    override fun didReceiveActivity(timestamp: Long, activity: Int) {
        dispatch {
            // Here, unlike the body position case, the conversion runs before the null check, so
            // ActivityType.fromValue is evaluated even when no delegate is set and its result is
            // then discarded.
            val activityType = ActivityType.fromValue(activity)
            delegate?.didReceivePastActivity(calbevo, timestamp, activityType)
        }
    }

    /**
     * Step counts arrive and are forwarded as Long, unlike the other scalar readings, which are
     * Int.
     */
    override fun didReceiveSteps(timestamp: Long, value: Long) {
        dispatch { delegate?.didReceivePastSteps(calbevo, timestamp, value) }
    }

    override fun didReceiveHeartRate(timestamp: Long, heartRate: Int) {
        dispatch { delegate?.didReceivePastHeartRate(calbevo, timestamp, heartRate) }
    }

    override fun didReceiveHrv(timestamp: Long, hrv: Int) {
        dispatch { delegate?.didReceivePastHrv(calbevo, timestamp, hrv) }
    }

    override fun didReceiveRespirationRate(timestamp: Long, value: Int) {
        dispatch { delegate?.didReceivePastRespirationRate(calbevo, timestamp, value) }
    }

    override fun didReceiveSoundVolume(timestamp: Long, value: Int) {
        dispatch { delegate?.didReceivePastSoundVolume(calbevo, timestamp, value) }
    }

    /**
     * This signal carries no timestamp, so the delegate receives only the instance and the feature
     * values.
     */
    override fun didReceiveSoundFeatures(values: FloatArray) {
        dispatch { delegate?.didReceivePastSoundFeatures(calbevo, values) }
    }

    override fun didReceivePressure(timestamp: Long, values: IntArray) {
        dispatch { delegate?.didReceivePastPressure(calbevo, timestamp, values) }
    }

    override fun didDetectUserEvent(timestamp: Long) {
        // Unlike the other callbacks, this one does not pass the Calbevo instance to the delegate.
        dispatch { delegate?.didDetectPastUserEvent(timestamp) }
    }
}
