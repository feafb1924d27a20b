/*
 * Reports a command's outcome: an optional pid on success, otherwise an error message.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

@Keep
interface CommandCallback {
    @Keep
    fun onResult(pid: Int?)
    @Keep
    fun onError(message: String)
}
