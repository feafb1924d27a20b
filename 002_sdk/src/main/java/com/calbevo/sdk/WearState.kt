/*
 * Maps wear codes 0–5 to states; fromValue returns UNKNOWN for any other code instead of null.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

@Keep
enum class WearState(val value: Int) {
    PLACED_PROPERLY(0),
    PLACED_UPSIDE_DOWN(1),
    LOOSE(2),
    DETACHED(3),
    UNKNOWN(4),
    UNSETTLED(5);

    companion object {
        fun fromValue(value: Int): WearState = entries.find { it.value == value } ?: UNKNOWN
    }
}
