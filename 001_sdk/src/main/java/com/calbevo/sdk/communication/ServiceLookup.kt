/*
 * Finds a GATT service by UUID among the services RxAndroidBle discovered. The public getter
 * forwards to the private finder, which returns the first match or null.
 */
package com.calbevo.sdk.communication

import android.bluetooth.BluetoothGattService

import com.polidea.rxandroidble2.RxBleDeviceServices

import java.util.UUID

object ServiceLookup {
    private fun findServiceByUuid(services: RxBleDeviceServices, uuid: UUID): BluetoothGattService? {
        return services.bluetoothGattServices.firstOrNull { it.uuid == uuid }
    }

    fun getServiceByUuid(services: RxBleDeviceServices, uuid: UUID): BluetoothGattService? {
        return findServiceByUuid(services, uuid)
    }
}
