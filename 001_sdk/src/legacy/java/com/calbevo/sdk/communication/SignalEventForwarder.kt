/*
 * Relays live signal callbacks from the native listener to two receivers: the required public
 * delegate for the published signals, and an optional internal delegate for sound features,
 * pressure and user events. Each call runs synchronously through runAction, so ordering and
 * threading follow the caller. Only internalDelegate can be reassigned after construction, and
 * only from inside the module. While it is null, the internal signals are dropped, but the public
 * ones still reach the delegate.
 */
package com.calbevo.sdk.communication

import com.calbevo.sdk.internal.InternalDelegate
import com.calbevo.sdk.jni_wrapper.JniSignalListener

/**
 * Receives live signal callbacks from the native library and passes them on to the delegates.
 */

class SignalEventForwarder(val delegate: CalbevoDelegate, internal var internalDelegate: InternalDelegate?, val calbevo: Calbevo) : JniSignalListener {

    /**
     * Invokes the lambda immediately, without switching threads or catching exceptions, so an
     * exception thrown by a delegate reaches the caller of the listener method.
     */
    private fun runAction(action: () -> Unit) {
        action()
    }

    /**
     * Public signal callbacks always go to the non-null delegate and pass the owning calbevo, so
     * one delegate can serve several devices.
     */
    override fun didReceiveECG(timestamp: Long, values: FloatArray) {
        runAction {
            delegate.didReceiveECG(calbevo, timestamp, values)
        }
    }

    override fun didReceiveRespiration(timestamp: Long, values: FloatArray) {
        runAction {
            delegate.didReceiveRespiration(calbevo, timestamp, values)
        }
    }

    override fun didReceiveSkinTemperature(timestamp: Long, temperature: Float) {
        runAction {
            delegate.didReceiveSkinTemperature(calbevo, timestamp, temperature)
        }
    }

    override fun didReceiveAccelerometer(timestamp: Long, x: Float, y: Float, z: Float) {
        runAction {
            delegate.didReceiveAccelerometer(calbevo, timestamp, x, y, z)
        }
    }

    override fun didReceiveGyroscope(timestamp: Long, x: Float, y: Float, z: Float) {
        runAction {
            delegate.didReceiveGyroscope(calbevo, timestamp, x, y, z)
        }
    }

    override fun didReceiveMagnetometer(timestamp: Long, x: Float, y: Float, z: Float) {
        runAction {
            delegate.didReceiveMagnetometer(calbevo, timestamp, x, y, z)
        }
    }

    override fun didReceiveQuaternion(timestamp: Long, w: Float, x: Float, y: Float, z: Float) {
        runAction {
            delegate.didReceiveQuaternion(calbevo, timestamp, w, x, y, z)
        }
    }

    override fun didReceiveOrientation(timestamp: Long, x: Float, y: Float, z: Float) {
        runAction {
            delegate.didReceiveOrientation(calbevo, timestamp, x, y, z)
        }
    }

    override fun didReceiveBodyPosition(timestamp: Long, position: Int) {
        runAction {
            // The delegate is never null, so BodyPosition.fromValue converts the raw position on
            // every callback before the value is passed on.
            delegate.didReceiveBodyPosition(calbevo, timestamp, BodyPosition.fromValue(position))
        }
    }

    override fun didReceiveActivity(timestamp: Long, activity: Int) {
        runAction {
            // The raw activity integer is mapped through ActivityType.fromValue on each call
            // before it is forwarded.
            delegate.didReceiveActivity(calbevo, timestamp, ActivityType.fromValue(activity))
        }
    }

    override fun didReceiveSteps(timestamp: Long, steps: Long) {
        runAction {
            delegate.didReceiveSteps(calbevo, timestamp, steps)
        }
    }

    override fun didReceiveHeartRate(timestamp: Long, heartRate: Int) {
        runAction {
            delegate.didReceiveHeartRate(calbevo, timestamp, heartRate)
        }
    }

    override fun didReceiveRr(timestamp: Long, rr: Int) {
        runAction {
            delegate.didReceiveRr(calbevo, timestamp, rr)
        }
    }

    override fun didReceiveRespirationRate(timestamp: Long, respirationRate: Int) {
        runAction {
            delegate.didReceiveRespirationRate(calbevo, timestamp, respirationRate)
        }
    }

    override fun didReceiveSoundVolume(timestamp: Long, soundVolume: Int) {
        runAction {
            delegate.didReceiveSoundVolume(calbevo, timestamp, soundVolume)
        }
    }

    override fun didReceiveSoundFeatures(values: FloatArray) {
        runAction {
            // Sound features carry no timestamp and go only to the internal delegate; the public
            // delegate never sees them. If internalDelegate is null, the values are discarded.
            internalDelegate?.didReceiveSoundFeatures(calbevo, values)
        }
    }

    override fun didReceivePressure(timestamp: Long, values: IntArray) {
        runAction {
            // Pressure arrays are routed only to the internal delegate, so the public delegate
            // receives no pressure data. Setting internalDelegate changes where later samples go.
            internalDelegate?.didReceivePressure(calbevo, timestamp, values)
        }
    }

    /**
     * Unlike the other internal callbacks, this one does not pass calbevo, only the timestamp.
     */
    override fun didDetectUserEvent(timestamp: Long) {
        runAction {
            internalDelegate?.didDetectUserEvent(timestamp)
        }
    }

    override fun didReceiveSignalQuality(timestamp: Long, signalQuality: Int) {
        runAction {
            // Signal quality is delivered through the public delegate, even though it follows the
            // internal-only callbacks, and it is passed as a raw Int.
            delegate.didReceiveSignalQuality(calbevo, timestamp, signalQuality)
        }
    }
}
