/*
 * Suspends until the active-process command's deferred completes, then returns that result
 * unchanged.
 */
package com.calbevo.sdk

import kotlinx.coroutines.CompletableDeferred

internal suspend fun sendActiveProcessCommandResult(deferred: CompletableDeferred<Device.SystemProcessResult>): Device.SystemProcessResult =
    deferred.await()
