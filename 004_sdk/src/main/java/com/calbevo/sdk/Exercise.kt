/*
 * Exercise types keyed by integer value; fromValue returns null rather than a default when nothing
 * matches, for example 8.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

@Keep
enum class Exercise(val value: Int) {
    PUSH_UP(0),
    JUMP(1),
    SIT_UP(2),
    BURPEE(3),
    PULL_UP(4),
    SQUAT(5),
    PLANK_START(6),
    PLANK_END(7);

    companion object {
        fun fromValue(value: Int): Exercise? = entries.firstOrNull { it.value == value }
    }
}
