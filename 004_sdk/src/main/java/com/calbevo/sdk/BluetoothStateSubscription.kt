/*
 * Handle returned by state observation; cancel ends further listener callbacks.
 */
package com.calbevo.sdk

import androidx.annotation.Keep

@Keep
fun interface BluetoothStateSubscription {
    fun cancel()
}
