/*
 * Disconnect reasons passed to didDisconnectPeripheral, each with a fixed integer value.
 */
package com.calbevo.sdk.communication

import androidx.annotation.Keep

@Keep
enum class DisconnectReason(val value: Int) {
    timeout(0),
    deviceDisconnected(1),
    appDisconnected(2),
    sdkOutdated(3),
    unknownError(4)
}
