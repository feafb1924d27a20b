/*
 * Each value is a distinct single bit, from 0x01 to 0x10.
 */
package com.calbevo.sdk.communication

import androidx.annotation.Keep

@Keep
enum class ActivityType(val value: Int) {
    AUTOMOTIVE(0x01),
    WALKING(0x02),
    RUNNING(0x04),
    CYCLING(0x08),
    STILL(0x10)
}
