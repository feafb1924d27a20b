package com.calbevo.sdk.communication

import androidx.annotation.Keep

/**
 * The SyncState class defines the types of synchronization state.
 */
@Keep
public enum class SyncState(val value: Int) {
    /**
     * Start synchronization.
     */
    start(0),

    /**
     * End of synchronization.
     */
    end(1),

    /**
     * Stop of synchronization.
     */
    stop(2),

    /**
     * Empty state.
     */
    empty(3);
}
