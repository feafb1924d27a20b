package com.calbevo.sdk.communication

import androidx.annotation.Keep

/**
 * The Exercise class defines the types of exercise.
 */
@Keep
public enum class Exercise(val value: Int) {
    /**
     * Push up.
     */
    pushUp(0),

    /**
     * Jump.
     */
    jump(1),

    /**
     * Sit up.
     */
    sitUp(2),

    /**
     * Burpee.
     */
    burpee(3),

    /**
     * Pull up.
     */
    pullUp(4),

    /**
     * Squat.
     */
    squat(5),

    /**
     * Plank start.
     */
    plankStart(6),

    /**
     * Plank end.
     */
    plankEnd(7);
}
