/*
 * Pluggable scan source; results and failures arrive through the given callbacks.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

@Keep
interface CalbevoScanner {
    fun startScan(onDevice: (CalbevoDiscoveredDevice) -> Unit, onError: (Throwable) -> Unit)
    fun stopScan()
}
