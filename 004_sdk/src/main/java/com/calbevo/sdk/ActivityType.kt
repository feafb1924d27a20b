/*
 * Maps numeric activity codes to named activity kinds.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

@Keep
enum class ActivityType(val value: Int) {
    UNKNOWN(0x0000),
    AUTOMOTIVE(0x0001),
    WALKING(0x0002),
    RUNNING(0x0004),
    CYCLING(0x0008),
    STILL(0x0010);

    companion object {
        /**
         * Only an exact match counts, so 0x0003 or any unlisted code yields UNKNOWN.
         */
        fun fromValue(value: Int): ActivityType =
            entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
