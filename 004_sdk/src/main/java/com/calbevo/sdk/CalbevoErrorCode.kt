/*
 * Numeric error categories, with a lookup by number.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

@Keep
enum class CalbevoErrorCode(val value: Int) {
    NONE(0),
    TRANSPORT(1000),
    PROTOCOL(2000),
    SDK(9000);

    companion object {
        /**
         * Any unlisted number, for example 1500, falls back to SDK rather than NONE.
         */
        fun fromValue(value: Int): CalbevoErrorCode =
            entries.firstOrNull { it.value == value } ?: SDK
    }
}
