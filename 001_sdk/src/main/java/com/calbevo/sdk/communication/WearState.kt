package com.calbevo.sdk.communication

import androidx.annotation.Keep

/**
 * The WearState class defines the types of wear state.
 */
@Keep
public enum class WearState(val value: Int) {
    /**
     * The Calbevo placed properly on the subject.
     */
    placedProperly(0),
    /**
     * The Calbevo placed upside down on the subject.
     */
    placedUpsideDown(1),
    /**
     * The Calbevo is loose on the body of the subject.
     */
    loose(2),
    /**
     * The Calbevo is detached from the body of the subject.
     */
    detached(3),
    /**
     * Unknown wearing state.
     */
    unknown(4);
}
