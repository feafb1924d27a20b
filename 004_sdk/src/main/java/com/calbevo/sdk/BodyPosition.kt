/*
 * Body positions keyed by integer value; fromValue maps any value without a match, such as 7, to
 * UNDEFINED.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

@Keep
enum class BodyPosition(val value: Int) {
    UNDEFINED(0),
    FRONT(1),
    BACK(2),
    LEFT_SIDE(3),
    RIGHT_SIDE(4);

    companion object {
        fun fromValue(value: Int): BodyPosition =
            entries.firstOrNull { it.value == value } ?: UNDEFINED
    }
}
