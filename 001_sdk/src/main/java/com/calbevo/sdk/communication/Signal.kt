package com.calbevo.sdk.communication

import androidx.annotation.Keep

/**
 * The Signal class defines the types of signal data.
 */
@Keep
public enum class Signal(val value: Int) {
    /**
     * ECG.
     */
    ecg(0),
    /**
     * Respiration.
     */
    respiration(1),
    temperature(2),
    /**
     * Motion.
     */
    motion(3),
    /**
     * Battery.
     */
    battery(4),
    /**
     * Activity.
     */
    activity(5),
    /**
     * Orientation.
     */
    orientation(6),
    /**
     * Steps.
     */
    steps(7),
    /**
     * Heart rate.
     */
    heartRate(8),

    /**
     * The values run from 0 to 12 with no gaps; keep them unique when adding entries.
     */
    healthThermometer(9),
    soundVolume(10),
    CMD(11),
    pressure(12)
}
