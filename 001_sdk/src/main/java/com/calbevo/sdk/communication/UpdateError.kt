package com.calbevo.sdk.communication

import androidx.annotation.Keep

@Keep
public enum class UpdateError {
    /**
     * Downloading the firmware failed.
     */
    downloadFail,

    /**
     * You are trying to install the older version of the firmware.
     */
    oldFirmware,

    /**
     * CRC check failed.
     */
    crcError,

    /**
     * The firmware update process has been stopped.
     */
    stopped,

    /**
     * General failure, kept apart from the specific causes above.
     */
    fail,
    /**
     * The response did not match any expected value.
     */
    unknownResponse
}
