package com.calbevo.sdk.internal

import androidx.annotation.Keep
import com.calbevo.sdk.communication.ICalbevo
import com.calbevo.sdk.communication.WearState

/**
 * Callbacks for device data that is not part of the public delegate: pressure, sound features,
 * user events and firmware information.
 */
@Keep
internal interface InternalDelegate {
    /**
     * Receive updated pressure value.
     *
     * @param values Array of pressure sensors values.
     */
    fun didReceivePressure(calbevo: ICalbevo, timestamp: Long, values: IntArray)

    /**
     * Receive [WearState] changed for pressure.
     */
    fun pressureWearStateDidChange(calbevo: ICalbevo, state: WearState)

    /**
     * Receive extracted sound features.
     */
    fun didReceiveSoundFeatures(calbevo: ICalbevo, values: FloatArray)

    /**
     * Receive callback when a user event is detected.
     */
    fun didDetectUserEvent()

    /**
     * Receive callback when firmware information downloaded.
     *
     * @param updateAvaible Information status of update is available.
     * @param updatableVersion Version number which Calbevo is updatable.
     */
    fun didReceiveFirmwareInformation(updateAvaible: Boolean, updatableVersion: String)
}
