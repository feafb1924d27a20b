/*
 * Scan result carrying a factory that builds its transport on demand.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

@Keep
data class CalbevoDiscoveredDevice(
    val address: String,
    val name: String?,
    val rssi: Int,
    val createTransport: () -> CalbevoTransport
)
