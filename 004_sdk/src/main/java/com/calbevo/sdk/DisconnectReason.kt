/*
 * Reasons passed to didDisconnect: timeout, device side, app side or an unknown error.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

@Keep
enum class DisconnectReason {
    TIMEOUT,
    DEVICE_DISCONNECTED,
    APP_DISCONNECTED,
    UNKNOWN_ERROR
}
