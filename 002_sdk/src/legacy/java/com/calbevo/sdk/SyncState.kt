/*
 * Maps sync codes 0–3 to states; fromValue returns null for any other code.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

@Keep
enum class SyncState(val value: Int) {
    START(0),
    END(1),
    STOP(2),
    EMPTY(3);

    companion object {
        fun fromValue(value: Int): SyncState? = entries.find { it.value == value }
    }
}
