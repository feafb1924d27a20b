/*
 * Single-method callback for Bluetooth state changes, usable as a lambda.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

@Keep
fun interface BluetoothStateListener {
    fun onBluetoothStateChanged(state: BluetoothState)
}
