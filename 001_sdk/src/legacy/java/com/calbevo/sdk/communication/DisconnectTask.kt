/*
 * Runs a Calbevo disconnect as a callable function: it tells the native side, cancels and clears
 * the connection check job, destroys the native handles, quits the handler thread, then hands the
 * disconnect reason to the delegate.
 */
package com.calbevo.sdk.communication

import kotlin.jvm.functions.Function0

internal class DisconnectTask(val calbevo: Calbevo, val disconnectReason: DisconnectReason ): Function0<Unit> {

    override fun invoke() = performDisconnect()

    fun performDisconnect() = with(calbevo)  {
      onDisconnect(nativePointer)

      checkConnectionJob?.cancel()
      checkConnectionJob = null

      destroy(nativePointer, nativeMotionCallbackPointer, nativeUserCallbackPointer)
      // Once destroy has run, the three pointer fields are set to 0 so they no longer hold the
      // destroyed handles.
      nativePointer = 0
      nativeMotionCallbackPointer = 0
      nativeUserCallbackPointer = 0

      handlerThread.quit()

      callDelegate {
        delegate?.didDisconnectCalbevo(this@with, disconnectReason)
      }
    }
}
