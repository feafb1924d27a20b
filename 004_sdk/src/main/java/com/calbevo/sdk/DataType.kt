/*
 * Numeric identifiers for sensor data streams; the values are not contiguous, for example 0x04,
 * 0x09 and 0x0d are absent.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

@Keep
enum class DataType(val value: Int) {
    ECG(0x00),
    RESPIRATION(0x01),
    SKIN_TEMPERATURE(0x02),
    MOTION(0x03),
    ACTIVITY(0x05),
    ORIENTATION(0x06),
    STEPS(0x07),
    HEART_RATE(0x08),
    SOUND_VOLUME(0x0a),
    RR(0x0b),
    PRESSURE(0x0c),
    RESPIRATION_RATE(0x0e),
    BODY_POSITION(0x0f),
    EDA(0x10),
    GPS(0x11)
}
