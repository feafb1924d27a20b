/*
 * Installs a single process-wide RxJava error handler. It discards errors that wrap or contain a
 * BleException and escalates everything else. Each call to installErrorHandler replaces any
 * handler set before it.
 */
package com.calbevo.sdk.communication

import com.calbevo.sdk.Logger
import com.polidea.rxandroidble2.exceptions.BleException

import io.reactivex.exceptions.CompositeException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

object RxErrorHandler {
    fun installErrorHandler() {
        Logger.log("RxErrorHandler init")
        // Undeliverable errors caused by BleException are ignored, everything else is rethrown.
        RxJavaPlugins.setErrorHandler { throwable ->
            if (throwable is UndeliverableException && throwable.cause is BleException) {
                return@setErrorHandler
            }
            if (throwable is CompositeException) {
                // A composite is ignored as soon as any one of its inner exceptions is a
                // BleException, even if the others are not.
                for (t in throwable.exceptions) {
                    if (t is BleException) {
                        return@setErrorHandler
                    }
                }
            }
            // Any other error is wrapped and thrown out of the handler, so it is not silently
            // lost.
            throw RuntimeException("Unexpected Throwable in RxJavaPlugins error handler", throwable)
        }
    }
}
