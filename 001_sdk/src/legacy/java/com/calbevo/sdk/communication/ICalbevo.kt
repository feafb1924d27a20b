package com.calbevo.sdk.communication

import androidx.annotation.Keep

import com.calbevo.sdk.internal.InternalCalbevo

@Keep
interface ICalbevo {
    /**
     * The internal object that backs this connection.
     */
    val internalCalbevo: InternalCalbevo

    /**
     * The delegate receiving synchronization events.
     */
    var calbevoSynchronizationDelegate: CalbevoSynchronizationDelegate?

    /**
     * Disconnect Calbevo with the device.
     */
    fun disconnect()
    /**
     * Sends a text command to the Calbevo.
     */
    fun send(command: String)

    /**
     * Start synchronization with Calbevo.
     */
    fun startSynchronization()

    /**
     * Stop synchronization with Calbevo.
     */
    fun stopSynchronization()

    /**
     * An calbevo address.
     */
    fun address(): String

    /**
     * Method for setting ECG signal filtration method.
     *
     * @param ecgFiltrationMethod [ECGFiltrationMethod] - proper method for ECG filtering.
     */
    fun setECGFiltrationMethod(ecgFiltrationMethod: ECGFiltrationMethod)
    /**
     * Null until the device has reported this value.
     */
    val serialNumber: String?
    val hardwareRevision: String?
    val firmwareRevision: String?
}
