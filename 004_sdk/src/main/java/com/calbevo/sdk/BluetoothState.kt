package com.calbevo.sdk

import androidx.annotation.Keep

@Keep
enum class BluetoothState {
    /**
     * Not produced by CalbevoManager's state mapping; available for callers needing a default.
     */
    UNKNOWN,
    READY,
    UNSUPPORTED,
    UNAUTHORIZED,
    POWERED_OFF,
    LOCATION_SERVICES_DISABLED
}
