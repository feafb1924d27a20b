/*
 * Pairs an error category code with a human-readable description.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

@Keep
data class CalbevoError(
    val code: CalbevoErrorCode,
    val message: String,
)
