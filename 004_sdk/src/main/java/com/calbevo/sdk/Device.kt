/*
 * Drives one wearable connection over a CalbevoTransport: it reads the device information strings,
 * creates a native SDK instance for the firmware revision, and passes every sample the native
 * layer decodes on to a DeviceDelegate. Outbound bytes go into the native SDK and come back
 * through bleSend as frames. Each frame is cut into chunks and written one at a time to the
 * command characteristic, and a new frame starts only after the previous one is confirmed. Suspend
 * commands then await a system-process report from didReceivePayload that gives the pid created or
 * killed. Chunk and frame state changes in blocks posted to the main looper, and process
 * bookkeeping sits under pendingCommandLock.
 */
package com.calbevo.sdk

import android.bluetooth.BluetoothGattCallback
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import java.util.EnumSet
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The constructor is internal, so instances are built only inside this module. connect resets the
 * connection flags, queues and metadata, which lets one instance reconnect after
 * handleDisconnected has run.
 */
@Keep
@Suppress("PropertyName", "unused")
class Device internal constructor(
    private var transport: CalbevoTransport
) : BluetoothGattCallback(), JniSignalListener {

    /**
     * Filled by readConnectionMetadata and reset to null at the start of connect. Each version
     * check in this class reads firmwareRevision, so the collect format, chunk size, write mode
     * and native SDK creation all depend on it having been read.
     */
    @Keep
    var firmwareRevision: String? = null

    @Keep
    var hardwareRevision: String? = null

    @Keep
    var serialNumber: String? = null

    /**
     * Read along with the other strings but not required: onTransportConnected and
     * tryNotifyConnected accept a null manufacturer name.
     */
    @Keep
    var manufacturerName: String? = null

    @Keep
    fun address(): String = transport.address

    @Keep
    fun name(): String? = transport.name

    /**
     * Set by connect and cleared by handleDisconnected. Every forwarder calls it with a
     * null-checked call, so native callbacks that arrive after a disconnect are dropped.
     */
    private var deviceDelegate: DeviceDelegate? = null

    /**
     * Native calls, chunk writes and frame confirmation run in blocks posted to this handler,
     * which puts them in order on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Chunks of native frames waiting to be written. processNativeChunkQueue takes them in order,
     * one write at a time.
     */
    private val nativeChunkQueue = ArrayDeque<NativeChunk>()
    /**
     * completesFrame marks the last chunk of the frame that answers the current outbound send.
     * Only a successful write of that chunk arms the frame confirmation.
     */
    private data class NativeChunk(
        val payload: ByteArray,
        val completesFrame: Boolean
    )
    /**
     * Characteristics with notifications started in this connection. ensureNotify checks it to
     * avoid subscribing twice, and stopAllNotifications uses it to unsubscribe.
     */
    private val activeNotifyUuids = linkedSetOf<UUID>()
    /**
     * The subset started by startLegacyCollection, so stopLegacyCollection can stop just those
     * while the command and battery subscriptions stay active.
     */
    private val legacyCollectNotifyUuids = linkedSetOf<UUID>()
    /**
     * False while a chunk write is outstanding. The write's callback sets it back before taking
     * the next chunk.
     */
    private var readyForNextNativeChunk = true
    /**
     * True from the moment an outbound frame is handed to the native SDK until it is confirmed or
     * fails. While it is true, callJniForOutboundFrame refuses a second frame instead of queueing
     * it.
     */
    private var awaitingFrameConfirmation = false
    /**
     * Raised just before the native send call. The first bleSend that follows consumes it, which
     * is how that payload is recognised as the frame being confirmed.
     */
    private var expectingOutboundFramePayload = false
    /**
     * Deferred returned to the sender. Once stored here, only completeFrameConfirmation completes
     * it and clears this reference.
     */
    private var frameConfirmationCompletion: CompletableDeferred<Unit>? = null
    /**
     * Posted only for v4 firmware, after a frame's last chunk is written. The guard makes a late
     * run do nothing once the frame has already been confirmed.
     */
    private val frameConfirmationTimeout = Runnable {
        if (!awaitingFrameConfirmation) {
            return@Runnable
        }
        failFrameTransmission(IllegalStateException("BLE frame confirmation timed out"))
    }
    /**
     * Makes didConnect fire once per connection; both connect and handleDisconnected reset it.
     */
    private var didNotifyConnected = false
    /**
     * Makes the cleanup in handleDisconnected run once per connection, even if the transport
     * reports the disconnect more than once.
     */
    private var didHandleDisconnect = false
    /**
     * Set by disconnect. The transport is closed only once the chunk queue is empty and no write
     * is outstanding.
     */
    private var disconnectRequested = false
    /**
     * Held for the whole of sendProcessCommand and sendActiveProcessCommand, so a second command
     * suspends until the first has its report, fails or times out.
     */
    private val commandMutex = Mutex()
    /**
     * SupervisorJob keeps one failed command from cancelling the scope for later ones.
     * Main.immediate starts each command without an extra dispatch when the caller is already on
     * the main thread.
     */
    private val commandScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Guards pendingCommand, pendingProcessTermination and activeProcessPids, which both the
     * command coroutines and the payload callbacks touch.
     */
    private val pendingCommandLock = Any()
    /**
     * The process-creation command awaiting its system report; sendProcessCommand allows at most
     * one.
     */
    private var pendingCommand: PendingProcessCommand? = null
    /**
     * Target pid and result deferred of the command awaiting a kill report; at most one at a time.
     */
    private var pendingProcessTermination: Pair<Int, CompletableDeferred<SystemProcessResult>>? = null
    /**
     * Maps a ProcessID value to the pid the device reported for it, for example 7 to the pid of
     * the running sync process. Create reports fill it; kill reports and disconnects empty it.
     */
    private val activeProcessPids = mutableMapOf<Int, Int>()
    /**
     * Native SDK handle, where 0 means none exists. Every path that calls into native code checks
     * for 0 first.
     */
    private var calbevoSDK: Long = 0L
    /**
     * Handle returned by CalbevoSDK_init_callbacks. It is passed back to destroy together with the
     * SDK handle.
     */
    private var nativeUserCallbackPointer: Long = 0L

    /**
     * Starts an asynchronous connection. Later the delegate gets didConnect once metadata is read
     * and subscriptions are set up, or didReceiveError if the transport or the metadata read
     * fails.
     */
    @Keep
    fun connect(delegate: DeviceDelegate) {
        // Loading an already loaded library again does not load it a second time, so calling
        // connect again is harmless here.
        System.loadLibrary("calbevo_sdk")

        this.deviceDelegate = delegate
        firmwareRevision = null
        hardwareRevision = null
        serialNumber = null
        manufacturerName = null
        didNotifyConnected = false
        didHandleDisconnect = false
        disconnectRequested = false
        activeNotifyUuids.clear()
        nativeChunkQueue.clear()
        readyForNextNativeChunk = true
        // Fails any frame still awaiting confirmation, so a command suspended on it resumes with
        // an error instead of waiting.
        completeFrameConfirmation(IllegalStateException("BLE connection reset"))
        nativeUserCallbackPointer = 0L

        // The error is reported before handleDisconnected runs, because the cleanup clears
        // deviceDelegate.
        transport.onDisconnect = { reason, error ->
            if (error != null) {
                didReceiveError("Disconnected: ${error.message}")
            }
            handleDisconnected(reason)
        }

        // On success the chain continues in onTransportConnected. A failed connect only reports an
        // error and leaves the state as reset above.
        transport.connect(
            onSuccess = { onTransportConnected() },
            onError = { throwable ->
                didReceiveError("Connection failed: ${throwable.message}")
            }
        )
    }

    /**
     * Deferred through the main looper so it waits behind queued chunk writes. If chunks remain,
     * processNativeChunkQueue calls disconnectTransportIfIdle again once the queue drains.
     */
    @Keep
    fun disconnect() {
        mainHandler.post {
            disconnectRequested = true
            disconnectTransportIfIdle()
        }
    }

    /**
     * Returns the pid of the created collect process. It returns null when the device refused the
     * command, or when firmware below 3.6.0 takes the legacy notification path, which has no
     * process. Throws if not connected or on timeout.
     */
    @Keep
    suspend fun collect(dataTypes: EnumSet<DataType>, dataTypesToStore: EnumSet<DataType>): Int? {
        if (Version(firmwareRevision.orEmpty()) >= Version("3.6.0")) {
            // Each DataType sets the bit given by its value: types with values 0 and 3 give 1 or 8
            // = 9.
            val liveFlags = dataTypes.fold(0) { acc, type -> acc or (1 shl type.value) }
            val syncFlags = dataTypesToStore.fold(0) { acc, type -> acc or (1 shl type.value) }

            if (Version(firmwareRevision.orEmpty()) >= Version("3.7.80")) {
                // From 3.7.80 the flags are sent as text: liveFlags 9 and syncFlags 0 produce
                // "collect flags 00000009 00000000", plus a NUL added by commandBytes. toUInt
                // writes a set bit 31 as 80000000 rather than as a negative number.
                return sendProcessCommand(
                    commandBytes(
                        "collect flags " +
                            liveFlags.toUInt().toString(16).uppercase().padStart(8, '0') +
                            " ${syncFlags.toUInt().toString(16).uppercase().padStart(8, '0')}"
                    ),
                    spawnedProcessId = if (hasCollectAutoSyncBug()) ProcessID.SYNC.value else null
                )
            }

            // Between 3.6.0 and 3.7.80 the command is "collect on " followed by the two flag words
            // in binary, with no trailing NUL.
            val prefix = "collect on ".toByteArray(Charsets.UTF_8)
            val payload = ByteArray(prefix.size + 8)
            System.arraycopy(prefix, 0, payload, 0, prefix.size)
            var i = prefix.size
            // Big-endian order: liveFlags 9 becomes the bytes 00 00 00 09, and syncFlags follows
            // in the same layout.
            payload[i++] = ((liveFlags ushr 24) and 0xFF).toByte()
            payload[i++] = ((liveFlags ushr 16) and 0xFF).toByte()
            payload[i++] = ((liveFlags ushr 8) and 0xFF).toByte()
            payload[i++] = (liveFlags and 0xFF).toByte()
            payload[i++] = ((syncFlags ushr 24) and 0xFF).toByte()
            payload[i++] = ((syncFlags ushr 16) and 0xFF).toByte()
            payload[i++] = ((syncFlags ushr 8) and 0xFF).toByte()
            payload[i] = (syncFlags and 0xFF).toByte()
            return sendProcessCommand(payload)
        }

        // Legacy firmware streams each data type on its own characteristic; dataTypesToStore plays
        // no part on this path.
        startLegacyCollection(dataTypes)
        return null
    }

    /**
     * synchronizationStartCommand picks "sync fast" or "sync start". Returns the created pid, or
     * null if the device refused.
     */
    @Keep
    suspend fun startSynchronization(): Int? = sendProcessCommand(commandBytes(synchronizationStartCommand()))

    @Keep
    suspend fun stopSynchronization(): Int? {
        // The pid comes from an earlier create report. With no running sync process nothing is
        // sent and null is returned.
        val pid = synchronized(pendingCommandLock) {
            activeProcessPids[ProcessID.SYNC.value]
        } ?: return null

        // Sent to the pid of the running process rather than as a system command. A returned pid
        // means the kill report said success.
        return sendActiveProcessCommand(commandBytes("sync stop"), pid)
    }

    /**
     * Returns the pid of the process the device created for the clear command, or null if it
     * refused.
     */
    @Keep
    suspend fun clearSynchronization(): Int? = sendProcessCommand(commandBytes("sync clear"))

    @Keep
    suspend fun stopCollect(): Int? {
        // The firmware revision is known only after a connection has read it, so a missing
        // revision is treated as not connected.
        val firmware = firmwareRevision ?: throw IllegalStateException("stopCollect() requires an active device connection")
        // Firmware below 3.6.0 stops by unsubscribing the legacy characteristics. There is no
        // process, so null is returned.
        if (Version(firmware) < Version("3.6.0")) {
            stopLegacyCollection()
            return null
        }

        return sendProcessCommand(commandBytes("collect off"))
    }

    /**
     * Callback overloads for callers that do not use coroutines. Each launches the matching
     * suspend version through launchCommand.
     */
    @Keep
    fun collect(dataTypes: EnumSet<DataType>, dataTypesToStore: EnumSet<DataType>, callback: CommandCallback) {
        launchCommand(callback) {
            collect(dataTypes, dataTypesToStore)
        }
    }

    @Keep
    fun startSynchronization(callback: CommandCallback) {
        launchCommand(callback) {
            startSynchronization()
        }
    }

    @Keep
    fun stopSynchronization(callback: CommandCallback) {
        launchCommand(callback) {
            stopSynchronization()
        }
    }

    @Keep
    fun clearSynchronization(callback: CommandCallback) {
        launchCommand(callback) {
            clearSynchronization()
        }
    }

    @Keep
    fun stopCollect(callback: CommandCallback) {
        launchCommand(callback) {
            stopCollect()
        }
    }

    /**
     * onTransportConnected passes the current Unix time in seconds. The value is written
     * little-endian and with response, so 0x12345678 becomes 78 56 34 12. Failures go to the
     * delegate; success has no effect here.
     */
    @Keep
    fun setTime(timestamp: Int) {
        val nowData = byteArrayOf(
            (timestamp and 0xFF).toByte(),
            ((timestamp ushr 8) and 0xFF).toByte(),
            ((timestamp ushr 16) and 0xFF).toByte(),
            ((timestamp ushr 24) and 0xFF).toByte()
        )

        transport.writeCharacteristic(
            uuid = CURRENT_TIME_CHARACTERISTIC_UUID,
            data = nowData,
            withResponse = true,
            onSuccess = {},
            onError = { throwable ->
                didReceiveError("Failed to set time: ${throwable.message}")
            }
        )
    }

    /**
     * Fire-and-forget: empty payloads are ignored and the confirmation deferred is dropped. It
     * does not take commandMutex, so while another frame awaits confirmation its deferred fails
     * without the caller seeing it. A transmission failure still reaches the delegate through
     * failFrameTransmission.
     */
    @Keep
    fun send(payload: ByteArray, processId: Int = ProcessID.SYSTEM.value) {
        if (payload.isEmpty()) return
        callJniForOutboundFrame {
            CalbevoSDK_send(calbevoSDK, payload, processId)
        }
    }

    /**
     * Maps a process name, case-insensitively under Locale.US rules, to a ProcessID. "ota_update"
     * also maps to UPDATE, and any unknown name falls back to SYSTEM.
     */
    @Keep
    private fun sendBytes(message: ByteArray, process: String) {
        val processId = when (process.lowercase(Locale.US)) {
            "update", "ota_update" -> ProcessID.UPDATE.value
            "log" -> ProcessID.LOG.value
            "ping" -> ProcessID.PING.value
            "sync" -> ProcessID.SYNC.value
            "collect" -> ProcessID.COLLECT.value
            else -> ProcessID.SYSTEM.value
        }
        send(message, processId)
    }

    /**
     * Commands are NUL-terminated: "sync stop" becomes its 9 text bytes plus a 0. Input that
     * already ends in 0 is left as is.
     */
    private fun commandBytes(command: String): ByteArray {
        val bytes = command.toByteArray(Charsets.UTF_8)
        return if (bytes.isEmpty() || bytes.last() != 0.toByte()) {
            bytes + byteArrayOf(0)
        } else {
            bytes
        }
    }

    /**
     * Sends a command as a system frame and returns the pid of the process it created, or null
     * when the report says creation failed. The pending entry is registered before sending, so an
     * early report finds it. The frame is confirmed before the report wait starts, and the entry
     * is removed in finally.
     */
    private suspend fun sendProcessCommand(
        payload: ByteArray,
        timeoutMs: Long = COMMAND_TIMEOUT_MS,
        spawnedProcessId: Int? = null
    ): Int? = commandMutex.withLock {
        if (calbevoSDK == 0L) {
            throw IllegalStateException("Device is not connected")
        }

        val deferred = CompletableDeferred<SystemProcessResult>()
        val spawnedDeferred = spawnedProcessId?.let { CompletableDeferred<SystemProcessResult>() }
        val pending = PendingProcessCommand(deferred, spawnedProcessId, spawnedDeferred)
        // A second pending command would make reports ambiguous, because completePendingCommand
        // routes create reports only by arrival order and process id.
        synchronized(pendingCommandLock) {
            if (pendingCommand != null) {
                throw IllegalStateException("Another process command is already pending")
            }
            pendingCommand = pending
        }

        try {
            val frameConfirmation = callJniForOutboundFrame {
                CalbevoSDK_send(calbevoSDK, payload, ProcessID.SYSTEM.value)
            }
            // Waits for the native SDK and the chunk writer to confirm the frame. A rejected,
            // failed or disconnected frame throws here, and the finally block still clears the
            // entry.
            frameConfirmation.await()

            // Only the report wait is bounded by COMMAND_TIMEOUT_MS (3000 ms). On expiry
            // withTimeout throws TimeoutCancellationException.
            val result = withTimeout(timeoutMs) {
                val response = deferred.await()
                // Also wait for the expected spawned process unless the response already reported it
                sendProcessCommandResult(
                    deferred,
                    spawnedDeferred.takeIf { response.processId != spawnedProcessId },
                    spawnedProcessId
                )
            }

            // accepted means status 0 (create success). A create failure returns null rather than
            // throwing.
            return@withLock if (result.accepted) {
                result.pid
            } else {
                null
            }
        } finally {
            // Compared by identity so that only this call's entry is cleared;
            // completePendingCommandExceptionally may already have set it to null.
            synchronized(pendingCommandLock) {
                if (pendingCommand === pending) {
                    pendingCommand = null
                }
            }
        }
    }

    /**
     * Sends a command to the pid of a running process. Returns that pid when the kill report says
     * success, otherwise null. Only one termination may be pending, and completePendingCommand
     * matches its report by pid.
     */
    private suspend fun sendActiveProcessCommand(
        payload: ByteArray,
        pid: Int,
        timeoutMs: Long = COMMAND_TIMEOUT_MS
    ): Int? = commandMutex.withLock {
        if (calbevoSDK == 0L) {
            throw IllegalStateException("Device is not connected")
        }

        val deferred = CompletableDeferred<SystemProcessResult>()
        synchronized(pendingCommandLock) {
            if (pendingProcessTermination != null) {
                throw IllegalStateException("Another process termination is already pending")
            }
            pendingProcessTermination = pid to deferred
        }

        try {
            val frameConfirmation = callJniForOutboundFrame {
                CalbevoSDK_send_process_command(calbevoSDK, payload, pid)
            }
            frameConfirmation.await()

            val result = withTimeout(timeoutMs) {
                sendActiveProcessCommandResult(deferred)
            }

            // Status 2 means kill success; a kill failure yields null.
            pid.takeIf { result.status == SYSTEM_KILL_SUCCESS }
        } finally {
            synchronized(pendingCommandLock) {
                // Cleared only if the slot still holds this call's deferred.
                if (pendingProcessTermination?.second === deferred) {
                    pendingProcessTermination = null
                }
            }
        }
    }

    /**
     * Runs the package-level launchCommand with this callback and block inside commandScope, so
     * the call returns at once and the work runs on the main dispatcher.
     */
    private fun launchCommand(
        callback: CommandCallback,
        block: suspend () -> Int?
    ) {
        commandScope.launch {
            com.calbevo.sdk.launchCommand(callback, block)
        }
    }

    /**
     * Routes one system-process report. For create reports, the first one answers pendingCommand
     * itself, and a later one completes the spawned-process wait if it is a failure or names the
     * expected process id. Kill reports, success or failure, complete the pending termination only
     * when the pid matches.
     */
    private fun completePendingCommand(result: SystemProcessResult) {
        var completion: CompletableDeferred<SystemProcessResult>? = null
        synchronized(pendingCommandLock) {
            // The bookkeeping is updated for every report, including ones that no command is
            // waiting for.
            updateActiveProcessPids(result)

            when (result.status) {
                SYSTEM_CREATE_SUCCESS, SYSTEM_CREATE_FAILURE -> {
                    pendingCommand?.let { pending ->
                        if (!pending.responseReceived) {
                            pending.responseReceived = true
                            completion = pending.response
                        } else if (
                            pending.spawnedProcess != null &&
                            (result.status == SYSTEM_CREATE_FAILURE || result.processId == pending.spawnedProcessId)
                        ) {
                            completion = pending.spawnedProcess
                        }
                    }
                }
                else -> {
                    val pending = pendingProcessTermination
                    if (pending != null && pending.first == result.pid) {
                        pending.second.complete(result)
                    }
                }
            }
        }
        // The command deferred is completed after leaving the synchronized block; the termination
        // deferred above is completed inside it.
        completion?.complete(result)
        // Every kill success is announced to the delegate, whether or not a command here asked for
        // it.
        if (result.status == SYSTEM_KILL_SUCCESS) {
            deviceDelegate?.processDidTerminate(this, result.pid)
        }
    }

    /**
     * On disconnect every waiting command fails with the given error and the pid map is emptied.
     * As a result, stopSynchronization sends nothing until a new create report arrives.
     */
    private fun completePendingCommandExceptionally(throwable: Throwable) {
        synchronized(pendingCommandLock) {
            pendingCommand?.response?.completeExceptionally(throwable)
            pendingCommand?.spawnedProcess?.completeExceptionally(throwable)
            pendingCommand = null
            pendingProcessTermination?.second?.completeExceptionally(throwable)
            pendingProcessTermination = null
            activeProcessPids.clear()
        }
    }

    /**
     * Reports without a process id are ignored. A kill removes the entry only if it holds the
     * killed pid: with the map at {7:12}, a kill report for pid 9 and process 7 leaves it
     * unchanged.
     */
    private fun updateActiveProcessPids(result: SystemProcessResult) {
        val processId = result.processId ?: return
        when (result.status) {
            SYSTEM_CREATE_SUCCESS -> activeProcessPids[processId] = result.pid
            SYSTEM_KILL_SUCCESS -> {
                if (activeProcessPids[processId] == result.pid) {
                    activeProcessPids.remove(processId)
                }
            }
        }
    }

    /**
     * Returns a report only for the "system" process, in any case, whose first byte is a status
     * from 0 to 3. Any other payload yields null and is only forwarded to the delegate.
     */
    private fun parseSystemProcessInformation(process: String, payload: ByteArray): SystemProcessResult? {
        if (!process.equals("system", ignoreCase = true)) {
            return null
        }

        if (payload.isEmpty()) {
            return null
        }

        val status = payload[0].toInt() and 0xFF
        if (status !in SYSTEM_CREATE_SUCCESS..SYSTEM_KILL_FAILURE) {
            return null
        }

        // The pid is 16-bit little-endian from bytes 1 and 2, so bytes 34 12 give 0x1234 = 4660.
        // Shorter payloads give pid 0.
        val pid = if (payload.size >= 3) {
            (payload[1].toInt() and 0xFF) or ((payload[2].toInt() and 0xFF) shl 8)
        } else 0
        // Byte 3 is the ProcessID value, for example 7 for SYNC. Without it the report cannot
        // update activeProcessPids.
        val processId = if (payload.size >= 4) {
            payload[3].toInt() and 0xFF
        } else null

        return SystemProcessResult(status, pid, processId)
    }

    private fun onTransportConnected() {
        // Runs once metadata has been read: firmware, hardware and serial must be non-empty, or
        // the link is dropped. The native SDK is created first, because it needs the firmware
        // revision and callJni discards packets while no SDK exists. Then the subscriptions are
        // made, the clock is set and didConnect is sent.
        readConnectionMetadata(
            onSuccess = {
                val missingMetadata = buildList {
                    if (firmwareRevision.isNullOrEmpty()) add("firmware")
                    if (hardwareRevision.isNullOrEmpty()) add("hardware")
                    if (serialNumber.isNullOrEmpty()) add("serial")
                }

                if (missingMetadata.isNotEmpty()) {
                    didReceiveError("Missing device metadata: ${missingMetadata.joinToString()}")
                    transport.disconnect()
                    return@readConnectionMetadata
                }

                ensureNativeSdk()
                subscribeDefaultCharacteristics()
                setTime((System.currentTimeMillis() / 1000L).toInt())
                tryNotifyConnected()
            },
            onError = { throwable ->
                didReceiveError("Failed to read device metadata: ${throwable.message}")
                transport.disconnect()
            }
        )
    }

    /**
     * Cleanup after the transport reports a disconnect, guarded so it runs once. Waiting commands
     * fail first, the native instance is destroyed in a posted block, notifications and queues are
     * cleared, and the delegate gets didDisconnect before it is detached.
     */
    private fun handleDisconnected(reason: DisconnectReason) {
        if (didHandleDisconnect) {
            return
        }
        didHandleDisconnect = true
        disconnectRequested = false
        completePendingCommandExceptionally(IllegalStateException("Device disconnected"))

        // The handles are zeroed inside the posted block, after destroy, so native calls posted
        // earlier still run against a live instance.
        callJni {
            destroy(calbevoSDK, nativeUserCallbackPointer)
            calbevoSDK = 0L
            nativeUserCallbackPointer = 0L
        }

        stopAllNotifications()
        activeNotifyUuids.clear()
        nativeChunkQueue.clear()
        readyForNextNativeChunk = true
        completeFrameConfirmation(IllegalStateException("Device disconnected"))
        didNotifyConnected = false
        deviceDelegate?.didDisconnect(this, reason)
        deviceDelegate = null
        transport.onDisconnect = null
    }

    /**
     * Battery notifications go to the native SDK on the main looper and are skipped while no
     * instance exists.
     */
    private fun didReceiveBatteryPacket(data: ByteArray) {
        callJni {
            processBatteryPackage(calbevoSDK, data)
        }
    }

    /**
     * Command-characteristic notifications go to processBleChunk in the order they were posted.
     */
    private fun didReceiveCmdPacket(data: ByteArray) {
        callJni {
            processBleChunk(calbevoSDK, data)
        }
    }

    /**
     * Reads four strings one after another, each read starting in the previous one's success
     * callback. The first failure goes to onError and stops the chain, so onSuccess means all four
     * reads finished.
     */
    private fun readConnectionMetadata(onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        fun readText(
            uuid: UUID,
            setter: (String?) -> Unit,
            next: () -> Unit
        ) {
            // Values are cut at the first NUL and trimmed, so "3.7.90" followed by NUL padding
            // gives "3.7.90". An empty result is stored as null.
            transport.readCharacteristic(
                uuid = uuid,
                onSuccess = { value ->
                    val text = value.toString(Charsets.UTF_8).substringBefore('\u0000').trim()
                    setter(if (text.isEmpty()) null else text)
                    next()
                },
                onError = onError
            )
        }

        readText(MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID, { manufacturerName = it }) {
            readText(SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID, { serialNumber = it }) {
                readText(FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID, { firmwareRevision = it }) {
                    readText(HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID, { hardwareRevision = it }) {
                        onSuccess()
                    }
                }
            }
        }
    }

    /**
     * Only a failed subscription to the command characteristic reaches the delegate; a battery
     * failure is just logged.
     */
    private fun subscribeDefaultCharacteristics() {
        ensureNotify(
            uuid = COMMAND_CHARACTERISTIC_UUID,
            onData = ::didReceiveCmdPacket,
            onFailure = { throwable ->
                didReceiveError("Failed to subscribe CMD characteristic: ${throwable.message}")
            }
        )

        // Firmware from 3.6.0 uses the standard battery level characteristic and older firmware a
        // vendor one. Both feed processBatteryPackage.
        val batteryCharacteristicUuid = if (Version(firmwareRevision.orEmpty()) >= Version("3.6.0")) {
            BATTERY_LEVEL_CHARACTERISTIC_UUID
        } else {
            LEGACY_BATTERY_CHARACTERISTIC_UUID
        }
        ensureNotify(
            uuid = batteryCharacteristicUuid,
            onData = ::didReceiveBatteryPacket,
            onFailure = { throwable ->
                Logger.warning("Battery notify subscription failed: ${throwable.message}")
            }
        )
    }

    /**
     * The UUID is recorded before subscribing, so a repeat call for the same characteristic
     * returns immediately, whatever the first attempt's outcome.
     */
    private fun ensureNotify(uuid: UUID, onData: (ByteArray) -> Unit, onFailure: (Throwable) -> Unit) {
        if (!activeNotifyUuids.add(uuid)) {
            return
        }

        transport.startNotifications(
            uuid = uuid,
            onData = onData,
            onError = onFailure
        )
    }

    /**
     * Any native SDK error also fails the frame awaiting confirmation, so the command waiting on
     * it throws rather than keeps waiting.
     */
    override fun didReceiveSdkError(code: Int, message: String) {
        val error = CalbevoError(CalbevoErrorCode.fromValue(code), message)
        completeFrameConfirmation(IllegalStateException(message))
        deviceDelegate?.didReceiveError(this, error)
    }

    /**
     * Posted so the confirmation is handled on the main looper like the rest of the frame state.
     * On v4 firmware it must arrive within FRAME_CONFIRMATION_TIMEOUT_MS after the last chunk is
     * written.
     */
    override fun bleReady() {
        mainHandler.post {
            completeFrameConfirmation()
        }
    }

    /**
     * Receives framed bytes from the native SDK. The flag is read on the calling thread before
     * posting. When this is called during the native send in callJniForOutboundFrame, the payload
     * is the frame being confirmed, and clearing the flag tells that method the SDK produced
     * output.
     */
    override fun bleSend(payload: ByteArray) {
        val completesFrame = expectingOutboundFramePayload
        if (completesFrame) {
            expectingOutboundFramePayload = false
        }
        // Copied, so the queued chunks do not change if the caller reuses the array after this
        // returns.
        val payloadCopy = payload.copyOf()
        mainHandler.post {
            if (payloadCopy.isEmpty()) {
                if (completesFrame) {
                    failFrameTransmission(IllegalStateException("SDK emitted an empty BLE frame"))
                }
                return@post
            }

            val chunks = chunkPayload(payloadCopy)

            if (chunks.isEmpty()) {
                if (completesFrame) {
                    failFrameTransmission(IllegalStateException("SDK emitted an empty BLE frame"))
                }
                return@post
            }

            // With 20-byte chunks, a 45-byte frame becomes chunks of 20, 20 and 5 bytes, and only
            // the 5-byte chunk carries completesFrame.
            chunks.forEachIndexed { index, chunk ->
                nativeChunkQueue.addLast(
                    NativeChunk(chunk, completesFrame = completesFrame && index == chunks.lastIndex)
                )
            }
            // Does nothing if a write is already outstanding; that write's callback continues with
            // these chunks.
            processNativeChunkQueue()
        }
    }

    /**
     * Runs native work on the main looper, and only while a native instance exists. Packets that
     * arrive before ensureNativeSdk or after destroy are dropped.
     */
    private fun callJni(action: () -> Unit) {
        mainHandler.post {
            if (calbevoSDK != 0L) {
                action()
            }
        }
    }

    /**
     * Runs one native send and returns a deferred for its frame confirmation. It fails at once
     * when there is no native instance or another frame is unconfirmed. Otherwise it marks the
     * frame in flight, runs the send, and fails the frame if the send produced no bleSend output.
     */
    private fun callJniForOutboundFrame(action: () -> Unit): CompletableDeferred<Unit> {
        val completion = CompletableDeferred<Unit>()
        mainHandler.post {
            if (calbevoSDK == 0L) {
                completion.completeExceptionally(IllegalStateException("Device is not connected"))
                return@post
            }
            if (awaitingFrameConfirmation) {
                completion.completeExceptionally(IllegalStateException("Previous BLE frame is not confirmed"))
                return@post
            }

            awaitingFrameConfirmation = true
            frameConfirmationCompletion = completion
            // A deadline left from a previous frame is cancelled. The new one is armed only after
            // this frame's last chunk is written.
            mainHandler.removeCallbacks(frameConfirmationTimeout)
            expectingOutboundFramePayload = true

            action()

            // If the flag is still set, no bleSend consumed it during the call, so the SDK
            // produced nothing. That is handled like a transmission failure and ends the
            // connection.
            if (expectingOutboundFramePayload) {
                expectingOutboundFramePayload = false
                failFrameTransmission(IllegalStateException("SDK rejected the BLE frame"))
            }
        }
        return completion
    }

    /**
     * Called after the last chunk of a frame is written. Firmware below 4.0.0, or unknown
     * firmware, confirms the frame at once. v4 waits for bleReady, and the timeout runnable fails
     * the frame after FRAME_CONFIRMATION_TIMEOUT_MS.
     */
    private fun armFrameConfirmationDeadline() {
        if (!awaitingFrameConfirmation) {
            return
        }
        if (!usesV4Protocol()) {
            completeFrameConfirmation()
            return
        }

        mainHandler.removeCallbacks(frameConfirmationTimeout)
        mainHandler.postDelayed(frameConfirmationTimeout, FRAME_CONFIRMATION_TIMEOUT_MS)
    }

    /**
     * Ends the in-flight frame. Both flags and the deadline are cleared first, so a later bleReady
     * or timeout finds nothing to do. The stored deferred then completes, or fails when an error
     * is given.
     */
    private fun completeFrameConfirmation(error: Throwable? = null) {
        awaitingFrameConfirmation = false
        expectingOutboundFramePayload = false
        mainHandler.removeCallbacks(frameConfirmationTimeout)
        val completion = frameConfirmationCompletion
        frameConfirmationCompletion = null
        if (error == null) {
            completion?.complete(Unit)
        } else {
            completion?.completeExceptionally(error)
        }
    }

    /**
     * Any frame failure drops the remaining chunks, fails the sender, reports the message and
     * closes the transport.
     */
    private fun failFrameTransmission(error: Throwable) {
        nativeChunkQueue.clear()
        readyForNextNativeChunk = true
        completeFrameConfirmation(error)
        didReceiveError(error.message ?: "BLE frame transmission failed")
        transport.disconnect()
    }

    /**
     * Creates the native instance once per connection from the firmware revision. A zero handle
     * from newCalbevoSDK is only logged, which leaves the link open while every command fails with
     * "Device is not connected".
     */
    private fun ensureNativeSdk() {
        val firmware = firmwareRevision
        if (calbevoSDK == 0L && !firmware.isNullOrEmpty()) {
            calbevoSDK = newCalbevoSDK(firmware)
            if (calbevoSDK == 0L) {
                Logger.error("Failed to initialize native SDK: invalid firmware revision '$firmware'")
                return
            }
            nativeChunkQueue.clear()
            readyForNextNativeChunk = true
            // Callbacks are registered right after creation, before onTransportConnected
            // subscribes to any characteristic. The four set calls cover EDA and GPS, both live
            // and past.
            nativeUserCallbackPointer = CalbevoSDK_init_callbacks(calbevoSDK)
            
            CalbevoSDK_setEdaCallback(calbevoSDK)
            CalbevoSDK_setGpsCallback(calbevoSDK)
            CalbevoSDK_setPastEdaCallback(calbevoSDK)
            CalbevoSDK_setPastGpsCallback(calbevoSDK)
        }
    }

    /**
     * Writes one chunk at a time; the next write starts only from the previous write's callback,
     * posted back to the main looper. When the queue is empty, a pending disconnect gets its
     * chance to run.
     */
    private fun processNativeChunkQueue() {
        if (!readyForNextNativeChunk) {
            return
        }

        if (nativeChunkQueue.isEmpty()) {
            disconnectTransportIfIdle()
            return
        }

        val chunk = nativeChunkQueue.removeFirst()
        readyForNextNativeChunk = false

        // v4 firmware writes without response and waits for bleReady to confirm. Older firmware
        // writes with response and confirms the frame as soon as its last write succeeds.
        transport.writeCharacteristic(
            uuid = COMMAND_CHARACTERISTIC_UUID,
            data = chunk.payload,
            withResponse = !usesV4Protocol(),
            onSuccess = {
                mainHandler.post {
                    // Only the frame's last chunk arms the confirmation, so a multi-chunk frame is
                    // confirmed after all of it has been written.
                    if (chunk.completesFrame) {
                        armFrameConfirmationDeadline()
                    }
                    readyForNextNativeChunk = true
                    processNativeChunkQueue()
                }
            },
            onError = { throwable ->
                mainHandler.post {
                    Logger.warning("BLE write failed: ${throwable.message}")
                    failFrameTransmission(throwable)
                }
            },
        )
    }

    /**
     * Closes the transport only after disconnect was requested and no chunk is queued or being
     * written. The flag is cleared so the close happens once.
     */
    private fun disconnectTransportIfIdle() {
        if (disconnectRequested && readyForNextNativeChunk && nativeChunkQueue.isEmpty()) {
            disconnectRequested = false
            transport.disconnect()
        }
    }

    /**
     * Stops every subscription, legacy collect ones included, and empties both sets.
     */
    private fun stopAllNotifications() {
        activeNotifyUuids.forEach { uuid ->
            transport.stopNotifications(uuid)
        }
        activeNotifyUuids.clear()
        legacyCollectNotifyUuids.clear()
    }

    /**
     * On v4, chunks follow the transport MTU clamped to 20..512, so 600 gives 512 and 10 gives 20.
     * Other firmware always uses 20 bytes.
     */
    private fun resolvedChunkSize(): Int {
        return if (usesV4Protocol()) {
            transport.mtuSize.coerceIn(20, 512)
        } else {
            20
        }
    }

    /**
     * responseReceived separates the command's own create report, which comes first, from a later
     * report for the spawned process.
     */
    private data class PendingProcessCommand(
        val response: CompletableDeferred<SystemProcessResult>,
        val spawnedProcessId: Int? = null,
        val spawnedProcess: CompletableDeferred<SystemProcessResult>? = null,
        var responseReceived: Boolean = false
    )

    /**
     * One parsed report: a status from 0 to 3, the 16-bit pid, and the ProcessID value when the
     * payload has a fourth byte.
     */
    internal data class SystemProcessResult(
        val status: Int,
        val pid: Int,
        val processId: Int?,
    ) {
        val accepted: Boolean
            get() = status == SYSTEM_CREATE_SUCCESS
    }

    /**
     * These values are sent as the process id of outgoing frames and used as the keys of
     * activeProcessPids; send defaults to SYSTEM.
     */
    private enum class ProcessID(val value: Int) {
        SYSTEM(0),
        UPDATE(1),
        PING(2),
        SET(3),
        MEMORY(4),
        DUMP(5),
        LOG(6),
        SYNC(7),
        COLLECT(8),
    }

    companion object {
        private const val SYSTEM_CREATE_SUCCESS = 0
        private const val SYSTEM_CREATE_FAILURE = 1
        private const val SYSTEM_KILL_SUCCESS = 2
        private const val SYSTEM_KILL_FAILURE = 3
        /**
         * Bounds the wait for a system-process report, which starts once the frame is confirmed.
         */
        private const val COMMAND_TIMEOUT_MS = 3_000L
        /**
         * Bounds the v4 wait for bleReady after a frame's last chunk is written.
         */
        private const val FRAME_CONFIRMATION_TIMEOUT_MS = 3_000L
        /**
         * From this revision on, synchronization starts with "sync fast".
         */
        private const val FAST_SYNC_MIN_FIRMWARE = "3.7.83"

        /**
         * Outbound chunks are written to this characteristic, and its notifications go to
         * processBleChunk.
         */
        private val COMMAND_CHARACTERISTIC_UUID = UUID.fromString("51366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val CURRENT_TIME_CHARACTERISTIC_UUID = UUID.fromString("00002A2B-0000-1000-8000-00805F9B34FB")
        private val BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB")
        private val MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB")
        private val SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB")
        private val FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB")
        private val HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB")

        /**
         * Used by firmware below 3.6.0. startLegacyCollection subscribes these per data type,
         * except the battery one, which subscribeDefaultCharacteristics uses.
         */
        private val LEGACY_BATTERY_CHARACTERISTIC_UUID = UUID.fromString("47366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val LEGACY_TEMPERATURE_CHARACTERISTIC_UUID = UUID.fromString("45366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val LEGACY_ECG_CHARACTERISTIC_UUID = UUID.fromString("46366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val LEGACY_RESPIRATION_CHARACTERISTIC_UUID = UUID.fromString("48366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val LEGACY_MOTION_CHARACTERISTIC_UUID = UUID.fromString("49366e80-cf3a-11e1-9ab4-0002a5d5c51b")
        private val LEGACY_SOUND_VOLUME_CHARACTERISTIC_UUID = UUID.fromString("52366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val LEGACY_HEART_RATE_CHARACTERISTIC_UUID = UUID.fromString("00002A37-0000-1000-8000-00805F9B34FB")
        private val LEGACY_ACTIVITY_CHARACTERISTIC_UUID = UUID.fromString("61366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val LEGACY_STEPS_CHARACTERISTIC_UUID = UUID.fromString("62366E80-CF3A-11E1-9AB4-0002A5D5C51B")
        private val LEGACY_ORIENTATION_CHARACTERISTIC_UUID = UUID.fromString("63366E80-CF3A-11E1-9AB4-0002A5D5C51B")
    }

    /**
     * Unknown firmware counts as pre-4.0.0, which means 20-byte chunks, writes with response and
     * immediate frame confirmation.
     */
    private fun usesV4Protocol(): Boolean {
        val firmware = firmwareRevision ?: return false
        return Version(firmware) >= Version("4.0.0")
    }

    /**
     * Both bounds are inclusive; unknown firmware returns false.
     */
    private fun hasCollectAutoSyncBug(): Boolean {
        val firmware = firmwareRevision ?: return false
        val version = Version(firmware)
        return version >= Version("3.7.85") && version <= Version("3.7.110")
    }

    /**
     * Unknown firmware falls back to "sync start".
     */
    private fun synchronizationStartCommand(): String {
        val firmware = firmwareRevision ?: return "sync start"
        return if (Version(firmware) >= Version(FAST_SYNC_MIN_FIRMWARE)) {
            "sync fast"
        } else {
            "sync start"
        }
    }

    /**
     * A payload no longer than one chunk is sent as it is. Larger ones are split in order, with
     * the last piece holding the remainder.
     */
    private fun chunkPayload(payload: ByteArray): List<ByteArray> {
        val chunkSize = resolvedChunkSize()
        return if (payload.size <= chunkSize) {
            listOf(payload)
        } else {
            payload.toList().chunked(chunkSize) { it.toByteArray() }
        }
    }

    /**
     * Replaces any earlier legacy subscription with one per requested data type. HEART_RATE and RR
     * share a characteristic, as do ORIENTATION and BODY_POSITION. The linked set keeps one entry
     * for each, in insertion order.
     */
    private fun startLegacyCollection(dataTypes: EnumSet<DataType>) {
        stopLegacyCollection()

        val characteristics = linkedSetOf<UUID>()
        if (dataTypes.contains(DataType.SKIN_TEMPERATURE)) {
            characteristics.add(LEGACY_TEMPERATURE_CHARACTERISTIC_UUID)
        }
        if (dataTypes.contains(DataType.ECG)) {
            characteristics.add(LEGACY_ECG_CHARACTERISTIC_UUID)
        }
        if (dataTypes.contains(DataType.RESPIRATION)) {
            characteristics.add(LEGACY_RESPIRATION_CHARACTERISTIC_UUID)
        }
        if (dataTypes.contains(DataType.MOTION)) {
            characteristics.add(LEGACY_MOTION_CHARACTERISTIC_UUID)
        }
        if (dataTypes.contains(DataType.SOUND_VOLUME)) {
            characteristics.add(LEGACY_SOUND_VOLUME_CHARACTERISTIC_UUID)
        }
        if (dataTypes.contains(DataType.HEART_RATE) || dataTypes.contains(DataType.RR)) {
            characteristics.add(LEGACY_HEART_RATE_CHARACTERISTIC_UUID)
        }
        if (dataTypes.contains(DataType.ACTIVITY)) {
            characteristics.add(LEGACY_ACTIVITY_CHARACTERISTIC_UUID)
        }
        if (dataTypes.contains(DataType.ORIENTATION) || dataTypes.contains(DataType.BODY_POSITION)) {
            characteristics.add(LEGACY_ORIENTATION_CHARACTERISTIC_UUID)
        }
        if (dataTypes.contains(DataType.STEPS)) {
            characteristics.add(LEGACY_STEPS_CHARACTERISTIC_UUID)
        }

        // Each UUID is remembered for stopLegacyCollection before ensureNotify runs. A UUID
        // already active from elsewhere is not subscribed again.
        characteristics.forEach { uuid ->
            legacyCollectNotifyUuids.add(uuid)
            ensureNotify(
                uuid = uuid,
                onData = { data -> onLegacyCharacteristicData(uuid, data) },
                onFailure = { throwable ->
                    didReceiveError("Legacy notify subscription failed ($uuid): ${throwable.message}")
                }
            )
        }
    }

    /**
     * Removing the UUIDs from activeNotifyUuids lets a later startLegacyCollection subscribe to
     * them again.
     */
    private fun stopLegacyCollection() {
        legacyCollectNotifyUuids.forEach { uuid ->
            transport.stopNotifications(uuid)
            activeNotifyUuids.remove(uuid)
        }
        legacyCollectNotifyUuids.clear()
    }

    /**
     * Routes raw legacy notifications to the private ByteArray overloads, which hand them to the
     * matching native decoder. Other UUIDs are ignored.
     */
    private fun onLegacyCharacteristicData(uuid: UUID, data: ByteArray) {
        when (uuid) {
            LEGACY_BATTERY_CHARACTERISTIC_UUID -> didReceiveBatteryPacket(data)
            LEGACY_TEMPERATURE_CHARACTERISTIC_UUID -> didReceiveSkinTemperature(data)
            LEGACY_ECG_CHARACTERISTIC_UUID -> didReceiveECG(data)
            LEGACY_RESPIRATION_CHARACTERISTIC_UUID -> didReceiveRespiration(data)
            LEGACY_MOTION_CHARACTERISTIC_UUID -> didReceiveIMUValues(data)
            LEGACY_ORIENTATION_CHARACTERISTIC_UUID -> didReceiveOrientation(data)
            LEGACY_HEART_RATE_CHARACTERISTIC_UUID -> didReceiveHeartRateData(data)
            LEGACY_STEPS_CHARACTERISTIC_UUID -> didReceiveSteps(data)
            LEGACY_ACTIVITY_CHARACTERISTIC_UUID -> didReceiveActivity(data)
            LEGACY_SOUND_VOLUME_CHARACTERISTIC_UUID -> didReceiveSoundVolume(data)
            else -> Unit
        }
    }

    /**
     * The last missing-metadata list that was logged, so the same message is not logged again.
     */
    private var pendingConnectionInfo: String? = null

    /**
     * Sends didConnect once all three required strings are present. Otherwise it logs which ones
     * are missing, but only when that list has changed.
     */
    private fun tryNotifyConnected() {
        if (didNotifyConnected) {
            return
        }

        val missingInfo = buildList {
            if (firmwareRevision.isNullOrEmpty()) add("firmware")
            if (hardwareRevision.isNullOrEmpty()) add("hardware")
            if (serialNumber.isNullOrEmpty()) add("serial")
        }

        if (missingInfo.isNotEmpty()) {
            val pending = missingInfo.joinToString()
            if (pending != pendingConnectionInfo) {
                pendingConnectionInfo = pending
                Logger.debug("Waiting for device metadata: $pending")
            }
            return
        }

        pendingConnectionInfo = null
        didNotifyConnected = true
        deviceDelegate?.didConnect(this)
    }

    /**
     * ensureNativeSdk treats a returned 0 as failure.
     */
    @Keep
    private external fun newCalbevoSDK(firmwareRevision: String): Long

    @Keep
    private external fun CalbevoSDK_init_callbacks(calbevoSDKPointer: Long): Long

    @Keep
    private external fun CalbevoSDK_setEdaCallback(pointer: Long)

    @Keep
    private external fun CalbevoSDK_setGpsCallback(pointer: Long)

    @Keep
    private external fun CalbevoSDK_setPastEdaCallback(pointer: Long)

    @Keep
    private external fun CalbevoSDK_setPastGpsCallback(pointer: Long)

    /**
     * type is the ProcessID value. callJniForOutboundFrame expects the resulting frame to come
     * back through bleSend during this call.
     */
    @Keep
    private external fun CalbevoSDK_send(calbevoSDKPointer: Long, message: ByteArray, type: Int)

    /**
     * Addresses a running process by its pid rather than by ProcessID.
     */
    @Keep
    private external fun CalbevoSDK_send_process_command(
        calbevoSDKPointer: Long,
        message: ByteArray,
        destinationPid: Int
    )

    /**
     * Frees both handles; handleDisconnected zeros the fields right after.
     */
    @Keep
    private external fun destroy(calbevoSDKPointer: Long, nativeUserCallbackPointer: Long)

    @Keep
    private external fun processBleChunk(calbevoSDKPointer: Long, chunk: ByteArray)

    @Keep
    private external fun processBatteryPackage(calbevoSDKPointer: Long, data: ByteArray)

    /**
     * The live-sample callbacks from the native listener go to the delegate unchanged, with this
     * device as sender, and are dropped once handleDisconnected has cleared the delegate.
     */
    override fun didReceiveECG(timestamp: Long, value: Float) {
        deviceDelegate?.didReceiveECG(this, timestamp, value)
    }

    override fun didReceiveRespiration(timestamp: Long, value: Float) {
        deviceDelegate?.didReceiveRespiration(this, timestamp, value)
    }

    override fun didReceiveSkinTemperature(timestamp: Long, value: Float) {
        deviceDelegate?.didReceiveSkinTemperature(this, timestamp, value)
    }

    override fun didReceiveAccelerometer(timestamp: Long, ax: Float, ay: Float, az: Float) {
        deviceDelegate?.didReceiveAccelerometer(this, timestamp, ax, ay, az)
    }

    override fun didReceiveGyroscope(timestamp: Long, gx: Float, gy: Float, gz: Float) {
        deviceDelegate?.didReceiveGyroscope(this, timestamp, gx, gy, gz)
    }

    override fun didReceiveMagnetometer(timestamp: Long, mx: Float, my: Float, mz: Float) {
        deviceDelegate?.didReceiveMagnetometer(this, timestamp, mx, my, mz)
    }

    override fun didReceiveQuaternion(timestamp: Long, qw: Float, qx: Float, qy: Float, qz: Float) {
        deviceDelegate?.didReceiveQuaternion(this, timestamp, qw, qx, qy, qz)
    }

    override fun didReceiveOrientation(timestamp: Long, roll: Float, pitch: Float, yaw: Float) {
        deviceDelegate?.didReceiveOrientation(this, timestamp, roll, pitch, yaw)
    }

    override fun didReceiveEDA(timestamp: Long, conductance: Float) {
        deviceDelegate?.didReceiveEDA(this, timestamp, conductance)
    }

    override fun didReceiveGPS(
        timestamp: Long,
        latitude: Double,
        longitude: Double,
        altitude: Double,
        speed: Float,
        heading: Float,
        hdop: Float
    ) {
        deviceDelegate?.didReceiveGPS(this, timestamp, latitude, longitude, altitude, speed, heading, hdop)
    }

    /**
     * Integer codes are converted with the enum's fromValue before forwarding.
     */
    override fun didReceiveBodyPosition(timestamp: Long, bodyPosition: Int) {
        deviceDelegate?.didReceiveBodyPosition(this, timestamp, BodyPosition.fromValue(bodyPosition))
    }

    override fun didReceiveActivity(timestamp: Long, activity: Int) {
        deviceDelegate?.didReceiveActivity(this, timestamp, ActivityType.fromValue(activity))
    }

    override fun didReceiveSteps(timestamp: Long, steps: Long) {
        deviceDelegate?.didReceiveSteps(this, timestamp, steps)
    }

    override fun didReceiveHeartRate(timestamp: Long, value: Int) {
        deviceDelegate?.didReceiveHeartRate(this, timestamp, value)
    }

    override fun didReceiveRr(timestamp: Long, value: Int) {
        deviceDelegate?.didReceiveRr(this, timestamp, value)
    }

    override fun didReceiveRespirationRate(timestamp: Long, value: Int) {
        deviceDelegate?.didReceiveRespirationRate(this, timestamp, value)
    }

    override fun didReceiveSoundVolume(timestamp: Long, value: Int) {
        deviceDelegate?.didReceiveSoundVolume(this, timestamp, value)
    }

    /**
     * System-process reports are parsed here for waiting commands, and every payload, those
     * reports included, still goes to the delegate.
     */
    override fun didReceivePayload(process: String, payload: ByteArray, options: Long) {
        parseSystemProcessInformation(process, payload)?.let(::completePendingCommand)
        deviceDelegate?.didReceivePayload(this, process, payload, options)
    }

    override fun didReceiveProcessError(process: String, pid: Int, payload: ByteArray, options: Long) {
        deviceDelegate?.didReceiveProcessError(this, process, pid, payload, options)
    }

    override fun didReceivePressure(timestamp: Long, value: Int) {
        deviceDelegate?.didReceivePressure(this, timestamp, value)
    }

    override fun didReceiveBatteryLevel(stateOfCharge: Int) {
        deviceDelegate?.didReceiveBatteryLevel(this, stateOfCharge)
    }

    override fun wearStateDidChange(wearState: Int) {
        deviceDelegate?.wearStateDidChange(this, WearState.fromValue(wearState))
    }

    override fun pressureWearStateDidChange(state: Int) {
        deviceDelegate?.pressureWearStateDidChange(this, WearState.fromValue(state))
    }

    /**
     * Codes that Exercise.fromValue does not map are dropped rather than forwarded.
     */
    override fun didDetectExercise(exercise: Int) {
        val exerciseAsEnum = Exercise.fromValue(exercise)
        if (exerciseAsEnum == null) {
            return
        }
        deviceDelegate?.didDetectExercise(this, exerciseAsEnum)
    }

    override fun syncStateDidChange(syncState: Int) {
        deviceDelegate?.syncStateDidChange(this, SyncState.fromValue(syncState))
    }

    override fun didReceiveUnsynchronizedSize(unsynchronizedSize: Int, syncBytesPerSecond: Float) {
        deviceDelegate?.didReceiveUnsynchronizedSize(this, unsynchronizedSize, syncBytesPerSecond)
    }

    override fun didDetectUserEvent(timestamp: Long) {
        deviceDelegate?.didDetectUserEvent(this, timestamp)
    }

    override fun didReceiveSignalQuality(timestamp: Long, value: Int) {
        deviceDelegate?.didReceiveSignalQuality(this, timestamp, value)
    }

    /**
     * The past-sample callbacks mirror the live ones and are forwarded the same way.
     */
    override fun didReceivePastECG(timestamp: Long, value: Float) {
        deviceDelegate?.didReceivePastECG(this, timestamp, value)
    }

    override fun didReceivePastRespiration(timestamp: Long, value: Float) {
        deviceDelegate?.didReceivePastRespiration(this, timestamp, value)
    }

    override fun didReceivePastSkinTemperature(timestamp: Long, value: Float) {
        deviceDelegate?.didReceivePastSkinTemperature(this, timestamp, value)
    }

    override fun didReceivePastAccelerometer(timestamp: Long, ax: Float, ay: Float, az: Float) {
        deviceDelegate?.didReceivePastAccelerometer(this, timestamp, ax, ay, az)
    }

    override fun didReceivePastGyroscope(timestamp: Long, gx: Float, gy: Float, gz: Float) {
        deviceDelegate?.didReceivePastGyroscope(this, timestamp, gx, gy, gz)
    }

    override fun didReceivePastMagnetometer(timestamp: Long, mx: Float, my: Float, mz: Float) {
        deviceDelegate?.didReceivePastMagnetometer(this, timestamp, mx, my, mz)
    }

    override fun didReceivePastQuaternion(timestamp: Long, qw: Float, qx: Float, qy: Float, qz: Float) {
        deviceDelegate?.didReceivePastQuaternion(this, timestamp, qw, qx, qy, qz)
    }

    override fun didReceivePastOrientation(timestamp: Long, roll: Float, pitch: Float, yaw: Float) {
        deviceDelegate?.didReceivePastOrientation(this, timestamp, roll, pitch, yaw)
    }

    override fun didReceivePastEDA(timestamp: Long, conductance: Float) {
        deviceDelegate?.didReceivePastEDA(this, timestamp, conductance)
    }

    override fun didReceivePastGPS(
        timestamp: Long,
        latitude: Double,
        longitude: Double,
        altitude: Double,
        speed: Float,
        heading: Float,
        hdop: Float
    ) {
        deviceDelegate?.didReceivePastGPS(this, timestamp, latitude, longitude, altitude, speed, heading, hdop)
    }

    override fun didReceivePastBodyPosition(timestamp: Long, bodyPosition: Int) {
        deviceDelegate?.didReceivePastBodyPosition(this, timestamp, BodyPosition.fromValue(bodyPosition))
    }

    override fun didReceivePastActivity(timestamp: Long, activity: Int) {
        deviceDelegate?.didReceivePastActivity(this, timestamp, ActivityType.fromValue(activity))
    }

    override fun didReceivePastSteps(timestamp: Long, steps: Long) {
        deviceDelegate?.didReceivePastSteps(this, timestamp, steps)
    }

    override fun didReceivePastHeartRate(timestamp: Long, value: Int) {
        deviceDelegate?.didReceivePastHeartRate(this, timestamp, value)
    }

    override fun didReceivePastRr(timestamp: Long, value: Int) {
        deviceDelegate?.didReceivePastRr(this, timestamp, value)
    }

    override fun didReceivePastRespirationRate(timestamp: Long, value: Int) {
        deviceDelegate?.didReceivePastRespirationRate(this, timestamp, value)
    }

    override fun didReceivePastSoundVolume(timestamp: Long, value: Int) {
        deviceDelegate?.didReceivePastSoundVolume(this, timestamp, value)
    }

    override fun didReceivePastPressure(timestamp: Long, value: Int) {
        deviceDelegate?.didReceivePastPressure(this, timestamp, value)
    }

    override fun didDetectPastUserEvent(timestamp: Long) {
        deviceDelegate?.didDetectPastUserEvent(this, timestamp)
    }

    override fun didReceivePastSignalQuality(timestamp: Long, value: Int) {
        deviceDelegate?.didReceivePastSignalQuality(this, timestamp, value)
    }

    /**
     * Reports SDK-side error text under CalbevoErrorCode.SDK; it is dropped when no delegate is
     * set.
     */
    fun didReceiveError(error: String) {
        deviceDelegate?.didReceiveError(this, CalbevoError(CalbevoErrorCode.SDK, error))
    }

    /**
     * The legacy decoders run through callJni, so they are skipped while no native instance
     * exists.
     */
    private fun didReceiveSkinTemperature(data: ByteArray) {
        callJni {
            processTemperaturePackage(calbevoSDK, data)
        }
    }

    private fun didReceiveECG(data: ByteArray) {
        callJni {
            processECGPackage(calbevoSDK, data)
        }
    }

    private fun didReceiveRespiration(data: ByteArray) {
        callJni {
            processRespirationPackage(calbevoSDK, data)
        }
    }

    private fun didReceiveIMUValues(data: ByteArray) {
        callJni {
            processMotionPackage(calbevoSDK, data)
        }
    }

    private fun didReceiveHeartRateData(data: ByteArray) {
        callJni {
            processHeartRatePackage(calbevoSDK, data)
        }
    }

    private fun didReceiveSteps(data: ByteArray) {
        callJni {
            processStepsPackage(calbevoSDK, data)
        }
    }

    private fun didReceiveActivity(data: ByteArray) {
        callJni {
            processActivityPackage(calbevoSDK, data)
        }
    }

    private fun didReceiveOrientation(data: ByteArray) {
        callJni {
            processOrientationPackage(calbevoSDK, data)
        }
    }

    private fun didReceiveSoundVolume(data: ByteArray) {
        callJni {
            processSoundVolume(calbevoSDK, data)
        }
    }

    /**
     * Native decoders for the legacy per-characteristic packets, called only through callJni with
     * the current SDK handle.
     */
    @Keep
    private external fun processECGPackage(calbevoSDKPointer: Long, data: ByteArray)

    @Keep
    private external fun processRespirationPackage(calbevoSDKPointer: Long, data: ByteArray)

    @Keep
    private external fun processHeartRatePackage(calbevoSDKPointer: Long, data: ByteArray)

    @Keep
    private external fun processOrientationPackage(calbevoSDKPointer: Long, data: ByteArray)

    @Keep
    private external fun processActivityPackage(calbevoSDKPointer: Long, data: ByteArray)

    @Keep
    private external fun processStepsPackage(calbevoSDKPointer: Long, data: ByteArray)

    @Keep
    private external fun processTemperaturePackage(calbevoSDKPointer: Long, data: ByteArray)

    @Keep
    private external fun processSoundVolume(calbevoSDKPointer: Long, data: ByteArray)

    @Keep
    private external fun processMotionPackage(calbevoSDKPointer: Long, data: ByteArray)

}
