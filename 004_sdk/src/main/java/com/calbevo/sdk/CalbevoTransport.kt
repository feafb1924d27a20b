/*
 * Callback-based link to one peripheral: connect, then read, write and subscribe to
 * characteristics by UUID.
 */
package com.calbevo.sdk

import androidx.annotation.Keep
import java.util.UUID

@Keep
interface CalbevoTransport {
    val address: String
    val name: String?
    val mtuSize: Int

    /**
     * A settable hook, called on disconnect with a reason and an optional cause.
     */
    var onDisconnect: ((DisconnectReason, Throwable?) -> Unit)?

    fun connect(onSuccess: () -> Unit, onError: (Throwable) -> Unit)
    fun disconnect()

    fun readCharacteristic(
        uuid: UUID,
        onSuccess: (ByteArray) -> Unit,
        onError: (Throwable) -> Unit
    )

    fun writeCharacteristic(
        uuid: UUID,
        data: ByteArray,
        withResponse: Boolean = true,
        onSuccess: () -> Unit,
        onError: (Throwable) -> Unit
    )

    fun startNotifications(
        uuid: UUID,
        onData: (ByteArray) -> Unit,
        onError: (Throwable) -> Unit
    )

    fun stopNotifications(uuid: UUID)
}
