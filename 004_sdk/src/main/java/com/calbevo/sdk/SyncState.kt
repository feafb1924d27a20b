/*
 * Sync status codes stored as integers; fromValue maps any unknown integer, e.g. 7, to
 * UNAVAILABLE.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

@Keep
enum class SyncState(val value: Int) {
    START(0),
    END(1),
    STOP(2),
    EMPTY(3),
    UNAVAILABLE(4)
    ;

    companion object {
        fun fromValue(value: Int): SyncState {
            return entries.find { it.value == value } ?: UNAVAILABLE
        }
    }
}
