package com.calbevo.sdk.internal

import androidx.annotation.Keep

@Keep
internal interface InternalCalbevo {
    /**
     * The delegate to receive update messages.
     */
    var updateDelegate: InternalUpdateDelegate?

    /**
     * The delegate to receive firmware information, pressure data, pressure wear state changes, sound features and user events.
     */
    var internalDelegate: InternalDelegate?

    /**
     * Requests firmware information from the given url.
     */
    fun requestForFirmwareInfo(url: String)

    /**
     * Starts a firmware update from the given url to the given version.
     */
    fun startFirmwareUpdate(url: String, updatableVersion: String)
}
