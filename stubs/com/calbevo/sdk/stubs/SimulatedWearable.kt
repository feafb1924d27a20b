/*
 * Stand-in for the wearable: a simulated device on Robolectric's Bluetooth shadows, so that the
 * SDK's own scanner and DevicePeripheral run over RxAndroidBle. It advertises, serves the GATT
 * services the SDK uses, records what is written, answers command frames in the format of the
 * native core stand-in (stubs/calbevo_sdk.c) and streams the samples it is given.
 */
package com.calbevo.sdk.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.calbevo.sdk.DataType
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class SimulatedWearable(
    val address: String = "C0:FF:EE:00:00:01",
    var name: String? = "Calbevo",
    var firmwareRevision: String = "4.0.0",
    var hardwareRevision: String = "1.0",
    var serialNumber: String = "CB-0001",
    var manufacturerName: String = "Calbevo",
    var rssi: Int = -60,
) {
    /** A sample as the wearable sends it: data type, timestamp and float values. */
    class Sample(val type: DataType, val timestamp: Long, vararg val values: Float)

    /** Streamed on the collect process after a collect command, or on the legacy characteristics. */
    var liveSamples = listOf<Sample>()
    /** Streamed on the sync process after a sync start, between the START and END states. */
    var pastSamples = listOf<Sample>()
    var unsynchronizedSize = 0
    /** Set to answer the sync process that collect spawns (3.7.85 to 3.7.110) with a failure. */
    var rejectSpawnedSync = false

    /** Every write, as characteristic UUID and bytes. */
    val writes = mutableListOf<Pair<UUID, ByteArray>>()
    /** Every command frame received on CMD: process id, pid and payload. */
    val frames = mutableListOf<Triple<Int, Int, ByteArray>>()

    val bluetoothDevice: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val main = Handler(Looper.getMainLooper())
    private val characteristics = mutableMapOf<UUID, BluetoothGattCharacteristic>()
    private val processes = mutableMapOf<Int, Int>()
    private var nextPid = 0x100
    private var inbound = ByteArray(0)
    private var gatt: BluetoothGatt? = null
    private var callback: BluetoothGattCallback? = null

    init {
        shadowOf(bluetoothDevice).setName(name)
        shadowOf(bluetoothDevice).setGattConnectionInterceptor { newGatt -> accept(newGatt) }
    }

    /** Delivers an advertisement to every running scan. */
    fun advertise() {
        val record = ScanRecord.parseFromBytes(advertisement())
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.toList()
            .forEach { it.onScanResult(1, ScanResult(bluetoothDevice, record, rssi, 0)) }
    }

    fun sendBattery(level: Int) {
        val legacy = !atLeast("3.6.0")
        later { notify(if (legacy) LEGACY_BATTERY else BATTERY_LEVEL, byteArrayOf(level.toByte())) }
    }

    /** Drops the link with a GATT status, as the stack reports it. */
    fun dropLink(status: Int) {
        main.post { shadowOf(bluetoothDevice).simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED) }
    }

    private fun advertisement(): ByteArray {
        val out = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN)
        out.put(17).put(0x07).putLong(CALBEVO_SERVICE.leastSignificantBits).putLong(CALBEVO_SERVICE.mostSignificantBits)
        name?.toByteArray()?.let { out.put((it.size + 1).toByte()).put(0x09).put(it) }
        return out.array().copyOf(out.position())
    }

    private fun accept(newGatt: BluetoothGatt) {
        val original = shadowOf(newGatt).gattCallback
        gatt = newGatt
        callback = original
        characteristics.clear()
        services().forEach { service ->
            service.characteristics.forEach { characteristic ->
                characteristics[characteristic.uuid] = characteristic
                if (characteristic.properties and PROPERTY_NOTIFY != 0) {
                    shadowOf(newGatt).allowCharacteristicNotification(characteristic)
                }
            }
            shadowOf(newGatt).addDiscoverableService(service)
        }
        shadowOf(newGatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                original.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = original.onServicesDiscovered(gatt, status)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = original.onMtuChanged(gatt, mtu, status)
            @Deprecated("Deprecated in Java")
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
                original.onCharacteristicRead(gatt, characteristic, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val bytes = characteristic.value.copyOf()
                original.onCharacteristicWrite(gatt, characteristic, status)
                main.post { received(characteristic.uuid, bytes) }
            }
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                original.onDescriptorWrite(gatt, descriptor, status)
                if (descriptor.value?.firstOrNull() == 1.toByte()) main.post { subscribed(descriptor.characteristic.uuid) }
            }
        })
        main.post { shadowOf(bluetoothDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
    }

    private fun services(): List<BluetoothGattService> {
        val information = service(DEVICE_INFORMATION)
        mapOf(MANUFACTURER to manufacturerName, SERIAL to serialNumber, FIRMWARE to firmwareRevision, HARDWARE to hardwareRevision)
            .forEach { (uuid, text) -> information.addCharacteristic(characteristic(uuid, PROPERTY_READ).apply { value = text.toByteArray() }) }
        val calbevo = service(CALBEVO_SERVICE)
        calbevo.addCharacteristic(characteristic(CMD, PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE or PROPERTY_NOTIFY))
        val time = service(CURRENT_TIME_SERVICE)
        time.addCharacteristic(characteristic(CURRENT_TIME, PROPERTY_WRITE or PROPERTY_READ))
        val battery = service(BATTERY_SERVICE)
        if (atLeast("3.6.0")) {
            battery.addCharacteristic(characteristic(BATTERY_LEVEL, PROPERTY_READ or PROPERTY_NOTIFY))
        } else {
            (LEGACY_STREAMS.keys + LEGACY_BATTERY).forEach { calbevo.addCharacteristic(characteristic(it, PROPERTY_NOTIFY)) }
        }
        return listOf(information, calbevo, time, battery)
    }

    private fun service(uuid: UUID) = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)

    private fun characteristic(uuid: UUID, properties: Int) =
        BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            if (properties and PROPERTY_NOTIFY != 0) {
                addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE))
            }
        }

    private fun received(uuid: UUID, bytes: ByteArray) {
        writes.add(uuid to bytes)
        if (uuid != CMD) return
        inbound += bytes
        while (inbound.size >= 5) {
            val length = u16(inbound, 3)
            if (inbound.size < 5 + length) break
            val process = inbound[0].toInt() and 0xFF
            val pid = u16(inbound, 1)
            val payload = inbound.copyOfRange(5, 5 + length)
            inbound = inbound.copyOfRange(5 + length, inbound.size)
            frames.add(Triple(process, pid, payload))
            answer(process, pid, payload)
        }
    }

    /** Answers one command frame: ack on 4.0 and later, then the result of the command. */
    private fun answer(process: Int, pid: Int, payload: ByteArray) {
        if (atLeast("4.0.0")) sendFrame(ACK, ByteArray(0))
        if (process != SYSTEM) {
            sendFrame(process, payload)
            return
        }
        val command = String(payload, Charsets.ISO_8859_1).substringBefore('\u0000')
        if (pid != 0) {
            sendFrame(SYSTEM, systemResult(if (command == "sync stop") 2 else 3, pid, processes[pid] ?: 0))
            return
        }
        val processId = when (command.substringBefore(' ')) {
            "collect" -> COLLECT
            "sync" -> SYNC
            else -> SYSTEM
        }
        sendFrame(SYSTEM, systemResult(0, create(processId), processId))
        if (command.startsWith("collect on") || command.startsWith("collect flags")) {
            if (atLeast("3.7.85") && !atLeast("3.7.111")) {
                sendFrame(SYSTEM, systemResult(if (rejectSpawnedSync) 1 else 0, create(SYNC), SYNC))
            }
            liveSamples.forEach { sendFrame(COLLECT, sampleBytes(it, withHeader = true)) }
        } else if (command == "sync start" || command == "sync fast") {
            sendFrame(SYNC, byteArrayOf(SYNC_STATE, 0))
            pastSamples.forEach { sendFrame(SYNC, sampleBytes(it, withHeader = true)) }
            sendFrame(SYNC, ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
                .put(SYNC_SIZE).putInt(unsynchronizedSize).putFloat(0f).array())
            sendFrame(SYNC, byteArrayOf(SYNC_STATE, 1))
        }
    }

    /** Legacy firmware streams the live samples of a type once its characteristic is subscribed. */
    private fun subscribed(uuid: UUID) {
        val type = LEGACY_STREAMS[uuid] ?: return
        later {
            liveSamples.filter { it.type == type }.forEach { sample ->
                notify(uuid, if (type == DataType.HEART_RATE) heartRateMeasurement(sample) else sampleBytes(sample, withHeader = false))
            }
        }
    }

    /** The standard measurement (0x2A37): flags with RR present, rate, RR intervals in 1/1024 s. */
    private fun heartRateMeasurement(sample: Sample): ByteArray {
        val out = ByteBuffer.allocate(2 * sample.values.size).order(ByteOrder.LITTLE_ENDIAN)
        out.put(0x10).put(sample.values[0].toInt().toByte())
        sample.values.drop(1).forEach { out.putShort(Math.round(it * 1024 / 1000).toShort()) }
        return out.array()
    }

    private fun create(processId: Int): Int = nextPid++.also { processes[it] = processId }

    private fun systemResult(status: Int, pid: Int, processId: Int) =
        byteArrayOf(status.toByte(), pid.toByte(), (pid shr 8).toByte(), processId.toByte())

    private fun sampleBytes(sample: Sample, withHeader: Boolean): ByteArray {
        val out = ByteBuffer.allocate(9 + 4 * sample.values.size).order(ByteOrder.LITTLE_ENDIAN)
        if (withHeader) out.put(sample.type.value.toByte()).putLong(sample.timestamp)
        sample.values.forEach { out.putFloat(it) }
        return out.array().copyOf(out.position())
    }

    private fun sendFrame(process: Int, payload: ByteArray) {
        val frame = ByteBuffer.allocate(5 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(process.toByte()).putShort(0).putShort(payload.size.toShort()).put(payload).array()
        frame.toList().chunked(20).forEach { notify(CMD, it.toByteArray()) }
    }

    private fun notify(uuid: UUID, bytes: ByteArray) {
        main.post {
            val characteristic = characteristics.getValue(uuid)
            characteristic.value = bytes
            @Suppress("DEPRECATION")
            callback?.onCharacteristicChanged(gatt, characteristic)
        }
    }

    /**
     * RxAndroidBle listens for notifications only a moment after the subscription is written, so
     * notifications that do not answer a command wait that moment.
     */
    private fun later(action: () -> Unit) = Thread {
        Thread.sleep(100)
        main.post(action)
    }.start()

    private fun atLeast(version: String): Boolean {
        val mine = firmwareRevision.split('.').map { it.toIntOrNull() ?: 0 }
        val other = version.split('.').map { it.toInt() }
        for (i in 0 until 3) {
            val difference = mine.getOrElse(i) { 0 } - other[i]
            if (difference != 0) return difference > 0
        }
        return true
    }

    private fun u16(bytes: ByteArray, at: Int) = (bytes[at].toInt() and 0xFF) or ((bytes[at + 1].toInt() and 0xFF) shl 8)

    companion object {
        private const val SYSTEM = 0
        private const val SYNC = 7
        private const val COLLECT = 8
        private const val ACK = 0xFE
        private const val SYNC_STATE: Byte = 0x80.toByte()
        private const val SYNC_SIZE: Byte = 0x81.toByte()

        private fun uuid16(code: String) = UUID.fromString("0000$code-0000-1000-8000-00805F9B34FB")
        val CALBEVO_SERVICE: UUID = UUID.fromString("44366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        val CMD: UUID = UUID.fromString("51366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        val CURRENT_TIME: UUID = uuid16("2A2B")
        private val CURRENT_TIME_SERVICE = uuid16("1805")
        private val DEVICE_INFORMATION = uuid16("180A")
        private val BATTERY_SERVICE = uuid16("180F")
        private val BATTERY_LEVEL = uuid16("2A19")
        private val MANUFACTURER = uuid16("2A29")
        private val SERIAL = uuid16("2A25")
        private val FIRMWARE = uuid16("2A26")
        private val HARDWARE = uuid16("2A27")
        private val CLIENT_CONFIGURATION = uuid16("2902")
        private val LEGACY_BATTERY: UUID = UUID.fromString("47366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val LEGACY_STREAMS = mapOf(
            UUID.fromString("45366E80-CF3A-11E1-9AB4-0002A5D5C51B") to DataType.SKIN_TEMPERATURE,
            UUID.fromString("46366E80-CF3A-11E1-9AB4-0002A5D5C51B") to DataType.ECG,
            UUID.fromString("48366E80-CF3A-11E1-9AB4-0002A5D5C51B") to DataType.RESPIRATION,
            UUID.fromString("49366E80-CF3A-11E1-9AB4-0002A5D5C51B") to DataType.MOTION,
            UUID.fromString("52366E80-CF3A-11E1-9AB4-0002A5D5C51B") to DataType.SOUND_VOLUME,
            uuid16("2A37") to DataType.HEART_RATE,
            UUID.fromString("61366E80-CF3A-11E1-9AB4-0002A5D5C51B") to DataType.ACTIVITY,
            UUID.fromString("62366E80-CF3A-11E1-9AB4-0002A5D5C51B") to DataType.STEPS,
            UUID.fromString("63366E80-CF3A-11E1-9AB4-0002A5D5C51B") to DataType.ORIENTATION,
        )
    }
}
