/*
 * Awaits a process command's result and, when a spawned-process deferred is given, also requires
 * the firmware to accept that spawned process before returning the primary result.
 */
package com.calbevo.sdk

import kotlinx.coroutines.CompletableDeferred

internal suspend fun sendProcessCommandResult(
    deferred: CompletableDeferred<Device.SystemProcessResult>,
    spawnedDeferred: CompletableDeferred<Device.SystemProcessResult>?,
    spawnedProcessId: Int?,
): Device.SystemProcessResult {
    val primary = deferred.await()
    // A rejected primary result is returned without ever awaiting the spawned deferred.
    if (!primary.accepted || spawnedDeferred == null) {
        return primary
    }

    val spawned = spawnedDeferred.await()
    if (!spawned.accepted) {
        throw IllegalStateException("Firmware rejected required spawned process $spawnedProcessId")
    }
    return primary
}
