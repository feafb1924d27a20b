/*
 * Receives sensor callbacks through JniSignalListener and forwards each one to a Kotlin delegate,
 * adding the calbevo instance as the first argument. Public readings such as ECG, motion, heart
 * rate and steps go to the non-null delegate. Sound features, pressure and user events go to
 * internalDelegate instead; because it is a nullable var, those three are dropped while it is
 * null. Body position and activity arrive as Int codes and are converted with the enums' fromValue
 * before forwarding. Every forward runs through dispatch, which invokes its block at once on the
 * calling thread.
 */
package com.calbevo.sdk.communication

import com.calbevo.sdk.internal.InternalDelegate
import com.calbevo.sdk.jni_wrapper.JniSignalListener

/**
 * Bridges native callbacks to Kotlin delegates, attaching the Calbevo instance and turning raw Int
 * codes into enums.
 */
class SignalDispatcher(
    val delegate: CalbevoDelegate,
    var internalDelegate: InternalDelegate?,
    val calbevo: Calbevo
) : JniSignalListener {

    /**
     * Every callback routes through this inline wrapper, so changing the delivery policy here
     * changes it for all signals. It runs the block immediately on the caller's thread, with no
     * queueing or error handling.
     */
    private inline fun dispatch(crossinline function: () -> Unit) {
        function()
    }

    override fun didReceiveECG(timestamp: Long, values: FloatArray) {
        dispatch {
            delegate.didReceiveECG(calbevo, timestamp, values)
        }
    }

    override fun didReceiveRespiration(timestamp: Long, values: FloatArray) {
        dispatch {
            delegate.didReceiveRespiration(calbevo, timestamp, values)
        }
    }

    override fun didReceiveSkinTemperature(timestamp: Long, value: Float) {
        dispatch {
            delegate.didReceiveSkinTemperature(calbevo, timestamp, value)
        }
    }

    override fun didReceiveAccelerometer(
        timestamp: Long,
        ax: Float,
        ay: Float,
        az: Float
    ) {
        dispatch {
            delegate.didReceiveAccelerometer(calbevo, timestamp, ax, ay, az)
        }
    }

    override fun didReceiveGyroscope(
        timestamp: Long,
        gx: Float,
        gy: Float,
        gz: Float
    ) {
        dispatch {
            delegate.didReceiveGyroscope(calbevo, timestamp, gx, gy, gz)
        }
    }

    override fun didReceiveMagnetometer(
        timestamp: Long,
        mx: Float,
        my: Float,
        mz: Float
    ) {
        dispatch {
            delegate.didReceiveMagnetometer(calbevo, timestamp, mx, my, mz)
        }
    }

    override fun didReceiveQuaternion(
        timestamp: Long,
        qw: Float,
        qx: Float,
        qy: Float,
        qz: Float
    ) {
        dispatch {
            delegate.didReceiveQuaternion(calbevo, timestamp, qw, qx, qy, qz)
        }
    }

    override fun didReceiveOrientation(
        timestamp: Long,
        roll: Float,
        pitch: Float,
        yaw: Float
    ) {
        dispatch {
            delegate.didReceiveOrientation(calbevo, timestamp, roll, pitch, yaw)
        }
    }

    override fun didReceiveBodyPosition(timestamp: Long, bodyPosition: Int) {
        dispatch {
            // The raw Int is converted by BodyPosition.fromValue inside the block, so the
            // conversion happens at delivery time; how an unknown code is handled depends on
            // fromValue.
            delegate.didReceiveBodyPosition(
                calbevo,
                timestamp,
                BodyPosition.fromValue(bodyPosition)
            )
        }
    }

    override fun didReceiveActivity(timestamp: Long, value: Int) {
        dispatch {
            // ActivityType.fromValue maps the native integer code to the enum, and the result is
            // passed on unchanged.
            val activityType = ActivityType.fromValue(value)
            delegate.didReceiveActivity(calbevo, timestamp, activityType)
        }
    }

    override fun didReceiveSteps(timestamp: Long, value: Long) {
        dispatch {
            delegate.didReceiveSteps(calbevo, timestamp, value)
        }
    }

    override fun didReceiveHeartRate(timestamp: Long, value: Int) {
        dispatch {
            delegate.didReceiveHeartRate(calbevo, timestamp, value)
        }
    }

    override fun didReceiveHrv(timestamp: Long, value: Int) {
        dispatch {
            delegate.didReceiveHrv(
                calbevo,
                timestamp,
                value
            )
        }
    }

    override fun didReceiveRespirationRate(timestamp: Long, value: Int) {
        dispatch {
            delegate.didReceiveRespirationRate(calbevo, timestamp, value)
        }
    }

    override fun didReceiveSoundVolume(timestamp: Long, value: Int) {
        dispatch {
            delegate.didReceiveSoundVolume(calbevo, timestamp, value)
        }
    }

    override fun didReceiveSoundFeatures(values: FloatArray) {
        dispatch {
            // Unlike the public signals, this callback carries no timestamp, and the safe call
            // discards the features while internalDelegate is null.
            internalDelegate?.didReceiveSoundFeatures(calbevo, values)
        }
    }

    override fun didReceivePressure(timestamp: Long, values: IntArray) {
        dispatch {
            internalDelegate?.didReceivePressure(calbevo, timestamp, values)
        }
    }

    override fun didDetectUserEvent(timestamp: Long) {
        dispatch {
            // This is the only forward that does not pass calbevo; the delegate receives just the
            // timestamp.
            internalDelegate?.didDetectUserEvent(timestamp)
        }
    }
}
