/*
 * Runs a suspending command and routes either its Int? result or the message of any thrown error
 * to the callback.
 */
package com.calbevo.sdk

internal suspend fun launchCommand(
    callback: CommandCallback,
    block: suspend () -> Int?,
) {
    try {
        callback.onResult(block())
    } catch (throwable: Throwable) {
        // When the throwable has no message, its toString() is used instead, so onError always
        // gets a non-null string.
        callback.onError(throwable.message ?: throwable.toString())
    }
}
