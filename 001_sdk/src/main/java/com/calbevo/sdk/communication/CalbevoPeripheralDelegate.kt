/*
 * Declares what a Calbevo connection reports upward: connect and disconnect, one raw ByteArray
 * callback per kind of data, device-information packets and error text. Two members go the other
 * way, getCurrentTime returning an Int and reconnect, so the implementer both receives data and
 * answers the connection.
 */
package com.calbevo.sdk.communication

import androidx.annotation.Keep

@Keep
internal interface CalbevoPeripheralDelegate {
    fun didConnectPeripheral()
    fun didDisconnectPeripheral()

    /**
     * Payloads arrive undecoded, and each ByteArray must be parsed by the implementer.
     */
    fun didReceiveSkinTemperature(data: ByteArray)

    fun didReceiveECG(data: ByteArray)

    fun didReceiveRespiration(data: ByteArray)

    fun didReceiveBatteryStatus(data: ByteArray)

    fun didReceiveIMUValues(data: ByteArray)

    fun didReceiveHeartRateData(data: ByteArray)

    fun didReceiveSteps(data: ByteArray)

    fun didReceiveActivity(data: ByteArray)

    fun didReceiveHealthThermometer(data: ByteArray)

    fun didReceiveOrientation(data: ByteArray)

    fun didReceiveSoundVolume(data: ByteArray)

    fun didReceiveSoundFeatures(data: ByteArray)

    fun didReceivePressure(data: ByteArray)

    fun didReceiveCMD(data: ByteArray)

    fun onFirmwareRevisionPacket(data: ByteArray)

    fun onHardwareRevisionPacket(data: ByteArray)

    fun onSerialNumberPacket(data: ByteArray)

    fun onManufactureNamePacket(data: ByteArray)

    fun getCurrentTime(): Int

    fun didReceiveError(error: String)

    fun reconnect()
}
